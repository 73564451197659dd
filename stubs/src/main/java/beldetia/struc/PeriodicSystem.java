// Stand-in for the maker's toolkit class, written for this project: element data, taken from CDK's Elements.
package beldetia.struc;

import org.openscience.cdk.config.Elements;

public class PeriodicSystem {
	private static final int COUNT = 118;

	/** Allowed valences of the neutral elements, lowest first; empty = no implicit H and no valence check. */
	private static final int[][] VALENCES = new int[COUNT + 1][];
	static {
		int[] none = {};
		for (int i = 0; i <= COUNT; i++) {
			VALENCES[i] = none;
		}
		set(new int[] {1}, 1, 3, 11, 19, 37, 55, 87, 9, 85);
		set(new int[] {2}, 4, 12, 20, 38, 56, 88, 8);
		set(new int[] {3}, 5, 13, 31, 49, 7);
		set(new int[] {1, 3}, 81);
		set(new int[] {4}, 6, 14, 32);
		set(new int[] {2, 4}, 50, 82);
		set(new int[] {3, 5}, 15, 33, 51, 83);
		set(new int[] {2, 4, 6}, 16, 34, 52, 84);
		set(new int[] {1, 3, 5, 7}, 17, 35, 53);
		set(new int[] {0}, 2, 10, 18);
		set(new int[] {0, 2, 4, 6, 8}, 36, 54, 86);
	}

	private static void set(int[] v, int... atnos) {
		for (int a : atnos) {
			VALENCES[a] = v;
		}
	}

	/** Valence of a charged atom from its neutral valence: group 13 loses one per positive charge (B- 4), groups 15-18 follow the charge (N+ 4, O- 1), the others lose one per charge (C+ and C- 3). */
	static int chargedValence(int atno, int v, int charge) {
		if (charge == 0) {
			return v;
		}
		int col = getColumn(atno);
		return col == 13 ? v - charge : col >= 15 ? v + charge : v - Math.abs(charge);
	}

	static int[] valences(int atno, int charge) {
		int[] v = atno >= 0 && atno <= COUNT ? VALENCES[atno] : new int[0];
		if (charge == 0 || v.length == 0) {
			return v;
		}
		int n = 0;
		int[] r = new int[v.length];
		for (int x : v) {
			int c = chargedValence(atno, x, charge);
			if (c >= 0) {
				r[n++] = c;
			}
		}
		return java.util.Arrays.copyOf(r, n);
	}

	public static int getElementCount() {
		return COUNT;
	}

	public static String getSymbol(int atno) {
		if (atno == MolAtom.ANY) {
			return "*";
		}
		if (atno == MolAtom.RGROUP_AP) {
			return "R";
		}
		Elements e = Elements.ofNumber(atno);
		return e == Elements.Unknown ? null : e.symbol();
	}

	public static String getName(int atno) {
		Elements e = Elements.ofNumber(atno);
		return e == Elements.Unknown ? null : e.name();
	}

	public static int getAtomicNumber(String symbol) {
		if (symbol == null) {
			return -1;
		}
		Elements e = Elements.ofString(symbol);
		return e == Elements.Unknown || !e.symbol().equals(symbol) ? -1 : e.number();
	}

	/** Atomic number of a symbol written in any case, 0 if none. */
	public static int findAtomicNumber(String symbol) {
		if (symbol == null || symbol.isEmpty()) {
			return 0;
		}
		String s = symbol.substring(0, 1).toUpperCase() + symbol.substring(1).toLowerCase();
		int n = getAtomicNumber(s);
		return n < 0 ? 0 : n;
	}

	public static int getColumn(int atno) {
		Elements e = Elements.ofNumber(atno);
		return e == Elements.Unknown ? 0 : e.group();
	}

	public static boolean isMetal(int atno) {
		return atno >= 1 && atno <= COUNT && Elements.isMetal(atno);
	}

	public static boolean isTransitionMetal(int atno) {
		return (atno >= 21 && atno <= 30) || (atno >= 39 && atno <= 48) || (atno >= 72 && atno <= 80)
				|| (atno >= 104 && atno <= 112);
	}

	public static boolean isLanthanideMetal(int atno) {
		return atno >= 57 && atno <= 71;
	}

	public static boolean isAlkalineEarthMetal(int atno) {
		return atno == 4 || atno == 12 || atno == 20 || atno == 38 || atno == 56 || atno == 88;
	}

	public static boolean isOtherMetal(int atno) {
		return atno == 13 || atno == 31 || atno == 49 || atno == 50 || atno == 81 || atno == 82 || atno == 83
				|| atno == 84;
	}
}
