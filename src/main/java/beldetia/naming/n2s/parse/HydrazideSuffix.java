/*
 * Builds a hydrazide group on a parent structure. connect(Str) takes one of two paths. If the
 * parent has esterification points, it fuses a clone of the template at each point and merges the
 * clone's atom 1 into that point. Otherwise it resets the template to a carbonyl-hydrazine
 * fragment and hands itself back to the parent's connect. connect(Str, MolAtom) bonds a bare N-N
 * unit to an atom that has a ketone, and otherwise uses the inherited behaviour.
 */
package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * "-hydrazide" suffix class.
 *
 */
public class HydrazideSuffix extends StrSuffix {
	/**
	 * Creates "-hydrazide" suffix.
	 * @param parent Parent object
	 * @param locant Locant list
	 * @param multiplicity Multiplicity
	 */
	public HydrazideSuffix(Str parent, LocantList locant, int multiplicity) {
		super(parent, locant, multiplicity);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean connect(Str str) {
		MolAtom[] ketones = str.getAllEsterificationPoints();
		if (ketones.length > 0) {
			Molecule template = getMol();
			for (MolAtom ketone : ketones) {
				// A fresh clone for each point gives every attachment its own atoms.
				Molecule clone = template.cloneMolecule();
				str.getMolPublic().fuse(clone);
				str.mergeAtoms(ketone, clone.getAtom(1));
			}
			return false;

		} else {
			resetStructure("C(=O)NN |$mergeWithChain;;2,N;1,N'$|");
			return str.connect(this);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void connect(Str str, MolAtom parentAtom) {
		if (str.hasKetone(parentAtom)) {
			resetStructure("NN |$N;N'$|");
			Molecule m = getMol();
			str.getParentMol().fuse(m);
			str.getParentMol().add(new MolBond(parentAtom, m.getAtom(0)));
		} else {
			super.connect(str, parentAtom);
		}
	}
}
