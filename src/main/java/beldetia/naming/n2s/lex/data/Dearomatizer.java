package beldetia.naming.n2s.lex.data;

import beldetia.formats.MolExporter;
import beldetia.marvin.io.formats.name.nameexport.Chem;
import beldetia.naming.n2s.N2S;
import beldetia.naming.n2s.Util;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Removes partial aromaticity.
 */
public class Dearomatizer {
	
	
	/**
	 * Dearomatize 'mol', which could still contain bonds with type aromatic. 
	 * Return a dearomatized version of mol or null.
	 */
	static Molecule removePartialAromatization(Molecule mol) {
		if (dbg) System.out.println("Input to dearomatizer: " + display(mol));
		return new Dearomatizer(mol).go();
	}
	
	private Molecule m;
	int[][] cycles;
	private BitSet isRingBond; //cache
	int steps = 0;
	
	HashSet<MolBond> fullyAromaticBonds;
	HashSet<MolBond> partiallyAromaticBonds;
	
	Dearomatizer(Molecule m) {
		this.m = m;
	}
	
	/**
	 * Process a single 'mol'. Return a dearomatized form of 'mol', or null.
	 */
	private Molecule go() {
		// When the library's own dearomatization succeeds, the molecule is returned as is and none
		// of the rules below run.
		if (m.dearomatize()) return m;
		
		N2S.getState().structureMatches = true;
		cycles = m.getSSSRBonds();
		// Ring membership depends only on the SSSR bond indices, so this cache stays valid while
		// bond types are rewritten later.
		isRingBond = computeRingBonds(cycles);
		// This runs before classifyBonds, so bonds made single here are in neither set.
		removeImpossibleAtomaticBonds();

		classifyBonds();
		if (dbg) printDebugStats();
		return run();
	}
	
	/**
	 * A bond in any ring whose bonds are all aromatic counts as fully aromatic. Other aromatic
	 * bonds in rings with at least one aromatic bond count as partially aromatic. Aromatic bonds
	 * in no ring go in neither set. The sets are rebuilt from scratch on each call.
	 */
	private void classifyBonds() {
		fullyAromaticBonds = new HashSet<MolBond>(m.getBondCount());
		partiallyAromaticBonds = new HashSet<MolBond>(m.getBondCount());
		for (int[] cycle : cycles) {
			int aroBondCount = 0;
			for (int i = cycle.length; --i >= 0; ) {
				if (bond(cycle, i).getType() == MolBond.AROMATIC) aroBondCount++;
			}
			if (aroBondCount != 0) {
				HashSet<MolBond> target;
				if (aroBondCount == cycle.length) {
					target = fullyAromaticBonds;
				}
				else {
					target = partiallyAromaticBonds;
				}
				for (int i = cycle.length; --i >= 0; ) {
					MolBond bond = bond(cycle, i);
					if (bond.getType() == MolBond.AROMATIC) {
						target.add(bond);
					}
				}
			}
		}
		// A bond shared by a fully and a partially aromatic ring is kept only as fully aromatic.
		partiallyAromaticBonds.removeAll(fullyAromaticBonds);
	}
	
	private BitSet computeRingBonds(int[][] cycles) {
		BitSet isRingBond = new BitSet();
		for (int[] cycle : cycles) {
			for (int bidx : cycle) {
				isRingBond.set(bidx);
			}
		}
		return isRingBond;
	}
	
	private int getRingBondCount(MolAtom a) {
		int ret = 0;
		for (int i = a.getBondCount(); --i >= 0; ) {
			if (isRingBond.get(m.indexOf(a.getBond(i)))) ret++;
		}
		return ret;
	}
	
	private void printDebugStats() {
		System.out.println("Cycles: " + cycles.length);
		System.out.println("Aromatic bonds in fully aromatic cycles: " + fullyAromaticBonds.size());
		System.out.println("Aromatic bonds in partially aromatic cycles: " + partiallyAromaticBonds.size());
		System.out.println(m.toFormat("cxsmiles"));
	}

	/**
	 * Rules are applied until none changes anything, then library dearomatization is retried. If
	 * it still fails, one default hydrogen is used up and the whole run starts over. Null is
	 * returned only when partially aromatic bonds remain and no default hydrogen is left.
	 */
	private Molecule run() {
		while (doSomething()) {
			// steps is a field, so this limit counts iterations across all recursive run calls,
			// not per call.
			if (steps++ > 100) throw new RuntimeException("Dearomatizing forever");
		}
		if (m.dearomatize()) return m;
		// Each call disables one default hydrogen, so the recursion depth is bounded by their
		// number.
		if (useDefaultHydro()) return run();
		if (partiallyAromaticBonds.isEmpty()) return m;
		
		if (dbg) {
			System.out.println("Still partially aromatic:");
			printDebugStats();
		}
		return null;
	}
	
