/*
 * Helpers for ring SMILES construction and conversion. The appendBridge overloads splice a ring
 * closure and an optional branch of bridge atoms into a SMILES path, keeping a parallel atom
 * numbering in step, held either as a "n;" string or as an IntVector. dictFormatToSmiles rewrites
 * dictionary SMILES whose bracket atoms carry ":locant" into plain SMILES plus a |$...$| locant
 * list, using remFirstAtom to split atom tokens and convertAtomToSmiles to rewrite each one.
 */
package beldetia.naming.n2s.parse;

import beldetia.common.util.IntVector;
import beldetia.naming.n2s.UtilLegacy;
import beldetia.naming.n2s.lex.data.ComplexLocant;
import beldetia.naming.n2s.lex.data.LocantList;

/**
 * Util class for ring related matchings
 * 
 *
 */
class RingUtil {
		
	/**
	 * The string form of numbering holds each atom number followed by ';', e.g. "3;".
	 */
	public static void appendAtom(StringBuffer sb, StringBuffer numbering, String symbol, int atomNumber) {
		sb.append(symbol);
		numbering.append(Integer.toString(atomNumber) + ";");
	}
	
	protected static void appendAtom(StringBuffer sb, IntVector numbering, String symbol, int atomNumber) {		
		sb.append(symbol);
		numbering.add(atomNumber);
	}
	
	/**
	 * Adds a ring closure between atom1 and atom2, with bridgeAtoms bridge atoms placed in a
	 * branch after atom1. With 2 bridge atoms, ring closure 3, symbol "C" and first bridge atom
	 * 10, the branch is "(CC3)", numbered 10 and 11. Ring closures above 9 use the %nn form.
	 */
	public static void appendBridge(StringBuffer path, StringBuffer numbering, int atom1, int atom2, int bridgeAtoms, int ringClosure, String symbol, int firstBridgeAtom) {
		// Both positions are element indices, looked up before anything is inserted; insertString
		// turns them into character offsets.
		int index1 = getIndexInString(path.toString(), numbering.toString(), atom1);
		int index2 = getIndexInString(path.toString(), numbering.toString(), atom2);
		String ringClosureString = ringClosure > 9 ?
				"%" + ringClosure :
				"" + ringClosure;


		StringBuffer bridgePart = new StringBuffer();
		StringBuffer spareNumber = new StringBuffer();
		// With no bridge atoms the two atoms are joined by the ring closure label alone; otherwise
		// the branch holds the bridge atoms and ends with the closure.
		if(bridgeAtoms == 0)
			bridgePart = new StringBuffer(ringClosureString);
		else {
			bridgePart.append("(");
			for(int i=0; i<bridgeAtoms; i++) {
				// firstBridgeAtom is a local copy, so the caller must advance its own counter by
				// bridgeAtoms.
				appendAtom(bridgePart, spareNumber, symbol, firstBridgeAtom++);
			}
			bridgePart.append(ringClosureString).append(')');
		}
		// The closure label goes at atom2's position and the branch at atom1's; only the bridge
		// atom numbers enter the numbering.
		insertString(path, new StringBuffer(ringClosureString), index2);

		insertString(path, bridgePart, index1);
		insertString(numbering, spareNumber, index1);
	}
	protected static void appendBridge(StringBuffer path, IntVector numbering, int atom1, int atom2, int bridgeAtoms, int ringClosure, String symbol, int firstBridgeAtom) {
		int index1 = getIndexInString(path.toString(), numbering, atom1);
		int index2 = getIndexInString(path.toString(), numbering, atom2);
		String ringClosureString = ringClosure > 9 ?
				"%" + ringClosure :
				"" + ringClosure;


		StringBuffer bridgePart = new StringBuffer();
		IntVector spareNumber = new IntVector();
		if(bridgeAtoms == 0)
			bridgePart = new StringBuffer(ringClosureString);
		else {
			bridgePart.append("(");
			for(int i=0; i<bridgeAtoms; i++) {
				appendAtom(bridgePart, spareNumber, symbol, firstBridgeAtom++);
			}
			bridgePart.append(ringClosureString).append(')');
		}
		insertString(path, new StringBuffer(ringClosureString), index2);

		insertString(path, bridgePart, index1);
		// index1 is one past atom1's position in the vector, so the bridge numbers land right
		// after atom1's entry.
		insertAtomNumbering(numbering, spareNumber, index1);
	}

