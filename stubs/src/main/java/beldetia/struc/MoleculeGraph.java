// Stand-in for the maker's toolkit class, written for this project: the bond side of the molecular graph.
package beldetia.struc;

import java.util.ArrayList;
import java.util.List;

public abstract class MoleculeGraph {
	final List<MolAtom> atoms = new ArrayList<MolAtom>();
	final List<MolBond> bonds = new ArrayList<MolBond>();

	public int indexOf(MolBond b) {
		return bonds.indexOf(b);
	}

	public abstract boolean isRingBond(int i);

	public abstract int getStereo2(MolBond b);

	/** Adds the bond and registers it on both end atoms. */
	public void add(MolBond b) {
		b.parent = this;
		bonds.add(b);
		b.atom1.bonds.add(b);
		b.atom2.bonds.add(b);
		b.atom1.changed();
		b.atom2.changed();
	}
}
