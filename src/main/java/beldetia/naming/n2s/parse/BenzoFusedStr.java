/*
 * Builds a benzo-fused bicyclic from a Type template whose SMILES carries a label for each atom.
 * Hetero atoms are first registered as substituents at their locants and then put in place when
 * the parent molecule is created. For Ole, the bonds around a ring oxygen at position 1 or 3 are
 * rearranged. A default radical point is then chosen on locant 1 or 2.
 */
package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.UtilLegacy;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.SimpleLocant;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.naming.n2s.lex.data.StructureToken;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;

public class BenzoFusedStr extends Str {
	private StructureToken basicStruc = null;
	private ArrayList<HeteroAtomStr> heteroAtoms = new ArrayList<HeteroAtomStr>();
	private Type type;
    

	public BenzoFusedStr(Type t, ArrayList<HeteroAtomStr> hetAtoms, LocantList lloc) {
		this.name = "BenzoFusedStr";
		this.type = t;

		basicStruc = new StructureToken("benzofused", t.smiles);

		for (int i=0; i < hetAtoms.size(); ++i) {
			HeteroAtomStr hAtom = hetAtoms.get(i);
			// Hetero atom i is paired with locant i, so lloc needs at least as many locants as
			// there are hetero atoms.
			basicStruc.addSubstituent(lloc.getLocant(i), hAtom);
			heteroAtoms.add(hAtom);
		}
	}
	
	@Override
	public Molecule createParentMolecule() {
		Molecule mol = basicStruc.getParentMol(true);
		for (HeteroAtomStr hAtom : heteroAtoms) {
			//the atom where we put the heteroAtom
			MolAtom atom = basicStruc.getAtom( hAtom.getLocantInParent().getSimpleLocant());
			changeAtom(atom, hAtom.getAtno());
			// Only the first hetero atom gets default hydrogens.
			if (hAtom == heteroAtoms.get(0)) { Util.enableDefaultHydro(atom); }
		}
		
		// In the Ole template, atom indices 1 to 3 carry labels 1 to 3. An oxygen at 1 makes its
		// bonds single, makes atom 3's non-oxygen bonds single and sets 2=3 double; position 3 is
		// handled the mirrored way only when 1 was not.
		if (type == Type.Ole) {
			int set = -1;
			// oxygen at position 1
			if (setBonds(mol, 1)) {
				setBondsType(mol, 3, MolBond.SINGLE);
				mol.getAtom( getAtomIndex(2) ).getBondTo( mol.getAtom( getAtomIndex(3) )).setType(MolBond.DOUBLE);
				set = 1;
			}
			// oxygen at position 3
			if (setBonds(mol, 3) && set < 0 ) {
				setBondsType(mol, 1, MolBond.SINGLE);
				mol.getAtom( getAtomIndex(1) ).getBondTo( mol.getAtom( getAtomIndex(2) )).setType(MolBond.DOUBLE);
			}
		}
		
		// The default radical goes on locant 1 if it has implicit hydrogens, otherwise on locant 2
		// if that does; if neither has any, none is set.
		MolAtom a = basicStruc.getAtom(SimpleLocant.One);
		if (a.getImplicitHcount() != 0) {
			addLocant(a, "defaultRadical");
		} else {
			MolAtom a2 = basicStruc.getAtom(SimpleLocant.Two);
			if (a2.getImplicitHcount() != 0) {
				addLocant(a2, "defaultRadical");				
			}			
		}
                
		return mol;
	}
	
	private boolean setBonds(Molecule mol, int i) {
		// Returns false and changes nothing when the atom at that index is not oxygen.
		if (!UtilLegacy.isOxygen(mol.getAtom(getAtomIndex(i)))) { return false; }
		setBondsType(mol, i, MolBond.SINGLE);
		return true;
	}
			
	private void setBondsType(Molecule mol, int i, int t) {
		MolAtom a = mol.getAtom(i);
		for (int j=0; j<a.getBondCount(); j++) {
			// Bonds to oxygen neighbours keep their type.
			if (!UtilLegacy.isOxygen(a.getBond(j).getOtherAtom(a))) 
				a.getBond(j).setType(t);
		}		
	}

	private int getAtomIndex(int i) {
		// Identity mapping: ring positions are used directly as atom indices.
		return i;
	}		
	
	@Override
	public boolean isCyclic() {
		return true;
	}

		/**
		 * Each type has its variable ring size and a SMILES template whose label list follows atom
		 * order.
		 */
		enum Type {
            Ole(5, "c12cccc1cccc2 |$7a;1;2;3;3a;4;5;6;7$|"),
            Oline(5, "C1Cc2ccccc2C1 |$2;1;7a;7;6;5;4;3a;3$|"),
            Ine(6, "c12ccccc1cccc2 |$8a;1;2;3;4;4a;5;6;7;8$|"),
            Ane(6, "C1CCc2ccccc2C1 |$2;3;4;4a;5;6;7;8;8a;1$|"),
			Epine(7, "c12cccccc1cccc2 |$9a;1;2;3;4;5;5a;6;7;8;9$|"),
            Ocine(8, "c12ccccccc1cccc2 |$10a;1;2;3;4;5;6;6a;7;8;9;10$|"),
            Onine(9, "c12cccccccc1cccc2 |$11a;1;2;3;4;5;6;7;7a;8;9;10;11$|");

            final String smiles;
            final int ringSize;
            private Type(int ringSize, String smiles) {
                    this.ringSize = ringSize;
                    this.smiles = smiles;
            }
	}
}
