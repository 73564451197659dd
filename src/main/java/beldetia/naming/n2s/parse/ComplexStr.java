/*
 * Builds a coordination complex: a central atom with several copies of one ligand bonded to it.
 * The copy count comes from the constructor, or else from an element center's oxidation state, or
 * else from the element's standard valence, or else it is 1. Each ligand copy is fused in, and its
 * keyword-marked atoms are bonded to the center.
 */
package beldetia.naming.n2s.parse;

import beldetia.marvin.io.formats.name.nameexport.Chem;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

class ComplexStr extends Str {
	private Str center, ligand;
	private int multiplier;

	public ComplexStr(Str center, int multiplier, Str ligand) {
		super("complex");
		// A multiplier of -1 means no count was given; an element center then supplies its
		// oxidation state, which is itself -1 when unset.
		if (multiplier == -1 && center instanceof ElementStr) {
			multiplier = ((ElementStr) center).getOxidationState();
		}
		this.center = center;
		this.multiplier = multiplier;
		this.ligand = ligand;
	}
	
	@Override
	public Str clone() {
		return null;
	}

	@Override
	public void generate() {
		getLocantMap().put("defCon", getParentMol().getAtom(0));
		super.generate();
	}

	@Override
	public Molecule createParentMolecule() {
		Molecule result = center.getCompleteStructure();
		MolAtom atom = result.getAtom(0);
		atom.setCharge(0);
		// A value still at -1 here means neither source gave a count; a non-positive standard
		// valence falls back to one ligand.
		if (multiplier == -1) {
			int std = Chem.standardValence(atom.getAtno());
			if (std > 0) {
				multiplier = std;
			} else {
				multiplier = 1;
			}
		}
		for (int i = 0; i < multiplier; i++) {
			Molecule ligandMol = ligand.getCompleteStructure().cloneMolecule();
			result.fuse(ligandMol);
			for (MolAtom ligandAtom : ligandMol.getAtomArray()) {
				// Atoms marked "complexSingle" get a single bond to the center, while "complex" or
				// "multiRadical" atoms get a bond of type 9.
				if (hasKeyword(ligandAtom, "complexSingle")) {
					result.add(new MolBond(ligandAtom, atom, MolBond.SINGLE));
				} else if (hasKeyword(ligandAtom, "complex") || hasKeyword(ligandAtom, "multiRadical")) {
					result.add(new MolBond(ligandAtom, atom, 9));
				}
			}
		}
		return result;
	}

}
