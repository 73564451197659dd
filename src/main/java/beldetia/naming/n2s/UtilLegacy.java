package beldetia.naming.n2s;

import beldetia.calculations.clean.Cleaner;
import beldetia.naming.n2s.lex.data.BracketToken;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.naming.n2s.lex.data.Token;
import beldetia.naming.n2s.parse.HeteroAtomStr;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class UtilLegacy {

	public static boolean isGreekLetter(int c)
	{
		// OMEGA is not treated as a Greek letter here.
		return (c == ALPHA || c == BETA || c == GAMMA);
	}

	public static int greekLetterToNumbering(int letter)
	{
		switch (letter) {
		case ALPHA: return 1;
		case BETA:  return 2;
		case GAMMA: return 3;
		// OMEGA and every other value map to -1.
		default:    return -1;
		}
	}

	/**
	 * Locant encoding: each letter shifts the number by LETTER, and each prime adds PRIME. The
	 * Greek values sit at the top of the int range, far above these encodings.
	 */
	public static final int PRIME    = 1000000;
	public static final int LETTER   = 100;
	public static final int ALPHA    = Integer.MAX_VALUE - 3;
	public static final int BETA     = Integer.MAX_VALUE - 2;
	public static final int GAMMA    = Integer.MAX_VALUE - 1;
	public static final int OMEGA    = Integer.MAX_VALUE;

	/**
	 * Examples: "2a" is 2*100+1 = 201, "3A" is 3*100+30 = 330, "2'" is 1000002. A lowercase letter
	 * before any digit gives -1, and input with no usable characters gives 1.
	 */
	public static int stringToLocant(String locantStr) {
		int numbering;
		int letterValue;
		char[] numberingStr;

		try {
			numbering = Integer.parseInt(locantStr);
			// Plain integers are returned unchanged, including 0 and negatives; only the fallback
			// below is clamped to at least 1.
			return numbering;
		}
		catch (NumberFormatException e) {
			if (locantStr.equals("alpha")) { return ALPHA; }
			if (locantStr.equals("beta"))  { return BETA; }
			if (locantStr.equals("gamma")) { return GAMMA; }
			numbering = 0; letterValue = 0;
		}

		numberingStr = locantStr.toCharArray();
		for (int i = 0; i < numberingStr.length; ++i) {
			if (Character.isDigit(numberingStr[i]))  {
				numbering = numbering * 10 + Character.getNumericValue(numberingStr[i]);
			}
			else if (Character.isLowerCase(numberingStr[i])) {
				if (numbering == 0) { return -1; }
				letterValue = numberingStr[i] - 'a' + 1;
				numbering = numbering * LETTER + letterValue;
			}
			else if (Character.isUpperCase(numberingStr[i])) {
				letterValue = numberingStr[i] - 'A' + 30;
				numbering = numbering * LETTER + letterValue;
			}
			else if (numberingStr[i] == '\'') { numbering += PRIME; }
			else if (numberingStr[i] == '"')  { numbering += 2 * PRIME; }
		}
		return Math.max(numbering, 1);
	}

	/**
	 * Drops the CXSMILES extension starting at " |" and anything from the first "{"; null gives
	 * "".
	 */
	public static String basicSmiles(String smilesIn) {
		String smiles = smilesIn;
		if (smiles != null) {
			int strStart;
			strStart = smiles.indexOf(" |");
			if (strStart != -1) {
				smiles = smiles.substring(0,strStart);
			}
			strStart = smiles.indexOf("{");
			if (strStart != -1) {
				smiles = smiles.substring(0,strStart);
			}
		}
		else {
			smiles = "";
		}
		return smiles;
	}

	public static boolean isChain(String smiles) {
		if (smiles.endsWith("Chain}")) {
			return true;
		}
		else {
			// Chain if nothing but C, = and # is left, for example "C=CC#C"; an empty SMILES also
			// counts as a chain.
			String rest = basicSmiles(smiles).replaceAll("[C=#]","");
			return (rest.length() == 0);
		}
	}

    public static boolean isNumbering(Token token) {
        if (token instanceof LocantList) {
            return true;
        }
        if (! (token instanceof BracketToken)) {
            return false;
        }
        BracketToken brack = (BracketToken) token;
        if (brack.getInsideLength() != 1) {
            return false;
        }
        return brack.getInside().get(0) instanceof LocantList;
    }

    public static boolean isIonNumbering(Token token) {
        if (!isNumbering(token)) {
            return false;
        }
        Token inner = token instanceof LocantList ? token : ((BracketToken) token).getInside().get(0);
        return inner.getType() == LocantList.ION_NUMBERING;
    }

	/**
	* matchCount(): Returns the number of occurrences of the second string in the first,
	* searched from index 1 on.
	* @param indexString String in which we seek occurrences.
	* @param testString String to be sought.
	* @return The number of occurrences of testString in indexString.
	*/
	public static int matchCount (String indexString, String testString){
		int count=-1;
		int oldIndex=-1;
		int newIndex=0;
		// The newIndex != oldIndex test ends the loop for an empty testString, where indexOf keeps
		// returning the string length. An occurrence at index 0 is never counted:
		// matchCount("a-b-c", "-") is 2.
		while (newIndex > -1 && newIndex != oldIndex ) {
			count++;
			oldIndex = newIndex;
			newIndex = indexString.indexOf(testString, newIndex + 1);
		}
		return count;
	}

	/**
	 * atomCount(): Returns number of atoms in a SMILES.
	 * @param smileString String received.
	 * @return The number of atoms in String.
	 */

	public static int atomCount (String smileString) {
		// "Cl" and "Hg" count as one atom, "CCO" as three. H counts only when followed by a
		// lowercase letter, h never, and a lowercase letter after an uppercase one is read as part
		// of that element.
		if (smileString.equals("[HWE]")) {return 0;}
		// A "{" at index 0 is not cut off.
		if (smileString.indexOf("{")>0) { smileString = smileString.substring(0,smileString.indexOf("{")); }
		int count = 0;
		char[] charString = smileString.toCharArray();
		for (int i=0;i<charString.length;i++) {
			if (Character.isLetter(charString[i])
					&& (charString[i] != 'H'
							|| (i < charString.length - 1 && Character.isLowerCase(charString[i+1])))
					&& charString[i] != 'h'
					&& (Character.isUpperCase(charString[i]) || charString[i] == 'c'
					|| (i > 0 && !Character.isUpperCase(charString[i-1])) || i == 0)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * @return whether the requested atom exists and has the expected atomic number.
	 */
	public static boolean isAtom(MolAtom atom, int atno) {
		if (atom == null) {
			return false;
		}
		return atom.getAtno() == atno;
	}

	/**
	 * @return whether the requested atom exists and is an oxygen
	 */
	public static boolean isOxygen(MolAtom atom) {
		return isAtom(atom, 8);
	}

	public static boolean isOxygenOrAnalog(MolAtom atom) {
		return isAtom(atom, 8)
			|| isAtom(atom, 16)
			|| isAtom(atom, 34)
			|| isAtom(atom, 52);
	}

	/**
	 * @return whether the requested atom exists and is a nitrogen
	 */
	public static boolean isNitrogen(MolAtom atom) {
		return isAtom(atom, 7);
	}

	public static boolean isRGroup(MolAtom atom) {
		return isAtom(atom, 134);
	}

	/**
	 * @return true, if the string represents a heteroatom
	 */

	public static boolean isHetero(Str str) {
		if (str instanceof HeteroAtomStr) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Adds a bond between two distinct, not yet bound atoms; flag 0x200 marks a stereo group.
	 */
	public static void addBond(Molecule mol, MolAtom a1, MolAtom a2, int flags) {
		if (a1.equals(a2) || a1.isBoundTo(a2)) {
			throw new NameImportException("Error during building the molecule.");
		}
		// Bit 0x200 only selects the stereo group and is removed from the bond type.
		boolean polar = (flags & 0x200) != 0;
		int type = flags & (~0x200);

		MolBond bond = new MolBond(a1, a2, type);
		mol.add(bond);
		if ((type & 0x30) != 0) {
			if (polar == true) {
				a1.setStereoGroupType(2);
				a1.setStereoGroupNumber(1);
			}
			if (mol.getDim() == 0) {
				Cleaner.clean(mol, 2, null);
				// The type is reapplied after the 2D clean, so the bond ends with exactly the
				// requested flags.
				bond.setFlags(type);
			}
		}
	}

	/**
	 * @param elementOrder The order of the element of which we seek the last letter.
	 * @return The index of the last letter of n-th element.
	 */
	public static int getLastIndexOfElement(String s, int elementOrder) {

		// Map-numbered atoms such as "[C:2]" are found directly. The scan skips whole branches and
		// stops before the next "[" or unmatched ")" at depth 0, otherwise at the last character:
		// "C[C:2](O)C" with 2 gives 9.
		int bIndex = s.indexOf(":" + Integer.toString(elementOrder) + "]");
		if (bIndex > -1) {
			int parenth = 0;
			int cutFirst;
			int i;
			cutFirst = s.substring(bIndex).indexOf(']');
			String rest = s.substring(bIndex + Integer.toString(elementOrder).length() + 2);
			for (i = 0;  i < rest.length() && ((parenth != 0) || ((rest.charAt(i) != '[') && (rest.charAt(i) != ')'))); ++i)
			{
				if (rest.charAt(i) == '(') parenth++;
				if (rest.charAt(i) == ')') parenth--;
			}
			return (bIndex + cutFirst + i);
		}

		char chars[] = s.toCharArray();
		int iAtom = 0;
		int iBrack = 0;
		int i;

		// Orders below 1 are treated as 1.
		elementOrder = elementOrder > 0 ? elementOrder : 1;

		if (elementOrder > chars.length) {
			return chars.length;
		}

		// A bracket atom counts once and letters inside it are ignored. For "CCO" with order 2 the
		// result is 1; for "C=CO" with order 2 it is 2.
		for (i = -1; iAtom <= elementOrder && i < chars.length-1; ) {
			i++;

			if (iBrack == 0) {
				if (Character.isLetter(chars[i]) && (Character.isUpperCase(chars[i])||(chars[i] == 'c') || (i > 0 && !Character.isUpperCase(chars[i-1])) || i == 0)) {
					iAtom++;
				}
				else if ( iAtom == elementOrder && chars[i] == '[') {
					break;
				}
			}

			if (chars[i] == '[') {
				if (iBrack == 0) {
					iAtom++;
				}
				iBrack++;
			}
			if (chars[i] == ']') {
				iBrack--;
			}
		}

		// A bond symbol just before the stopping point belongs to the next atom, so it is
		// excluded.
		if (i > 0 && ((chars[i-1] == '#') ||(chars[i-1] == '='))) {
			i--;
		}

		if (i == 0 || (i == chars.length - 1 && iAtom <= elementOrder)) {
			return i;
		}
		else {
			return i-1;
		}

	}

	/**
	 * @param elementOrder The order of the element of which we seek the first letter.
	 * @return The index of the first letter of n-th element.
	 */
	public static int getFirstIndexOfElement(String s, int elementOrder) {
		String parenth = "()";
		int bIndex = s.indexOf(":" + Integer.toString(elementOrder) + "]");
		if (bIndex > -1) {
			return s.substring(0, bIndex).lastIndexOf("[");
		}

		if (elementOrder <= 1) {
			return 0;
		}

		// The element starts right after the previous one ends, skipping branch parentheses: "CCO"
		// with order 3 gives 2.
		int i = (getLastIndexOfElement(s, (elementOrder - 1)) + 1);

		while (parenth.indexOf(s.charAt(i)) > -1) {
			i++;
		}

		return i;
	}

	/**
	 * <code>isName</code> checks whether the given <code>text</code> equals
	 * the given <code>name</code>, or the name with an 'e' ending.
	 *
	 * @param name The name to check
	 * @param text The string to compare with.
	 * @return <code>true</code> if the given <code>text</code> matches the
	 *         searched name.
	 */
	public static boolean isName(String name, String text) {
		if (text.equals(name)) {
			return true;
		}

		// For example "ethan" matches both "ethan" and "ethane".
		if (text.endsWith("e") && text.substring(0, text.length() - 1).equals(name)) {
		    return true;
		}

		return false;
	}


	public static String readURL(String url) throws IOException {
		return readURL(url, null);
	}

	public static String readURL(String url, String refererURL) throws IOException {

		try {
			URL u = new URL(url);
			URLConnection uc = u.openConnection();

			if (refererURL != null) {
				uc.setRequestProperty("REFERER", refererURL);
			}
			// Uses the platform default charset. Lines are rejoined with "\n", so the result
			// always ends with a newline unless empty.
			BufferedReader in = new BufferedReader(
						new InputStreamReader(
						uc.getInputStream()));
			String inputLine;
			StringBuilder sb = new StringBuilder();
			while ((inputLine = in.readLine()) != null) {
				sb.append(inputLine).append('\n');
			}
			return sb.toString();
		}
		catch (MalformedURLException e) {
			// Rethrown so callers handle a single IOException type, with the original as cause.
			throw new IOException(e);
		}
	}

	public static boolean isRingAtom(MolAtom atom) {

		try {
			for (int i = atom.getBondCount(); --i >= 0; ) {
				if (atom.getParent().isRingBond(atom.getParent().indexOf(atom.getBond(i)))) {
					return true;
				}
			}
		} catch (RuntimeException e) {
			return false;
		}

		return false;
	}
}
