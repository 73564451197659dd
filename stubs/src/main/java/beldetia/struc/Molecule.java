// Stand-in for the maker's toolkit class, written for this project: a molecule (atoms, bonds, properties, stereo).
package beldetia.struc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import beldetia.marvin.io.MolExportException;

public class Molecule extends MoleculeGraph {
	/** Chirality codes: 3 = stereocentre without configuration, 8 = R, 16 = S. */
	static final int CHIRAL_EITHER = 3, CHIRAL_R = 8, CHIRAL_S = 16;

	private String name;
	private PropertyContainer props = new PropertyContainer();
	private final List<Sgroup> sgroups = new ArrayList<Sgroup>();
	private int dim;
	private boolean absStereo, valenceCheckEnabled = true;
	private long grinvCC;
	private long ringCC = -1;
	private boolean[] ringBonds;

	public Molecule() {
	}

	public int getAtomCount() {
		return atoms.size();
	}

	public MolAtom getAtom(int i) {
		return atoms.get(i);
	}

	public MolAtom[] getAtomArray() {
		return atoms.toArray(new MolAtom[0]);
	}

	public int indexOf(MolAtom a) {
		return atoms.indexOf(a);
	}

	public boolean contains(MolAtom a) {
		return atoms.contains(a);
	}

	public int getBondCount() {
		return bonds.size();
	}

	public MolBond getBond(int i) {
		return bonds.get(i);
	}

	public MolBond[] getBondArray() {
		return bonds.toArray(new MolBond[0]);
	}

	public void add(MolAtom a) {
		a.parent = this;
		atoms.add(a);
		incGrinvCCOnly();
		if (valenceCheckEnabled) {
			a.valenceCheck();
		}
	}

	public void removeBond(MolBond b) {
		if (bonds.remove(b)) {
			b.atom1.bonds.remove(b);
			b.atom2.bonds.remove(b);
			if (b.parent == this) {
				b.parent = null;
			}
			b.atom1.changed();
			b.atom2.changed();
		}
	}

	public void removeAtom(MolAtom a) {
		for (MolBond b : a.getBondArray()) {
			removeBond(b);
		}
		if (atoms.remove(a)) {
			if (a.parent == this) {
				a.parent = null;
			}
			incGrinvCCOnly();
		}
	}

	public void removeAtom(int i) {
		removeAtom(atoms.get(i));
	}

	/** Moves all bonds of a2 over to a1 (none twice, none to a1 itself) and removes a2. */
	public void mergeAtoms(MolAtom a1, MolAtom a2) {
		for (MolBond b : a2.getBondArray()) {
			MolAtom other = b.getOtherAtom(a2);
			removeBond(b);
			if (other != a1 && !a1.isBoundTo(other)) {
				add(b.atom1 == a2 ? b.copy(a1, other) : b.copy(other, a1));
			}
		}
		removeAtom(a2);
	}

	/** Adds the atoms and bonds of m (the same objects) to this molecule. */
	public void fuse(Molecule m) {
		fuse(m, false);
	}

	public void fuse(Molecule m, boolean check) {
		Set<Object> have = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
		have.addAll(atoms);
		have.addAll(bonds);
		for (MolAtom a : m.atoms) {
			if (have.add(a)) {
				a.parent = this;
				atoms.add(a);
			}
		}
		for (MolBond b : m.bonds) {
			if (have.add(b)) {
				b.parent = this;
				bonds.add(b);
			}
		}
		incGrinvCCOnly();
	}

