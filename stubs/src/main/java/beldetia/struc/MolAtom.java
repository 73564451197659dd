// Stand-in for the maker's toolkit class, written for this project: an atom of the molecular graph.
package beldetia.struc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.openscience.cdk.config.Isotopes;

public class MolAtom {
	/** Atomic numbers above the elements: 134 any/dummy atom (SMILES *), 138 R-group attachment point. */
	static final int ANY = 134, RGROUP_AP = 138;

	int atno;
	private int charge, radical, hcount, valenceProp = -1, massno, atomMap;
	private int stereoGroupType, stereoGroupNumber, rgroupApOrder;
	private boolean valenceError;
	private String aliasstr, extraLabel;
	private Map<String, Object> props;
	Molecule parent;
	/** Tetrahedral configuration: four ligand slots (null = implicit H or lone pair), clockwise seen from slot 0. */
	MolAtom[] tetra;
	boolean cw;
	final List<MolBond> bonds = new ArrayList<MolBond>();

	public MolAtom(int atno) {
		this.atno = atno;
		valenceCheck();
	}

	MolAtom copy() {
		MolAtom a = new MolAtom(atno);
		a.charge = charge;
		a.radical = radical;
		a.hcount = hcount;
		a.valenceProp = valenceProp;
		a.massno = massno;
		a.atomMap = atomMap;
		a.stereoGroupType = stereoGroupType;
		a.stereoGroupNumber = stereoGroupNumber;
		a.rgroupApOrder = rgroupApOrder;
		a.valenceError = valenceError;
		a.aliasstr = aliasstr;
		a.extraLabel = extraLabel;
		if (props != null) {
			a.props = new LinkedHashMap<String, Object>(props);
		}
		return a;
	}

	public static int numOf(String symbol) {
		return PeriodicSystem.getAtomicNumber(symbol);
	}

	public static String symbolOf(int atno) {
		return PeriodicSystem.getSymbol(atno);
	}

	public static boolean checkAtno(int atno) {
		return (atno >= 1 && atno <= PeriodicSystem.getElementCount()) || atno == ANY || atno == RGROUP_AP;
	}

	/** 0 when the element has no isotope of that mass, else the mass number. */
	public static int isotopeType(int atno, int massno) {
		try {
			return Isotopes.getInstance().getIsotope(symbolOf(atno), massno) != null ? massno : 0;
		} catch (Exception e) {
			return 0;
		}
	}

	public String getSymbol() {
		return symbolOf(atno);
	}

	public int getAtno() {
		return atno;
	}

	public void setAtno(int atno) {
		this.atno = atno;
		changed();
	}

	public boolean isPseudo() {
		return atno == ANY && aliasstr != null && aliasstr.length() > 0;
	}

	public int getCharge() {
		return charge;
	}

	public void setCharge(int charge) {
		this.charge = charge;
		changed();
	}

	public int getRadical() {
		return radical;
	}

	public void setRadical(int radical) {
		this.radical = radical;
		changed();
	}

	/** Number of unpaired electrons (open valences) of a radical code: 1, 2 and 6 (divalent), 3 (trivalent). */
	static int radicalValence(int code) {
		switch (code) {
		case 1:
			return 1;
		case 2:
		case 6:
			return 2;
		case 3:
			return 3;
		default:
			return 0;
		}
	}

	public int getImplicitHcount() {
		return hcount;
	}

	public void setImplicitHcount(int h) {
		if (hcount != h) {
			hcount = h;
			if (parent != null) {
				parent.incGrinvCCOnly();
			}
		}
	}

	public int getValenceProp() {
		return valenceProp;
	}

	public void setValenceProp(int v) {
		valenceProp = v;
		changed();
	}

	public void setMassno(int massno) {
		this.massno = massno;
		changed();
	}

	public int getMassno() {
		return massno;
	}

	public void setAtomMap(int map) {
		atomMap = map;
	}

	int getAtomMap() {
		return atomMap;
	}

	public String getAliasstr() {
		return aliasstr;
	}

	public void setAliasstr(String s) {
		aliasstr = s;
	}

	public String getExtraLabel() {
		return extraLabel;
	}

	public void setExtraLabel(String s) {
		extraLabel = s;
	}

	public void putProperty(String key, Object value) {
		if (props == null) {
			props = new LinkedHashMap<String, Object>();
		}
		props.put(key, value);
	}

	public Object getProperty(String key) {
		return props == null ? null : props.get(key);
	}

	public boolean containsPropertyKey(String key) {
		return props != null && props.containsKey(key);
	}

	public void removeProperty(String key) {
		if (props != null) {
			props.remove(key);
		}
	}

	public int propertyCount() {
		return props == null ? 0 : props.size();
	}

	public void clearProperties() {
		props = null;
	}

	public int getStereoGroupType() {
		return stereoGroupType;
	}

	public void setStereoGroupType(int t) {
		stereoGroupType = t;
	}