	public static void appendBridge(StringBuffer sb, StringBuffer numbering, int atom1, int atom2, int bridgeAtoms, int ringClosure, String[] symbols, int firstBridgeAtom, int assignCount) {
		int index1 = getIndexInString(sb.toString(), numbering.toString(), atom1);
		int index2 = getIndexInString(sb.toString(), numbering.toString(), atom2);
		String ringClosureString = ringClosure > 9 ?
				"%" + ringClosure :
				"" + ringClosure;


		StringBuffer bridgePart = new StringBuffer();
		StringBuffer spareNumber = new StringBuffer();
		if(bridgeAtoms == 0)
			bridgePart = new StringBuffer(ringClosureString);
		else {
			bridgePart.append("(");
			for(int i=0; i<bridgeAtoms; i++) {
				// Bridge atoms alternate between symbols[0] and symbols[1] from assignCount's
				// parity, e.g. assignCount 1 with three atoms gives symbols[1], symbols[0],
				// symbols[1]; the caller's counter is not advanced.
				appendAtom(bridgePart, spareNumber, symbols[assignCount++ % 2], firstBridgeAtom++);
			}
			bridgePart.append(ringClosureString).append(')');
		}
		insertString(sb, new StringBuffer(ringClosureString), index2);

		insertString(sb, bridgePart, index1);
		insertString(numbering, spareNumber, index1);
	}

	protected static void appendBridge(StringBuffer sb, IntVector numbering, int atom1, int atom2, int bridgeAtoms, int ringClosure, String[] symbols, int firstBridgeAtom, int assignCount) {
		int index1 = getIndexInString(sb.toString(), numbering, atom1);
		int index2 = getIndexInString(sb.toString(), numbering, atom2);
		String ringClosureString = ringClosure > 9 ?
				"%" + ringClosure :
				"" + ringClosure;


		StringBuffer bridgePart = new StringBuffer();
		IntVector spareNumber = new IntVector();
		if(bridgeAtoms == 0)
			bridgePart = new StringBuffer(ringClosureString);
		else {
			bridgePart.append("(");
			for(int i=0; i<bridgeAtoms; i++) {
				appendAtom(bridgePart, spareNumber, symbols[assignCount++ % 2], firstBridgeAtom++);
			}
			bridgePart.append(ringClosureString).append(')');
		}
		insertString(sb, new StringBuffer(ringClosureString), index2);

		insertString(sb, bridgePart, index1);
		insertAtomNumbering(numbering, spareNumber, index1);
	}

	private static int getIndexInString(String orgPath, String orgNumbers, int atom) {
		// Skips the first two characters of the numbering string, then returns the atom's position
		// plus one among the remaining entries, or -1 if it is absent; a non-numeric entry throws
		// NumberFormatException.
		String[] numbers = orgNumbers.substring(2).split(";");
		for(int i=0; i<numbers.length; i++)
			if(new Integer(numbers[i]).intValue() == atom)
				return i+1;
		return -1;
	}

	private static int getIndexInString(String orgPath, IntVector numbering, int atom) {
		// Returns one past the atom's position in the vector, or -1 if it is absent.
		for(int i=0; i<numbering.size(); i++)
			if(numbering.get(i) == atom)
				return i+1;
		return -1;
	}
	
	private static void insertAtomNumbering(IntVector numbering, IntVector other, int index) {
		for(int i=0; i<other.size(); i++)
			numbering.add(index + i, other.get(i));
	}
	
	private static void insertString(StringBuffer path, StringBuffer pathSpare, int index) {
		// A buffer containing ';' is a numbering string: the insert goes right after the index-th
		// ';'. If there are fewer, indexOf returns -1 and the insert lands at offset 0.
		if(path.indexOf(";") > -1)
			index = indexOf(path, ';', index) + 1;
		else {
			// For a SMILES path the offset comes from UtilLegacy.getLastIndexOfElement. It then
			// moves left over any '(' or ')' directly before it, so the insert lands in front of
			// those brackets.
			index = UtilLegacy.getLastIndexOfElement(path.toString(), index) + 1;
			while(index > 0) {
				if(path.charAt(index-1) == ')' || path.charAt(index-1) == '(')
					index--;
				else
					break;
			}
		}
		path.insert(index, pathSpare);
	}
	
	/**
	 * Returns the offset of the occurences-th match of c, or -1 when there are fewer matches.
	 */
	private static int indexOf(StringBuffer sb, char c, int occurences) {
		int found = 0;
		for(int i=0; i<sb.length(); i++) {
			if(sb.charAt(i) == c)
				found++;
			if(found == occurences)
				return i;
		}
		return -1;
	}
	
