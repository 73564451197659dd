package beldetia.marvin.io.formats.name.nameexport;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

/**
 * Small helpers shared by name import and export.
 */
public class Util {

	/**
	 * Same structure: the unique SMILES of both are equal.
	 */
	public static boolean equal(Molecule m1, Molecule m2) {
		return m1.toFormat("smiles:u").equals(m2.toFormat("smiles:u"));
	}

	/**
	 * @throws RuntimeException if the SMILES cannot be read
	 */
	public static Molecule moleculeFromSmiles(String smiles) {
		try {
			return MolImporter.importMol(smiles, "smiles");
		} catch (MolFormatException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The SMILES as the dictionaries hold it: unique CXSMILES with the atom labels.
	 */
	public static String getDictionarySmiles(Molecule mol) {
		return mol.toFormat("cxsmiles:u");
	}

	/** ASCII digits only. */
	public static boolean isDigit(char c) {
		return c >= '0' && c <= '9';
	}

	/**
	 * @return the digit of a superscript digit character, or -1
	 */
	public static int unicodeSuperscriptNumberValue(char c) {
		switch (c) {
			case '\u2070': return 0;
			case '\u00b9': return 1;
			case '\u00b2': return 2;
			case '\u00b3': return 3;
		}
		if (c >= '\u2074' && c <= '\u2079') {
			return c - '\u2070';
		}
		return -1;
	}

	/**
	 * The label of a locant value: values above 100 carry a letter, 401 is "4a".
	 */
	public static String locant(int value) {
		if (value > 100) {
			return Integer.toString(value / 100) + (char) ('a' + value % 100 - 1);
		}
		return Integer.toString(value);
	}

	public static boolean contains(int[] array, int value) {
		for (int v : array) {
			if (v == value) {
				return true;
			}
		}
		return false;
	}
}