	public void setStereoGroupNumber(int n) {
		stereoGroupNumber = n;
	}

	public int getRgroupAttachmentPointOrder() {
		return rgroupApOrder;
	}

	public void setRgroupAttachmentPointOrder(int order) {
		rgroupApOrder = order;
	}

	/** Adds a new attachment-point atom bonded to this one with the given bond type; returns it. */
	public MolAtom addRgroupAttachmentPoint(int order, int bondType) {
		MolAtom ap = new MolAtom(RGROUP_AP);
		ap.setRgroupAttachmentPointOrder(order);
		if (parent != null) {
			parent.add(ap);
			parent.add(new MolBond(this, ap, bondType));
		}
		return ap;
	}

	public Molecule getParent() {
		return parent;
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

	public MolAtom getLigand(int i) {
		return bonds.get(i).getOtherAtom(this);
	}

	public MolAtom[] getLigands() {
		MolAtom[] l = new MolAtom[bonds.size()];
		for (int i = 0; i < l.length; i++) {
			l[i] = getLigand(i);
		}
		return l;
	}

	public MolBond getBondTo(MolAtom other) {
		for (MolBond b : bonds) {
			if (b.getOtherAtom(this) == other) {
				return b;
			}
		}
		return null;
	}

	public boolean isBoundTo(MolAtom other) {
		return getBondTo(other) != null;
	}

	public boolean isTerminalAtom() {
		return bonds.size() == 1;
	}

	public boolean hasAromaticBond() {
		for (MolBond b : bonds) {
			if (b.getType() == MolBond.AROMATIC) {
				return true;
			}
		}
		return false;
	}

	/** Sum of bond orders; aromatic bonds count one each plus one for the atom's share of the pi system. */
	int bondOrderSum() {
		int sum = 0, arom = 0;
		for (MolBond b : bonds) {
			int t = b.getType();
			if (t == MolBond.AROMATIC) {
				arom++;
			} else if (t >= 1 && t <= 3) {
				sum += t;
			}
		}
		return sum + arom + (arom >= 2 || arom == 1 && bonds.size() > 1 ? 1 : 0);
	}

	public int getValence() {
		return bondOrderSum() + hcount;
	}

	public boolean hasValenceError() {
		return valenceError;
	}

	/** Recomputes the implicit H count from the allowed valences and sets the valence error flag. */
	public void valenceCheck() {
		int old = hcount;
		valenceError = false;
		if (atno < 1 || atno > PeriodicSystem.getElementCount()) {
			hcount = 0;
		} else {
			int used = bondOrderSum() + radicalValence(radical);
			if (valenceProp >= 0) {
				// the valence property is the atom's whole valence, its charge included
				hcount = Math.max(0, valenceProp - used);
				valenceError = valenceProp < used;
			} else {
				int[] vals = PeriodicSystem.valences(atno, charge);
				if (vals.length == 0) {
					hcount = 0;
				} else {
					int h = fit(vals, used);
					int arom = 0;
					for (MolBond b : bonds) {
						arom += b.getType() == MolBond.AROMATIC ? 1 : 0;
					}
					if (arom >= 2 && (atno != 6 || charge != 0)) {
						// the atom may also give a lone pair to the ring (pyrrole N, furan O): the lower valence wins, else the H it had
						int h2 = fit(vals, used - 1);
						if (h < 0 || (h2 >= 0 && (h2 + used - 1 < h + used || h2 == old))) {
							h = h2;
						}
					}
					valenceError = h < 0;
					h = Math.max(h, 0);
					hcount = h;
				}
			}
		}
		if (old != hcount && parent != null) {
			parent.incGrinvCCOnly();
		}
	}

	/** Sets the valence error flag for the implicit H count as it is (read from a file). */
	void checkOnly() {
		valenceError = false;
		if (atno >= 1 && atno <= PeriodicSystem.getElementCount()) {
			int used = bondOrderSum() + radicalValence(radical) + hcount;
			if (valenceProp >= 0) {
				valenceError = valenceProp < used;
			} else {
				int[] vals = PeriodicSystem.valences(atno, charge);
				valenceError = vals.length > 0 && fit(vals, used) < 0 && (!hasAromaticBond() || fit(vals, used - 1) < 0);
			}
		}
	}

	private static int fit(int[] vals, int used) {
		for (int v : vals) {
			if (v >= used) {
				return v - used;
			}
		}
		return -1;
	}

	/** Called after a change of the atom or its bonds: counts the change and rechecks the valence if enabled. */
	void changed() {
		if (parent != null) {
			parent.incGrinvCCOnly();
			if (parent.isValenceCheckEnabled()) {
				valenceCheck();
			}
		} else {
			valenceCheck();
		}
	}

	@Override
	public String toString() {
		String s = atno == ANY ? "*" : atno == RGROUP_AP ? "R" + rgroupApOrder : getSymbol();
		return parent != null ? s + (parent.indexOf(this) + 1) : s;
	}
}