	/**
	 * Expects dictionary format SMILES
	 */
	public static String dictFormatToSmiles(String s) {
		int tailIndex = -1;
		// A string that already has a |$ block without any _R label is returned unchanged.
		if((tailIndex = s.indexOf("|$")) > -1 && s.indexOf("_R", tailIndex) < 0)
			return s;
		String head = "";
		// Everything from " |" on is cut off here and appended again after the converted atoms,
		// before the new locant block.
		if((tailIndex = s.indexOf(" |")) > -1) {
			head = s.substring(tailIndex);
			s = s.substring(0, tailIndex);
		}

		StringBuffer input = new StringBuffer(s);
		StringBuffer output = new StringBuffer();
		StringBuffer locants = new StringBuffer(" |$");
		
		StringBuffer a;
		// Each atom token adds its locant, or nothing when it has none, followed by ';', so the
		// block keeps one slot per atom.
		while((a = remFirstAtom(input)) != null) {
			StringBuffer conv = new StringBuffer();
			int locant = convertAtomToSmiles(a, conv);
			output.append(conv);
			if(locant > 0)
				locants.append(locant);
			locants.append(";");
		}
		output.append(head);
		// Drops the trailing ';'. The block is kept only when it holds more than " |$": one atom
		// without a locant leaves " |$" and is dropped, while two such atoms leave " |$;" and are
		// kept.
		locants.deleteCharAt(locants.length()-1);
		if(locants.length() > 3)
			output.append(locants).append("$|");
		return output.toString();
	}
	
	/**
	 * Returns the first atom string from dictionary SMILES
	 */
	private static StringBuffer remFirstAtom(StringBuffer input) {
		// Returns null once the input is used up, which ends the loop in dictFormatToSmiles.
		if(input.length() == 0)
			return null;
		StringBuffer a = new StringBuffer();
		boolean upper = false;
		// A token runs from the start to just before the next atom start, so bonds, digits and
		// parentheses stay with the preceding atom; for "C(=O)N" the first call returns "C(=" and
		// leaves "O)N".
		for(int i=0; i<input.length(); i++) {
			// A '[' ends the token if an atom letter was already seen; otherwise the token runs to
			// the first ']', including any prefix before the bracket.
			if(input.charAt(i) == '[') {
				if(upper) {
					a.append(input.substring(0, i));
					input.delete(0, i);
				} else {
					int indEnd = input.indexOf("]");
					a.append(input.substring(0, indEnd + 1));
					input.delete(0, indEnd + 1);
				}
				return a;
			}
			// An atom starts at an uppercase letter, or at a lowercase letter not following an
			// uppercase one, so "Cl" stays one atom while aromatic "c" starts a new one.
			if(Character.isUpperCase(input.charAt(i)) ||
				Character.isLowerCase(input.charAt(i)) &&
					(i == 0 || !Character.isUpperCase(input.charAt(i-1)))) {
				if(upper) {
					a.append(input.substring(0,i));
					input.delete(0, i);
					return a;
				} else
					upper = true;
			}
		}
		// The last token takes whatever is left.
		a.append(input);
		input.delete(0, input.length());
		return a;
	}

	/**
	 * Returns the value of atom locant
	 */
	private static int convertAtomToSmiles(StringBuffer atom, StringBuffer sb) {
		int locant = 0;
		final String[] els = {"B", "C", "N", "O", "P", "S", "F", "Cl", "Br", "I"};
		boolean found = false;
		char operator = ' ';
		// Atoms without ':' are copied unchanged and give locant 0.
		if(atom.indexOf(":") < 0) 
			sb.append(atom);
		else {
			int indStart = atom.indexOf("[");
			int indColon = atom.indexOf(":");
			int indEnd = atom.indexOf("]");
			String el = atom.substring(indStart+1, indColon);
			// A leading '=' or '#' inside the bracket is a bond; it is written before the atom,
			// outside any bracket.
			if(el.startsWith("=") || el.startsWith("#")) {
				operator = el.charAt(0);
				el = el.substring(1);
			}
			locant = UtilLegacy.stringToLocant(atom.substring(indColon+1, indEnd));

			// Elements in els, compared ignoring case, are written bare; any other content, e.g.
			// "NH" from "[NH:1]", keeps its brackets but loses the locant.
			for(int i=0; i<els.length; i++)
				if(el.equalsIgnoreCase(els[i])) {
					found = true;
				}
			if(operator != ' ')
				el = operator + el;
			if(found) {
				sb.append(atom.substring(0, indStart)).append(el).append(atom.substring(indEnd+1, atom.length()));
			} else {
				sb.append(atom.substring(0, indStart)).append("[").append(el).append("]").append(atom.substring(indEnd+1, atom.length()));
			}
		}
		return locant;
	}

	protected static int getMaxParent(LocantList ll) {
		// Every locant must be a ComplexLocant, else a ClassCastException is thrown; the result is
		// the largest parent number of either part, or 0 for an empty list.
		int parent = 0;
		for(int i=0; i<ll.size(); i++) {
			ComplexLocant cl = (ComplexLocant)ll.getLocant(i);
			parent = Math.max(cl.getFirstLocant().getParent(), parent);
			parent = Math.max(cl.getSecondLocant().getParent(), parent);
		}
		return parent;
	}

}
