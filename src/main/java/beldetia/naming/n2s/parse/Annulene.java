/*
 * Builds a benzo-fused ring of the given size with fusion labels. The constructor only succeeds
 * for the benzo form; otherwise it throws.
 */
package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Basic benzoannulene with 1,2,3a(...)-numbering
 */
public class Annulene extends Str {
	private int size;
	private boolean benzo;

public Annulene(int size, boolean benzo) {
	this.benzo = benzo;
	this.size = size;
	if (benzo) {
		this.name = "benzo[" + size + "]annulene";
	} else {
		name = "[" + size + "]annulene";
		throw new RuntimeException("TODO annulene");
	}
}
	
@Override
public Molecule createParentMolecule() {
	Molecule result = Util.newMolecule();
	assert benzo;
	
	int numb = 1;
	// Atoms 0 to 3 are labelled 1 to 4 and chained, and atom 4 is labelled 4a.
	for (int i=0; i<4; i++) {
		MolAtom a = new MolAtom(6);
		result.add(a);
		a.setAliasstr("" + (numb++));
		if (i > 0) {
			result.add(new MolBond(result.getAtom(i-1), a, MolBond.AROMATIC));
		}
	}
	
	MolAtom a = new MolAtom(6);
	result.add(a);
	a.setAliasstr("4a");
	
	result.add(new MolBond(result.getAtom(3), a, MolBond.AROMATIC));
	
	
	// Adds size-1 further atoms, continuing the chain with labels 5 onward.
	for (int i=5; i< 4+size; i++) {
		a = new MolAtom(6);
		result.add(a);
		a.setAliasstr("" + (numb++));
		result.add(new MolBond(result.getAtom(i-1), a, MolBond.AROMATIC));
	}
	
	a = result.getAtom(result.getAtomCount()-1);
	// Example, size 7: the labels are 1,2,3,4,4a,5,6,7,8,9 and the last atom becomes 9a. The bonds
	// to atoms 0 and 4 close a six-ring (1-4, 4a, 9a) and a seven-ring (4a, 5-9, 9a), all
	// aromatic.
	a.setAliasstr((size+2) + "a");  // the last atom gets the second fusion label
	result.add(new MolBond(a, result.getAtom(0), MolBond.AROMATIC));
	result.add(new MolBond(a, result.getAtom(4), MolBond.AROMATIC));
	

	return result;
}

public int getSize() {
	return size;
}

@Override
public boolean isCyclic() {
	return true;
}

}
