// Stand-in for the maker's toolkit class, written for this project: a bond of the molecular graph.
package beldetia.struc;

import java.util.HashMap;
import java.util.Map;

public class MolBond {
	public static final int SINGLE = 1;
	public static final int DOUBLE = 2;
	public static final int TRIPLE = 3;
	public static final int AROMATIC = 4;
	/** Flag word: bits 0-3 bond type (9 = coordinate), 0x30 wedge up/down, 0xC0 double-bond stereo (64 trans/E, 128 cis/Z), higher bits free. */
	static final int TYPE_MASK = 0xF, STEREO2_MASK = 0xC0, TRANS = 64, CIS = 128;

	MolAtom atom1, atom2;
	private int flags;
	/** Reference atoms of the stereo2 flags; null = relative to the CIP-preferred ligands (E/Z). */
	MolAtom ref1, ref2;
	private Map<String, Object> props;
	MoleculeGraph parent;

	public MolBond(MolAtom a1, MolAtom a2) {
		this(a1, a2, SINGLE);
	}

	public MolBond(MolAtom a1, MolAtom a2, int flags) {
		atom1 = a1;
		atom2 = a2;
		this.flags = flags;
	}

	MolBond copy(MolAtom a1, MolAtom a2) {
		MolBond b = new MolBond(a1, a2, flags);
		if (props != null) {
			b.props = new HashMap<String, Object>(props);
		}
		return b;
	}

	public MolAtom getAtom1() {
		return atom1;
	}

	public MolAtom getAtom2() {
		return atom2;
	}

	public MolAtom getOtherAtom(MolAtom a) {
		return a == atom1 ? atom2 : a == atom2 ? atom1 : null;
	}

	public MoleculeGraph getParent() {
		return parent;
	}

	public int getType() {
		return flags & TYPE_MASK;
	}

	public void setType(int type) {
		setFlags(type, TYPE_MASK);
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int f) {
		int old = flags;
		flags = f;
		if ((f & STEREO2_MASK) != (old & STEREO2_MASK)) {
			ref1 = ref2 = null;
		}
		if ((old & TYPE_MASK) != (f & TYPE_MASK)) {
			atom1.changed();
			atom2.changed();
		}
	}

	public void setFlags(int f, int mask) {
		setFlags((flags & ~mask) | (f & mask));
	}

	/** Sets cis (128) or trans (64) relative to the given ligands of atom1 and atom2. */
	public void setStereo2Flags(MolAtom r1, MolAtom r2, int stereo) {
		if (r1.isBoundTo(atom2) && !r1.isBoundTo(atom1)) {
			MolAtom t = r1;
			r1 = r2;
			r2 = t;
		}
		setFlags(stereo, STEREO2_MASK);
		ref1 = r1;
		ref2 = r2;
	}

	/** Double-bond stereo as E (64) or Z (128); 0 if not set or the bond cannot carry it. */
	public int calcStereo2() {
		return parent instanceof Molecule ? ((Molecule) parent).stereo2(this) : 0;
	}

	public Object getProperty(String key) {
		return props == null ? null : props.get(key);
	}

	public void putProperty(String key, int value) {
		if (props == null) {
			props = new HashMap<String, Object>();
		}
		props.put(key, value);
	}

	public void removeProperty(String key) {
		if (props != null) {
			props.remove(key);
		}
	}

	@Override
	public String toString() {
		return atom1 + "-" + atom2 + ":" + getType();
	}
}
