package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;

/**
 * Element data used in naming: valences, element groups and numerical prefixes.
 */
public class Chem {

	/** Ring-size-6 groups of the Hantzsch-Widman stems, by the last heteroatom. */
	public enum HantzschWidmanGroup {
		/** O, S, Se, Te, Bi, Hg: "-ane" saturated, "-ine" unsaturated. */
		Group6A,
		/** N, Si, Ge, Sn, Pb: "-inane" saturated, "-ine" unsaturated. */
		Group6B,
		/** B, F, Cl, Br, I, P, As, Sb: "-inane" saturated, "-inine" unsaturated. */
		Group6C
	}

	/** Minimum, standard and maximum valence by atomic number; 0 for elements not listed. */
	private static final int[][] VALENCES = new int[119][3];

	static {
		// lanthanides and actinides
		for (int atno = 57; atno <= 71; atno++) {
			set(atno, 3, 3, 3);
		}
		for (int atno = 89; atno <= 103; atno++) {
			set(atno, 3, 3, 3);
		}
		set(1, 1, 1, 1);
		set(3, 1, 1, 1); set(4, 2, 2, 2); set(5, 3, 3, 3); set(6, 4, 4, 4);
		set(7, 3, 3, 5); set(8, 2, 2, 2); set(9, 1, 1, 1);
		set(11, 1, 1, 1); set(12, 2, 2, 2); set(13, 3, 3, 3); set(14, 4, 4, 4);
		set(15, 3, 3, 5); set(16, 2, 2, 6); set(17, 1, 1, 1);
		set(19, 1, 1, 1); set(20, 2, 2, 2); set(21, 3, 3, 3); set(22, 2, 4, 4);
		set(23, 2, 5, 5); set(24, 2, 3, 6); set(25, 2, 2, 7); set(26, 2, 3, 3);
		set(27, 2, 2, 3); set(28, 2, 2, 3); set(29, 1, 2, 2); set(30, 2, 2, 2);
		set(31, 3, 3, 3); set(32, 4, 4, 4); set(33, 3, 3, 5); set(34, 2, 2, 2);
		set(35, 1, 1, 1);
		set(37, 1, 1, 1); set(38, 2, 2, 2); set(39, 3, 3, 3); set(40, 4, 4, 4);
		set(41, 3, 5, 5); set(42, 2, 6, 6); set(43, 4, 7, 7); set(44, 2, 3, 8);
		set(45, 1, 3, 4); set(46, 2, 2, 4); set(47, 1, 1, 2); set(48, 2, 2, 2);
		set(49, 1, 3, 3); set(50, 2, 4, 4); set(51, 3, 3, 5); set(52, 2, 2, 2);
		set(53, 1, 1, 1);
		set(55, 1, 1, 1); set(56, 2, 2, 2); set(58, 3, 3, 4);
		set(72, 4, 4, 4); set(73, 5, 5, 5); set(74, 2, 6, 6); set(75, 4, 7, 7);
		set(76, 2, 4, 8); set(77, 1, 3, 4); set(78, 2, 2, 4); set(79, 1, 3, 3);
		set(80, 1, 2, 2); set(81, 1, 3, 3); set(82, 2, 4, 4); set(83, 3, 3, 5);
		set(84, 2, 2, 6); set(85, 1, 1, 1);
		set(87, 1, 1, 1); set(88, 2, 2, 2); set(90, 4, 4, 4); set(92, 3, 6, 6);
	}

	private static void set(int atno, int min, int std, int max) {
		VALENCES[atno] = new int[] {min, std, max};
	}

	private static int[] valences(int atno) {
		return atno > 0 && atno < VALENCES.length ? VALENCES[atno] : VALENCES[0];
	}

	public static int minValence(int atno) {
		return valences(atno)[0];
	}

	public static int standardValence(int atno) {
		return valences(atno)[1];
	}

	public static int maxValence(int atno) {
		return valences(atno)[2];
	}

	/**
	 * The valence counted with the charge, which an oxonium oxygen (3 bonds, +1) gives as 4.
	 */
	public static int getValence(MolAtom atom) {
		return atom.getValence() + atom.getCharge();
	}

	public static boolean isHalogen(MolAtom atom) {
		switch (atom.getAtno()) {
			case 9: case 17: case 35: case 53: case 85:
				return true;
			default:
				return false;
		}
	}

	public static boolean isChalcogen(int atno) {
		switch (atno) {
			case 8: case 16: case 34: case 52: case 84:
				return true;
			default:
				return false;
		}
	}

	/**
	 * @return the group of the element, or null if it has no Hantzsch-Widman stem
	 */
	public static HantzschWidmanGroup getHantzschWidmanGroup(int atno) {
		switch (atno) {
			case 8: case 16: case 34: case 52: case 83: case 80:
				return HantzschWidmanGroup.Group6A;
			case 7: case 14: case 32: case 50: case 82:
				return HantzschWidmanGroup.Group6B;
			case 5: case 9: case 17: case 35: case 53: case 15: case 33: case 51:
				return HantzschWidmanGroup.Group6C;
			default:
				return null;
		}
	}

	private static final String[] UNITS = {"", "hen", "do", "tri", "tetra", "penta", "hexa", "hepta", "octa", "nona"};
	private static final String[] TENS = {"", "deca", "cosa", "triaconta", "tetraconta", "pentaconta",
			"hexaconta", "heptaconta", "octaconta", "nonaconta"};

	/**
	 * The numerical prefix of n (1 to 99): "mono", "di", "tri", "tetra", ... "undeca", "dodeca",
	 * "icosa", "henicosa", "docosa", ... (IUPAC P-14.2.1).
	 */
	public static String greek(int n) {
		if (n < 1 || n > 99) {
			throw new IllegalArgumentException("No numerical prefix for " + n);
		}
		switch (n) {
			case 1: return "mono";
			case 2: return "di";
			case 11: return "undeca";
			case 20: return "icosa";
			case 21: return "henicosa";
		}
		return UNITS[n % 10] + TENS[n / 10];
	}

	/**
	 * Swaps the two chiralities (8 and 16); other values, such as 3 for an unspecified centre,
	 * are kept.
	 */
	public static int reverseChirality(int chirality) {
		int parity = chirality & 0x18;
		if (parity == 8 || parity == 16) {
			return chirality ^ 0x18;
		}
		return chirality;
	}
}
