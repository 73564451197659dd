package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Numbering of structures as their names give it.
 */
public class NamingCentral {

	/** Heteroatoms in their order of seniority for low locants (IUPAC FR-5.4): O, S, Se, Te, N, P, As, Sb, Bi, Si, Ge, Sn, Pb, B, Hg. */
	private static final int[] HETERO_ORDER = {8, 16, 34, 52, 7, 15, 33, 51, 83, 14, 32, 50, 82, 5, 80};

	/**
	 * Numbers an ortho- or peri-fused ring system (IUPAC FR-5.3, FR-5.4): around the periphery from
	 * a non-fusion atom that follows a fusion atom, fusion carbons taking the number before them
	 * with a letter, interior atoms following the last number with further letters. Of these
	 * numberings the one with the lowest locants for the heteroatoms together, then for the
	 * heteroatoms in order of seniority, then for the fusion carbons is taken. The drawing of the
	 * system is not oriented: the start is taken in the rings with fewest fusion atoms (the
	 * terminal rings), where the upper right ring of the oriented drawing lies.
	 *
	 * @param fused callers number the fused system (true)
	 * @return the locant of each atom by index, 401 for "4a" (0 for atoms outside the rings), or
	 *         null if the rings form no ortho- or peri-fused system
	 */
	public static int[] getNumbering(Molecule mol, boolean fused) {
		int[][] rings = mol.getSSSRBonds();
		int n = mol.getAtomCount();
		if (rings == null || rings.length == 0) {
			return null;
		}
		int[] bondRings = new int[mol.getBondCount()];
		for (int[] ring : rings) {
			for (int b : ring) {
				bondRings[b]++;
			}
		}
		int[] ringBonds = new int[n];
		List<List<Integer>> peripheral = new ArrayList<List<Integer>>();
		for (int i = 0; i < n; i++) {
			peripheral.add(new ArrayList<Integer>());
		}
		for (int b = 0; b < bondRings.length; b++) {
			if (bondRings[b] == 0) {
				continue;
			}
			MolBond bond = mol.getBond(b);
			int a1 = mol.indexOf(bond.getAtom1());
			int a2 = mol.indexOf(bond.getAtom2());
			ringBonds[a1]++;
			ringBonds[a2]++;
			if (bondRings[b] == 1) {
				peripheral.get(a1).add(a2);
				peripheral.get(a2).add(a1);
			}
		}
		// The periphery must be one cycle; atoms off it must be interior atoms of three rings.
		int start = -1;
		int onPeriphery = 0;
		for (int i = 0; i < n; i++) {
			int p = peripheral.get(i).size();
			if (p == 2) {
				start = i;
				onPeriphery++;
			} else if (p != 0 || ringBonds[i] != 0 && ringBonds[i] != 3) {
				return null;
			}
			if (ringBonds[i] > 3) {
				return null;
			}
		}
		int[] cycle = new int[onPeriphery];
		for (int k = 0, prev = -1, cur = start; k < onPeriphery; k++) {
			cycle[k] = cur;
			List<Integer> nbs = peripheral.get(cur);
			int next = nbs.get(0) != prev ? nbs.get(0) : nbs.get(1);
			prev = cur;
			cur = next;
			if (cur == start && k != onPeriphery - 1) {
				return null;
			}
		}
		boolean[] fusion = new boolean[n];
		boolean anyFusion = false;
		for (int i = 0; i < n; i++) {
			fusion[i] = ringBonds[i] == 3;
			anyFusion |= fusion[i];
		}
		// Fusion atoms of the ring of each non-fusion atom.
		int[] ringFusions = new int[n];
		int minFusions = Integer.MAX_VALUE;
		for (int[] ring : rings) {
			boolean[] in = new boolean[n];
			for (int b : ring) {
				in[mol.indexOf(mol.getBond(b).getAtom1())] = true;
				in[mol.indexOf(mol.getBond(b).getAtom2())] = true;
			}
			int count = 0;
			for (int i = 0; i < n; i++) {
				count += in[i] && fusion[i] ? 1 : 0;
			}
			for (int i = 0; i < n; i++) {
				if (in[i] && !fusion[i]) {
					ringFusions[i] = count;
					minFusions = Math.min(minFusions, count);
				}
			}
		}
		int[] best = null;
		int[] bestKey = null;
		for (int dir = 1; dir >= -1; dir -= 2) {
			for (int k = 0; k < onPeriphery; k++) {
				int first = cycle[k];
				int before = cycle[(k - dir + onPeriphery) % onPeriphery];
				if (fusion[first] || anyFusion && !fusion[before] || ringFusions[first] != minFusions) {
					continue;
				}
				int[] order = new int[n];
				int[] seq = new int[onPeriphery];
				for (int m = 0; m < onPeriphery; m++) {
					seq[m] = cycle[(k + dir * m + onPeriphery * onPeriphery) % onPeriphery];
				}
				number(mol, seq, interior(mol, seq[onPeriphery - 1], bondRings, ringBonds, peripheral), fusion, order);
				int[] key = preference(mol, order, fusion);
				if (bestKey == null || Arrays.compare(key, bestKey) < 0) {
					best = order;
					bestKey = key;
				}
			}
		}
		if (best == null) {
			return null;
		}
		for (int i = 0; i < n; i++) {
			if (best[i] % 100 == 0) {
				best[i] /= 100;
			}
		}
		return best;
	}