	/**
	 * Use the first default hydro found. Return true if one was used.
	 */
	private boolean useDefaultHydro() {
		for (MolAtom a : m.getAtomArray()) {
			if (Util.isDefaultHydro(a)) {
				if (dbg) System.out.println("Use default hydro on " + display(a));
				
				if (a.getAtno() == 6) {
					//make the aromatic bonds of the default hydro atom single
					removeAromaticBonds(a);
				}
				else {
					a.setImplicitHcount(a.getImplicitHcount() + 1);
				}
				Util.disableDefaultHydro(a);
				return true;
			}
		}
		return false;
	}

	private void removeAromaticBonds(MolAtom a) {
		for (int i = a.getBondCount(); --i >= 0; ) {
			MolBond b = a.getBond(i);
			if (b.getType() != MolBond.AROMATIC) continue;
			b.setType(MolBond.SINGLE);
			// A false result means the bond was not partially aromatic, so a ring it lay in may no
			// longer be fully aromatic. The sets are rebuilt from the current bond types, and this
			// bond, now single, drops out.
			if (!partiallyAromaticBonds.remove(b)) {
				//it was fully aromatic
				classifyBonds();
			}
		}
	}

	/**
	 * Return true if state was changed
	 */
	boolean doSomething() {
		// Bonds at saturated atoms are made single first, so that the chain search below sees
		// fewer candidates.
		if (partiallyAromaticBonds.isEmpty()) return false;
		boolean ret = false;
		ret |= removeValenceFull();
		
		if (handleOddAromatics()) return true;
		
		return ret;
	}

