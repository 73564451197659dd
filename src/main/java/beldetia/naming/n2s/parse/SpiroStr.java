/*
 * Models a cyclic structure assembled from several substructures joined at spiro atoms. Each
 * locant is routed to one of them by its parent index.
 */
package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.lex.data.Locant;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.util.ArrayList;

abstract class SpiroStr extends Str {

	protected ArrayList<Str> structures; // substructure list

	@Override
	public boolean isCyclic() {
		return true;
	}

	@Override
	public MolAtom getAtom(Locant locant, boolean type, boolean forcedMol) {
		if (locant == null) {
			return null;
		}
		// The parent index picks the substructure, so parent 1 reads structures.get(1). The copy
		// passed on has parent 0, so the substructure reads it as one of its own.
		return structures.get(locant.getParent()).getAtom(noPrimes(locant), type, forcedMol);
	}

	public static Locant noPrimes(Locant locant) {
		Locant locant1 = locant.clone();
		locant1.setParent(0);
		return locant1;
	}
	
	void mergeSpiroAtoms(MolAtom a1, MolAtom a2) {
		mergeAtoms(a1, a2);

		// If the merge leaves a2 over its valence, its double and aromatic bonds are made single.
		if (Util.hasValenceError(a2)) {
			for (MolBond b : a2.getBondArray()){
				if (b.getType() == MolBond.DOUBLE || b.getType() == MolBond.AROMATIC){
					b.setType(MolBond.SINGLE);
				}
			}
		}

	}
	
}
