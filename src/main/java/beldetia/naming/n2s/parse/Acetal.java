/*
 * Turns each terminal double-bonded oxygen in the host into two single-bonded oxygens on the same
 * host atom, each carrying its own clone of the given structure.
 */
package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Syntaxtree representation of an acetal: "substring" "acetal"
 */
public class Acetal extends Suffix {
	private int mul;
	/** what is the acetal element */
	private Str str;
	
	public Acetal(int mul, Str what) {
		super("acetal");
		this.mul = mul;
		this.str = what;
	}

		
	@Override
	public boolean connect(Str host) {
		Molecule mol = host.getParentMol();
		List<MolAtom> oxos = getOxos(mol);
		// mul counts the attached structures, so it must be twice the oxo count; for example, two
		// C=O groups need mul 4, and anything else throws.
		if (oxos.size()*2 != mul) {
			throw new RuntimeException("acetal mul=" + mul + ", oxos=" + oxos.size());
		}
		for (MolAtom o : oxos) {
			assert o.getBondCount() == 1;
			final MolBond bondToO = o.getBond(0);
			assert bondToO.getType() == MolBond.DOUBLE;
			bondToO.setType(MolBond.SINGLE);
			
			// The original oxygen is kept and now single-bonded, and a new oxygen is bonded to the
			// same host atom, so each oxo site ends up with two substituted oxygens.
			MolAtom host_o = bondToO.getOtherAtom(o);
			MolAtom new_o = new MolAtom(8);
			mol.add(new_o);
			mol.add(new MolBond(host_o, new_o, MolBond.SINGLE));
			host.connect(str.clone(), o);
			host.connect(str.clone(), new_o);
		}

		return false;
	}

	private List<MolAtom> getOxos(Molecule mol) {
		ArrayList<MolAtom> result = new ArrayList<MolAtom>();
		for (MolAtom a : mol.getAtomArray()) {
			if (a.getAtno() == 8 && a.getBondCount() == 1) {
				if (a.getBond(0).getType() == MolBond.DOUBLE) {
					result.add(a);
				}
			}
		}
		return result;
	}

}