	/**
	 * The interior atoms in the order they are reached from the last peripheral atom.
	 */
	private static List<Integer> interior(Molecule mol, int last, int[] bondRings, int[] ringBonds, List<List<Integer>> peripheral) {
		List<Integer> result = new ArrayList<Integer>();
		boolean[] seen = new boolean[mol.getAtomCount()];
		ArrayDeque<Integer> queue = new ArrayDeque<Integer>();
		queue.add(last);
		seen[last] = true;
		while (!queue.isEmpty()) {
			int a = queue.poll();
			for (int b = 0; b < bondRings.length; b++) {
				MolBond bond = mol.getBond(b);
				int a1 = mol.indexOf(bond.getAtom1());
				int a2 = mol.indexOf(bond.getAtom2());
				int other = a1 == a ? a2 : a2 == a ? a1 : -1;
				if (bondRings[b] == 0 || other == -1 || seen[other]) {
					continue;
				}
				seen[other] = true;
				queue.add(other);
				if (ringBonds[other] != 0 && peripheral.get(other).isEmpty()) {
					result.add(other);
				}
			}
		}
		return result;
	}

	/**
	 * Fills order with 100 * number + letter: other atoms take the next number, fusion carbons
	 * the last number with the next letter.
	 */
	private static void number(Molecule mol, int[] periphery, List<Integer> interior, boolean[] fusion, int[] order) {
		int number = 0;
		int letter = 0;
		List<Integer> all = new ArrayList<Integer>();
		for (int a : periphery) {
			all.add(a);
		}
		all.addAll(interior);
		for (int a : all) {
			if (fusion[a] && mol.getAtom(a).getAtno() == 6) {
				letter++;
			} else {
				number++;
				letter = 0;
			}
			order[a] = 100 * number + letter;
		}
	}

	/**
	 * Locants to compare, lowest first: heteroatoms together, heteroatoms by seniority, fusion
	 * carbons.
	 */
	private static int[] preference(Molecule mol, int[] order, boolean[] fusion) {
		List<Integer> hetero = new ArrayList<Integer>();
		List<Integer> bySeniority = new ArrayList<Integer>();
		List<Integer> fusionCarbons = new ArrayList<Integer>();
		for (int i = 0; i < order.length; i++) {
			int atno = mol.getAtom(i).getAtno();
			if (order[i] == 0) {
				continue;
			}
			if (atno != 6) {
				hetero.add(order[i]);
			} else if (fusion[i]) {
				fusionCarbons.add(order[i]);
			}
		}
		for (int e = 0; e <= HETERO_ORDER.length; e++) {
			List<Integer> ofElement = new ArrayList<Integer>();
			for (int i = 0; i < order.length; i++) {
				int atno = mol.getAtom(i).getAtno();
				int rank = 0;
				while (rank < HETERO_ORDER.length && HETERO_ORDER[rank] != atno) {
					rank++;
				}
				if (order[i] != 0 && atno != 6 && rank == e) {
					ofElement.add(order[i]);
				}
			}
			ofElement.sort(null);
			bySeniority.addAll(ofElement);
		}
		hetero.sort(null);
		fusionCarbons.sort(null);
		List<Integer> all = new ArrayList<Integer>(hetero);
		all.addAll(bySeniority);
		all.addAll(fusionCarbons);
		int[] key = new int[all.size()];
		for (int i = 0; i < key.length; i++) {
			key[i] = all.get(i);
		}
		return key;
	}
}