	private boolean removeImpossibleAtomaticBonds() {
		boolean ret = false;
		for (MolAtom a : m.getAtomArray()) {
			// This runs before the sets exist, so all aromatic bonds count as 1.5 and the test is
			// strict. Example: a carbon with three single bonds and one aromatic bond has 2+2+2+3
			// = 9 > 8, so that aromatic bond becomes single.
			if (getRingBondCount(a) <= 2 && isValenceFull(a, true)) {
				for (int i = a.getBondCount(); --i >= 0; ) {
					MolBond b = a.getBond(i);
					if (b.getType() == MolBond.AROMATIC) {
						if (dbg) System.out.println("Remove impossible aromatic bond: " + display(b));
						b.setType(MolBond.SINGLE);
						ret = true;
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Find an unbranched, non-cyclic chain of partially aromatic bonds with an
	 * odd number of bonds and assign alternating double and single bonds to it,
	 * starting and ending with a double bond.
	 */
	private boolean handleOddAromatics() {
		// The method returns after the first chain, because changePA removes bonds from the set
		// being iterated.
		for (MolBond seed : partiallyAromaticBonds) {
			ArrayList<MolBond> chain = partialAromNeighbours(seed);
			// Only odd chains are rewritten: 2k+1 bonds give k+1 double and k single bonds, with
			// double bonds at both ends, e.g. 3 bonds give 2-1-2. An odd size also keeps i+1 in
			// range while the loop steps by two.
			if (chain != null && (chain.size() % 2) == 1) {
				if (dbg) System.out.println("Found odd aromatic chain: " + display(chain) + " from " + display(seed));
				changePA(chain.get(0), 2);
				for (int i = 1; i < chain.size(); ) {
					changePA(chain.get(i++), 1);
					changePA(chain.get(i++), 2);
				}
				return true;
			}
		}
		return false;
	}

	private ArrayList<MolBond> partialAromNeighbours(MolBond seed) {
		ArrayList<MolBond> ret = new ArrayList<MolBond>();
		// This first walk goes outward beyond atom1. Reversing the result puts the far end first,
		// so the chain stays ordered end to end once the seed and the walk beyond atom2 are
		// appended.
		if (partialAromNeighbours(ret, seed, seed.getAtom1(), seed.getAtom2())) return null; //cycle or branch
		//only 1 direction known - continue with the other side
		Collections.reverse(ret);
		ret.add(seed);
		if (partialAromNeighbours(ret, seed, seed.getAtom2(), seed.getAtom1())) return null; //cycle or branch
		return ret;
	}

	/**
	 * Return true if the chain is a cycle or branched
	 */
	private boolean partialAromNeighbours(ArrayList<MolBond> chain, MolBond prev, MolAtom last, MolAtom from) {
		boolean branched = false;
		for (MolAtom n : last.getLigands()) {
			if (n == from) continue;
			MolBond nb = last.getBondTo(n);
			if (partiallyAromaticBonds.contains(nb)) {
				if (chain.contains(nb)) return true;
				if (branched) {
					//branching chain is not handled case
					return true;
				}
				branched = true;
				chain.add(nb);
				if (partialAromNeighbours(chain, nb, n, last)) return true;
			}
		}
		return false;
	}

	/**
	 * Set the bond order and remove the bond from the partially aromatic bonds.
	 */
	private void changePA(MolBond b, int newOrder) {
		b.setType(newOrder);
		boolean ok = partiallyAromaticBonds.remove(b);
		// Chains are built only from partiallyAromaticBonds, so each bond should still be in the
		// set here.
		assert ok;
	}

	private boolean hasAromaticNeighbour(MolBond b) {
		return hasAromaticNeighbour(b, b.getAtom1()) || hasAromaticNeighbour(b, b.getAtom2());
	}

	private boolean hasAromaticNeighbour(MolBond b, MolAtom a) {
		for (int i = a.getBondCount(); --i >= 0; ) {
			MolBond nb = a.getBond(i);
			if (nb != b && nb.getType() == MolBond.AROMATIC) return true;
		}
		return false;
	}
	
	/**
	 * Make partially aromatic bonds single where an atom of the bond has full valence.
	 */
	private boolean removeValenceFull() {
		boolean ret = false;
		for (Iterator<MolBond> it = partiallyAromaticBonds.iterator(); it.hasNext(); ) {
			MolBond b = it.next();
			if (removeValenceFull(b)) {
				it.remove();
				ret = true;
			}
		}
		return ret;
	}
	
	private boolean removeValenceFull(MolBond b) {
		// Here partially aromatic bonds count as single and the test is >=, so an atom already at
		// its standard valence through them has that bond made single.
		if (!isValenceFull(b.getAtom1(), false) && !isValenceFull(b.getAtom2(), false)) return false;
		b.setType(MolBond.SINGLE);
		if (dbg) System.out.println("Full valence on " + b.getAtom1().getAliasstr() + "-" + b.getAtom2().getAliasstr());
		return true;
	}
	
	/**
	 * Valences are doubled on both sides so that aromatic bonds of order 1.5 stay integers.
	 */
	private boolean isValenceFull(MolAtom a, boolean allowUnmovable) {
		int fullValence = getMinimalDoubleValence(a, allowUnmovable);
		// A doubled value of 10 is five bond orders; nitrogen is then never reported as full.
		if (a.getAtno() == 7 && fullValence == 10) {
			// 5-valent nitrogen
			return false;
		}
		int standardValence = getDesiredValence(a);
		if (allowUnmovable) {
			return fullValence > 2 * standardValence;
		}
		else {
			return fullValence >= 2 * standardValence;
		}
	}


	/**
	 * Standard valence, one higher for positively charged nitrogen.
	 */
	private int getDesiredValence(MolAtom a) {
		int ret = Chem.standardValence(a.getAtno());
		// Positively charged nitrogen takes four bonds.
		if (a.getAtno() == 7 && a.getCharge() == 1) {
			return ret + 1;
		}
		return ret;
	}

	/**
	 * Return twice the sum of the bond orders of 'a', counting aromatic bonds
	 * as 1.5, or as 1 if partially aromatic and 'allowUnmovable' is false.
	 */
	private int getMinimalDoubleValence(MolAtom a, boolean allowUnmovable) {
		int ret = 0;
		for (int i = a.getBondCount(); --i >= 0; ) {
			MolBond b = a.getBond(i);
			switch (b.getType()) {
			case MolBond.SINGLE: ret += 2;break;
			case MolBond.DOUBLE: ret += 4;break;
			case MolBond.TRIPLE: ret += 6;break;
			case MolBond.AROMATIC:
				if (allowUnmovable || fullyAromaticBonds.contains(b)) {
					ret += 3;
				}
				else {
					ret += 2; //partial aromatic
				}
				break;
			default: throw new RuntimeException("Unhandled bond type: " + b.getType());
			}
		}
		return ret;
	}

	/**
	 * Resolve partially aromatic bonds in partially aromatic rings.
	 * 
	 * These cases are recognized:
	 * <ul>
	 * <li> 1 partial aromat bond                        -> double bond
	 * <li> 3 aromatic bonds in pentagon, 1 of them partial -> partial one single
	 * <li> 3 partial aromat bonds, 3 aromatic neighbours -> 2-1-2 bonds
	 * </ul>
	 */
	private boolean removeBonds() {
		boolean ret = false;
		for (int[] cycle : cycles) {
			int aroBondCount = 0;
			int partiallyAroBondCount = 0;
			for (int i = cycle.length; --i >= 0; ) {
				MolBond b = m.getBond(cycle[i]);
				if (b.getType() == MolBond.AROMATIC) {
					aroBondCount++;
					if (!fullyAromaticBonds.contains(b)) {
						partiallyAroBondCount++;
					}
				}
			}
			if (aroBondCount == 0) continue;
			if (aroBondCount == cycle.length) continue;
			if (partiallyAroBondCount == 1) {
				for (int i = cycle.length; --i >= 0; ) {
					MolBond b = bond(cycle, i);
					if (b.getType() == MolBond.AROMATIC && partiallyAromaticBonds.contains(b)) {
						b.setType(MolBond.DOUBLE);
						partiallyAromaticBonds.remove(b);
						ret = true;
						if (dbg) System.out.println("1/1 on " + display(b));
					}
				}
			}
			if (aroBondCount == 3 && partiallyAroBondCount == 1 && cycle.length == 5) {
				for (int i = cycle.length; --i >= 0; ) {
					MolBond b = bond(cycle, i);
					if (b.getType() == MolBond.AROMATIC && !fullyAromaticBonds.contains(b)) {
						b.setType(MolBond.SINGLE);
						partiallyAromaticBonds.remove(b);
						ret = true;
						if (dbg) System.out.println("1/3");
					}
				}
			}
			if (partiallyAroBondCount == 3) {
				for (int i = cycle.length; --i >= 0; ) {
					MolBond b = bond(cycle, i);
					if (b.getType() != MolBond.AROMATIC) continue;
					//find neighbour bond
					MolBond b1 = neighbour(b, b.getAtom1(), cycle);
					if (b1.getType() != MolBond.AROMATIC) continue;
					//find neighbour on the other side
					MolBond b2 = neighbour(b, b.getAtom2(), cycle);
					if (b2.getType() != MolBond.AROMATIC) continue;
					b1.setType(MolBond.DOUBLE);
					b.setType(MolBond.SINGLE);
					b2.setType(MolBond.DOUBLE);
					partiallyAromaticBonds.remove(b1);
					partiallyAromaticBonds.remove(b);
					partiallyAromaticBonds.remove(b2);
					ret = true;
					if (dbg) System.out.println("3/3 on " + display(b1) + " " + display(b) + " " + display(b2));
				}
			}
		}
		return ret;
	}

	/**
	 * Find the bond of 'cycle' other than 'b' that is joined at atom 'a', or null.
	 */
	private MolBond neighbour(MolBond b, MolAtom a, int[] cycle) {
		for (int i = a.getBondCount(); --i >= 0; ) {
			MolBond nb = a.getBond(i);
			if (nb != b && beldetia.marvin.io.formats.name.nameexport.Util.contains(cycle, m.indexOf(nb))) return nb;
		}
		return null;
	}

	/**
	 * Get the bond at position 'i' of 'cycle'.
	 */
	private MolBond bond(int[] cycle, int i) {
		return m.getBond(cycle[i]);
	}
	
	private String display(List<MolBond> chain) {
		if (chain.size() == 0) return "[]";
		if (chain.size() == 1) return display(chain.get(0));
		StringBuilder sb = new StringBuilder();
		// The far end is the atom of the first bond that is not shared with the second bond.
		MolAtom a = Util.commonAtom(chain.get(0), chain.get(1));
		a = chain.get(0).getOtherAtom(a);
		//a is the far end, to be displayed first
		sb.append(display(a));
		for (MolBond b : chain) {
			MolAtom nxt = b.getOtherAtom(a);
			sb.append('-').append(display(nxt));
			a = nxt;
		}
		return sb.toString();
	}

	private String display(MolBond b) {
		return display(b.getAtom1()) + "-" + display(b.getAtom2());
	}

	private String display(MolAtom a) {
		return a.getAliasstr();
	}

	private static String display(Molecule m) {
		try {
			return MolExporter.exportToFormat(m, "cxsmiles");
		} catch (IOException e) {
			return "Exception: " + e;
		}
	}


	public static boolean dbg = false;
}