	public Molecule cloneMolecule() {
		Molecule c = new Molecule();
		Map<MolAtom, MolAtom> map = new IdentityHashMap<MolAtom, MolAtom>();
		for (MolAtom a : atoms) {
			MolAtom n = a.copy();
			map.put(a, n);
			n.parent = c;
			c.atoms.add(n);
		}
		for (MolBond b : bonds) {
			MolBond n = b.copy(map.get(b.atom1), map.get(b.atom2));
			n.ref1 = map.get(b.ref1);
			n.ref2 = map.get(b.ref2);
			n.parent = c;
			c.bonds.add(n);
			n.atom1.bonds.add(n);
			n.atom2.bonds.add(n);
		}
		for (MolAtom a : atoms) {
			if (a.tetra != null) {
				MolAtom n = map.get(a);
				n.tetra = new MolAtom[4];
				for (int i = 0; i < 4; i++) {
					n.tetra[i] = map.get(a.tetra[i]);
				}
				n.cw = a.cw;
			}
		}
		c.name = name;
		for (Map.Entry<String, Object> e : props.map.entrySet()) {
			Object v = e.getValue();
			c.props.map.put(e.getKey(), v instanceof MolAtom && map.containsKey(v) ? map.get(v) : v);
		}
		c.sgroups.addAll(sgroups);
		c.dim = dim;
		c.absStereo = absStereo;
		c.valenceCheckEnabled = valenceCheckEnabled;
		return c;
	}

