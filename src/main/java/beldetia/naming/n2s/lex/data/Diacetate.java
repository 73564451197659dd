package beldetia.naming.n2s.lex.data;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.List;

/**
 * Diacetate connected to the hydroxyl oxygens of the parent like an ester.
 * 
 * Only the case with exactly 2 hydroxyl groups and 2 connection points is
 * supported, otherwise an exception is thrown.
 */
public class Diacetate extends StructureToken {
	
	public Diacetate(String name) {
		super("diacetate", name);
	}

	@Override
	public void connect(Str parent) {
		List<MolAtom> avail = parent.getHydroxys();
		if (avail.size() == 0) {
			//nothing to esterify
		}
		// Exactly two hydroxyls and two connection points are required. The i-th connection point
		// is merged into the i-th hydroxyl oxygen, so the pairing follows list order.
		if (avail.size() != 2) throw new RuntimeException("diacetate case not supported");
		MolAtom[] esteredChalcogens = getConnectionPoints(parent);
		
		if (esteredChalcogens.length != 2) throw new RuntimeException("diacetate case not supported");
		Molecule mol = parent.getCompleteStructure();
		// Fusing comes before merging, so that the atoms being merged belong to one molecule.
		fuseCleared(getParentMol(), mol);
		for (int i = 0; i < 2; i++) {
			MolAtom oldOxygen = esteredChalcogens[i];
			MolAtom newOxygen = avail.get(i);
			mergeAtoms(oldOxygen, newOxygen);
			if (newOxygen.getCharge() == -1) {
				//the esterified oxygen is neutral
				newOxygen.setCharge(0);
			}
		}
	}
	
}
