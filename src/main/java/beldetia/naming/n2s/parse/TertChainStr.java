/*
 * Rewrites a chain structure in place into its tert form by putting a carbon with two methyl
 * branches in front.
 */
package beldetia.naming.n2s.parse;

import beldetia.marvin.io.formats.name.util.TextUtils;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.naming.n2s.lex.data.StructureToken;
import beldetia.struc.Molecule;

public class TertChainStr extends StructureToken {

	public static Str create(Str str) {
		String value;
		if (str.is("oct")) {
			value = "C(C)(C)CC(C)(C)C |$defaultRadical$|";
		} else {
			String m = str.getValue().substring(3);
			m = TextUtils.removeStartingFrom(m, " |$");
			value = "C(C)(C)" + m
					+ " |$defaultRadical;beta,defCon$|";
		}

		str.setValue(value);
		return str;
	}

	private TertChainStr(String suffix, String original) {
		super("tert" + suffix, makeTert(original, suffix));
	}

	private static String makeTert(String original, String suffix) {
		return "C(C)(C)" + original.substring(3);
	}

	public Molecule createParentMolecule() {
		Molecule m = super.createParentMolecule();
		// Atom index 3 gets the beta locant in the built parent molecule.
		addLocant(m.getAtom(3), "beta");
		return m;
	}
}
