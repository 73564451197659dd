/*
 * Builds the carbon skeleton of a linear chain of `number` fused six-membered rings, named from
 * Chem.greek(number) plus "cene" or "cane", with aromatic or single bonds. createParentMolecule
 * walks the ring perimeter once: first the first ring's upper atoms, then one upper pair per inner
 * ring, then the last ring, then the lower edge back toward the start, closing fusion bonds as it
 * goes and writing each locant as the atom's alias string.
 */
package beldetia.naming.n2s.parse;

import beldetia.marvin.io.formats.name.nameexport.Chem;
import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

class Polyacene extends Str {
	
	private int number;
	private boolean aromatic, polyaphene;
	
	Polyacene(int number, boolean aromatic) {
		this(number, aromatic, false);
	}
	
	Polyacene(int number, boolean aromatic, boolean polyaphene) {
		this.name = Chem.greek(number) + (aromatic ? "cene" : "cane");
		this.number = number;
		this.aromatic = aromatic;
		this.polyaphene = polyaphene;
	}

	@Override
	public void connect(Str substituent) {
		// Heteroatom substituents are rejected only when polyaphene is set; everything else goes
		// to Str.connect.
		if(polyaphene && substituent instanceof HeteroAtomStr)
			throw new RuntimeException("Heteroatom replacement on polyaphene");
		super.connect(substituent);
	}

	@Override
	public Molecule createParentMolecule() {
		Molecule mol = Util.newMolecule();
		int bt = aromatic ? MolBond.AROMATIC : MolBond.SINGLE;
		int locant = 0;
		// Atoms 0-4 get locants 1, 2, 3, 4 and "4a" and form an open chain; atom 4 is the first
		// fusion atom.
		for(int i=0; i<5; i++) {
			MolAtom a = new MolAtom(6);
			mol.add(a);
			a.setAliasstr(i == 4 ? "4a" : "" + ++locant);
			if(i > 0)
				mol.add(new MolBond(mol.getAtom(i-1), a, bt));
		}
		// Adds one upper pair per inner ring (number-2 of them), e.g. "5" and "5a" for number 3;
		// the middle ring of a polyaphene gets two numbered atoms before its "a" atom.
		for(int anellated=1; anellated<number-1; anellated++) {
			boolean phene = polyaphene && anellated == (number-1)/2;
			MolAtom a;			
			a = new MolAtom(6);
			mol.add(a);
			a.setAliasstr("" + ++locant);
			mol.add(new MolBond(mol.getAtom(mol.getAtomCount()-2), a, bt));
			if(phene) {
				a = new MolAtom(6);
				mol.add(a);
				a.setAliasstr("" + ++locant);
				mol.add(new MolBond(mol.getAtom(mol.getAtomCount()-2), a, bt));
			}
			a = new MolAtom(6);
			mol.add(a);			
			a.setAliasstr((locant) + "a");
			mol.add(new MolBond(mol.getAtom(mol.getAtomCount()-2), a, bt));
		}
		for(int i=0; i<5; i++) {
			MolAtom a = new MolAtom(6);
			mol.add(a);
			a.setAliasstr(i == 4 ? (locant) + "a" : "" + ++locant);
			mol.add(new MolBond(mol.getAtom(mol.getAtomCount()-2), a, bt));
			// The last atom closes the final ring to the fusion atom added five atoms earlier,
			// e.g. 8a to 4a for number 2.
			if(i == 4)
				mol.add(new MolBond(mol.getAtom(mol.getAtomCount()-6), a, bt));
		}
		// Lower edge, walked back toward the first ring. upperFusion is the index of the matching upper
		// fusion atom: 4 is "4a", then every second atom. It shifts by one past the polyaphene
		// extra atom.
		for(int anellated=number-1;--anellated>=1;) {
			boolean phene = polyaphene && anellated == (number-1)/2;
			MolAtom a;			
			// The polyaphene middle ring gets a single lower atom, labelled with the current
			// locant plus "b" without advancing it, which balances its extra upper atom.
			if (phene) {
				a = new MolAtom(6);
				mol.add(a);			
				a.setAliasstr(locant + "b");
				mol.add(new MolBond(mol.getAtom(mol.getAtomCount()-2), a, bt));
			} else {
				a = new MolAtom(6);
				mol.add(a);
				a.setAliasstr("" + ++locant);
				mol.add(new MolBond(mol.getAtom(mol.getAtomCount()-2), a, bt));
				a = new MolAtom(6);
				mol.add(a);
				a.setAliasstr(locant + "a");
				mol.add(new MolBond(mol.getAtom(mol.getAtomCount()-2), a, bt));
			}
			int upperFusion = 4 + (anellated-1)*2 + (polyaphene && anellated > (number-1)/2 ? 1 : 0);
			mol.add(new MolBond(mol.getAtom(upperFusion), a, bt));
		}
		// Closes the perimeter from locant 1 to the last lower atom; the result has 4*number+2
		// atoms, e.g. 14 for number 3.
		mol.add(new MolBond(mol.getAtom(0), mol.getAtom(mol.getAtomCount()-1), bt));
		return mol;
	}

}
