/*
 * Hetero atom name that swaps the parent's connection-point atoms for its own element and charge
 * instead of attaching to them.
 */
package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;

public class ReplacementAtomStr extends HeteroAtomStr {

	public ReplacementAtomStr(String name, int atno, int charge) {
		super(name, atno, charge);
	}

	/**
	 * Replaces atoms in parent.
	 */
	public void connectToParent(Str parent) {
		// A parent with a single parent atom is accepted only when it is meth.
		if(parent.getNumParentAtoms() == 1 && !parent.is("meth"))
			throw new RuntimeException("Replacement without locant: " + this);
		MolAtom[] atomsToChange = parent.getConnectionPoints(this);
		for(MolAtom a : atomsToChange)
			changeAtom(a, this);
    }
	
}