	public void clearForImport(String format) {
		atoms.clear();
		bonds.clear();
		sgroups.clear();
		props = new PropertyContainer();
		name = null;
		dim = 0;
		absStereo = false;
		incGrinvCCOnly();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public PropertyContainer properties() {
		return props;
	}

	public String getProperty(String key) {
		Object v = props.getObject(key);
		return v == null ? null : v.toString();
	}

	public void setProperty(String key, String value) {
		props.set(key, value);
	}

	public int getDim() {
		return dim;
	}

	public void setDim(int dim) {
		this.dim = dim;
	}

	public void setAbsStereo(boolean abs) {
		absStereo = abs;
	}

	public Sgroup[] getSgroupArray() {
		return sgroups.toArray(new Sgroup[0]);
	}

	public void ungroupSgroup(Sgroup sg) {
		sgroups.remove(sg);
	}

	public void ungroupSgroups() {
		sgroups.clear();
	}

	/** Nothing to simplify (no S-groups or multicentre bonds are kept): the molecule itself. */
	public Molecule getSimplifiedMolecule() {
		ungroupSgroups();
		return this;
	}

	public long getGrinvCC() {
		return grinvCC;
	}

	public void incGrinvCCOnly() {
		grinvCC++;
	}

	public boolean isValenceCheckEnabled() {
		return valenceCheckEnabled;
	}

	public void setValenceCheckEnabled(boolean on) {
		valenceCheckEnabled = on;
	}

	public void valenceCheck() {
		for (MolAtom a : atoms) {
			a.valenceCheck();
		}
	}

	public boolean hasValenceError() {
		for (MolAtom a : atoms) {
			if (a.hasValenceError()) {
				return true;
			}
		}
		return false;
	}

	public int getImplicitHcount() {
		int h = 0;
		for (MolAtom a : atoms) {
			h += a.getImplicitHcount();
		}
		return h;
	}

	public String exportToFormat(String format) throws MolExportException {
		return CdkBridge.write(this, format);
	}

	public String toFormat(String format) {
		try {
			return CdkBridge.write(this, format);
		} catch (MolExportException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/** The structure as SMILES. */
	@Override
	public String toString() {
		return toFormat("smiles");
	}

	public void aromatize() {
		CdkBridge.aromatize(this);
	}

	/** Kekulé form of the aromatic bonds; false if there is none. */
	public boolean dearomatize() {
		return CdkBridge.dearomatize(this);
	}

	public int[][] getSSSRBonds() {
		return CdkBridge.sssrBonds(this);
	}

	public void getGrinv(int[] grinv) {
		int[] g = CdkBridge.grinv(this);
		System.arraycopy(g, 0, grinv, 0, Math.min(g.length, grinv.length));
	}

	@Override
	public boolean isRingBond(int i) {
		if (ringCC != grinvCC || ringBonds == null || ringBonds.length != bonds.size()) {
			ringBonds = CdkBridge.ringBonds(this);
			ringCC = grinvCC;
		}
		return ringBonds[i];
	}

	@Override
	public int getStereo2(MolBond b) {
		return stereo2(b);
	}

	// ---- tetrahedral stereo -------------------------------------------------------------------

	public int getChirality(int i) {
		MolAtom a = atoms.get(i);
		MolAtom[] slots = slots(a);
		if (slots == null || cipOrder(a, slots) == null) {
			return 0;
		}
		return a.tetra == null ? CHIRAL_EITHER : label(a, slots, a.cw);
	}

	/** Sets R (8) or S (16), or clears (0, 3); false if the atom is no stereocentre or the code is not supported. */
	public boolean setChirality(int i, int code) {
		MolAtom a = atoms.get(i);
		if (code == 0) {
			a.tetra = null;
			return true;
		}
		MolAtom[] slots = slots(a);
		if (slots == null || cipOrder(a, slots) == null) {
			return false;
		}
		if (code == CHIRAL_EITHER) {
			a.tetra = null;
			return true;
		}
		if (code != CHIRAL_R && code != CHIRAL_S) {
			return false;
		}
		a.tetra = slots;
		a.cw = label(a, slots, true) == code;
		incGrinvCCOnly();
		return true;
	}

	/** Current ligand slots of a possible tetrahedral centre (kept slot positions for a set configuration), else null. */
	static MolAtom[] slots(MolAtom a) {
		int n = a.getBondCount(), h = a.getImplicitHcount();
		for (MolBond b : a.bonds) {
			if (b.getType() != MolBond.SINGLE) {
				return null;
			}
		}
		int atno = a.getAtno();
		boolean lonePair = n + h == 3 && (atno == 15 || atno == 16 || atno == 34);
		if (h > 1 || (n + h != 4 && !lonePair)) {
			return null;
		}
		MolAtom[] s = new MolAtom[4];
		List<MolAtom> rest = new ArrayList<MolAtom>(Arrays.asList(a.getLigands()));
		if (a.tetra != null) {
			for (int i = 0; i < 4; i++) {
				if (a.tetra[i] != null && rest.remove(a.tetra[i])) {
					s[i] = a.tetra[i];
				}
			}
		}
		// new ligands take the slots of removed ones first, then those of hydrogens
		for (int pass = 0; pass < 2; pass++) {
			for (int i = 0; i < 4 && !rest.isEmpty(); i++) {
				if (s[i] == null && (pass == 1 || (a.tetra != null && a.tetra[i] != null))) {
					s[i] = rest.remove(0);
				}
			}
		}
		return s;
	}

	/** R (8) or S (16) of slots with the given winding (clockwise seen from slot 0); 0 if priorities tie. */
	static int label(MolAtom a, MolAtom[] slots, boolean cw) {
		int[] p = cipOrder(a, slots);
		if (p == null) {
			return 0;
		}
		int[] t = {p[3], p[0], p[1], p[2]};
		int inv = 0;
		for (int i = 0; i < 4; i++) {
			for (int j = i + 1; j < 4; j++) {
				if (t[i] > t[j]) {
					inv++;
				}
			}
		}
		boolean fromLowest = (inv % 2 == 0) == cw;
		return fromLowest ? CHIRAL_S : CHIRAL_R;
	}

	/** Slot indices by descending CIP priority, null if two tie. Null slots are H, then lone pairs. */
	static int[] cipOrder(MolAtom a, MolAtom[] slots) {
		long[][] keys = new long[slots.length][];
		int h = a.getImplicitHcount();
		for (int i = 0; i < slots.length; i++) {
			keys[i] = slots[i] != null ? cipKey(a, slots[i]) : new long[] {h-- > 0 ? 1000 : 0};
		}
		Integer[] idx = new Integer[slots.length];
		for (int i = 0; i < idx.length; i++) {
			idx[i] = i;
		}
		Arrays.sort(idx, (x, y) -> compareKeys(keys[y], keys[x]));
		for (int i = 1; i < idx.length; i++) {
			if (compareKeys(keys[idx[i - 1]], keys[idx[i]]) == 0) {
				return null;
			}
		}
		int[] r = new int[idx.length];
		for (int i = 0; i < r.length; i++) {
			r[i] = idx[i];
		}
		return r;
	}

	private static int compareKeys(long[] x, long[] y) {
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			long a = i < x.length ? x[i] : -1, b = i < y.length ? y[i] : -1;
			if (a != b) {
				return Long.compare(a, b);
			}
		}
		return 0;
	}

	/** Explores the branch from center into 'start' sphere by sphere (multiple bonds duplicated, ring closures as duplicates) and lists each sphere's (atno, mass) keys, atom by atom in descending order. */
	private static long[] cipKey(MolAtom center, MolAtom start) {
		List<Long> out = new ArrayList<Long>();
		Set<MolAtom> seen = Collections.newSetFromMap(new IdentityHashMap<MolAtom, Boolean>());
		seen.add(center);
		seen.add(start);
		List<MolAtom[]> sphere = new ArrayList<MolAtom[]>();
		sphere.add(new MolAtom[] {start, center});
		out.add(key(start));
		out.add(-2L);
		for (int depth = 0; depth < 40 && !sphere.isEmpty(); depth++) {
			List<MolAtom[]> next = new ArrayList<MolAtom[]>();
			for (MolAtom[] node : sphere) {
				// each atom's substituents form their own group, groups in the order of their atoms' rank
				List<Long> keys = new ArrayList<Long>();
				List<MolAtom[]> kids = new ArrayList<MolAtom[]>();
				MolAtom at = node[0], from = node[1];
				for (MolBond b : at.bonds) {
					MolAtom o = b.getOtherAtom(at);
					int dup = b.getType() == 2 ? 1 : b.getType() == 3 ? 2 : 0;
					if (o == from) {
						for (int k = 0; k < dup; k++) {
							keys.add(key(o));
						}
						continue;
					}
					keys.add(key(o));
					for (int k = 0; k < dup; k++) {
						keys.add(key(o));
					}
					if (seen.add(o)) {
						kids.add(new MolAtom[] {o, at});
					}
				}
				for (int k = 0; k < at.getImplicitHcount(); k++) {
					keys.add(1000L);
				}
				keys.sort(Collections.reverseOrder());
				out.addAll(keys);
				kids.sort((x, y) -> Long.compare(key(y[0]), key(x[0])));
				next.addAll(kids);
			}
			out.add(-2L);
			sphere = next;
		}
		long[] r = new long[out.size()];
		for (int i = 0; i < r.length; i++) {
			r[i] = out.get(i);
		}
		return r;
	}

	private static long key(MolAtom a) {
		int atno = a.getAtno() > PeriodicSystem.getElementCount() ? 0 : a.getAtno();
		return atno * 1000L + a.getMassno();
	}

	// ---- double-bond stereo -------------------------------------------------------------------

	/** E (64) or Z (128) of a double bond with stereo flags whose ends both have distinguishable ligands, else 0. */
	int stereo2(MolBond b) {
		int f = b.getFlags() & MolBond.STEREO2_MASK;
		if (b.getType() != MolBond.DOUBLE || (f != MolBond.TRANS && f != MolBond.CIS)) {
			return 0;
		}
		MolAtom t1 = topLigand(b.atom1, b.atom2), t2 = topLigand(b.atom2, b.atom1);
		if (t1 == null || t2 == null) {
			return 0;
		}
		boolean cis = f == MolBond.CIS;
		if (b.ref1 != null && b.ref1 != t1) {
			cis = !cis;
		}
		if (b.ref2 != null && b.ref2 != t2) {
			cis = !cis;
		}
		return cis ? MolBond.CIS : MolBond.TRANS;
	}

	/** The preferred ligand of 'end' other than 'other' (a lone H does not count); null if none or tied. */
	static MolAtom topLigand(MolAtom end, MolAtom other) {
		List<MolAtom> l = new ArrayList<MolAtom>();
		for (MolAtom x : end.getLigands()) {
			if (x != other) {
				l.add(x);
			}
		}
		int h = end.getImplicitHcount();
		if (l.isEmpty() || l.size() + h > 2) {
			return null;
		}
		if (l.size() == 1) {
			return l.get(0);
		}
		int c = compareKeys(cipKey(end, l.get(0)), cipKey(end, l.get(1)));
		return c == 0 ? null : c > 0 ? l.get(0) : l.get(1);
	}
}
