package beldetia.marvin.io.formats.name.nameimport.lex;

import beldetia.marvin.io.formats.name.nameimport.DictionaryTable;
import beldetia.marvin.io.formats.name.nameimport.MolNameFormatException;
import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Atom;
import beldetia.marvin.io.formats.name.nameimport.lex.data.EndingToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Hydro;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Separator;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SpecialGroup;
import beldetia.marvin.io.formats.name.nameimport.lex.data.StructureToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;

import java.util.ArrayList;
import java.util.Iterator;

/**
 *
 * Lexes molecule names of IUPAC
 *
 */
public class IUPACLexer {
	
	
	private ArrayList tokens = new ArrayList();
	
	private static final String resourceDir = "/beldetia/marvin/io/formats/name/nameimport/";
	/**
	 * Static, so it is built once and shared by all lexers.
	 */
	private static DictionaryTable dictionary= new DictionaryTable(
      new String[] {
        resourceDir + "fusedNames",
        resourceDir + "names"
      },
      new String[] {
        resourceDir + "fusedSmiles",
        resourceDir + "smilesformats"
      }
    );
	
	public IUPACLexer() {}
	
	/**
	 * 
	 * @return an Iterator of molecule name tokens
	 */
	public Iterator iterator() {
		return tokens.iterator();
	}
	
	
	/**
	 * Returns tokens of the given name in an arraylist.
	 * 
	 * @param molName the molecule name
	 * @return List of tokens
	 * @throws MolNameFormatException.LexerException
	 */
	public ArrayList parseName(String molName) throws MolNameFormatException.LexerException {
		// str and type are parallel lists: entries at the same index describe the same piece, so
		// every insert or remove must touch both.
		String text = molName.trim();
		ArrayList str = new ArrayList();
		ArrayList type = new ArrayList();
		ArrayList res = new ArrayList();
		splitOnHyphens(text, str, type);
		//if there is only locants between the brackets delete them, and the brakets too
		for (int i = 0; i < type.size(); i++) {
			if (LocantList.getLocantType((String)type.get(i)) == 0) {
				if (i > 0 && ((String)str.get(i - 1)).equals("[")
						&& i < str.size() - 1 && ((String)str.get(i + 1)).equals("]")) {
					// Removing i + 1 before i - 1 keeps index i - 1 valid.
					str.remove(i + 1);
					str.remove(i - 1);
					type.remove(i + 1);
					type.remove(i - 1);
				}
			} else if (LocantList.getLocantType((String)type.get(i)) == 2 
					&& i > 0 && ((String)str.get(i - 1)).equals("(") 
					&& i < str.size() - 1 && ((String)str.get(i + 1)).equals(")")) {
				str.remove(i + 1);
				str.remove(i - 1);
				type.remove(i + 1);
				type.remove(i - 1);
			}
		}
		for (int i = 0; i < str.size(); i++) {
			res.addAll(createTokens((String)str.get(i), (String)type.get(i)));
		}
		// Non-empty input that yields no tokens is an error; blank input returns an empty list.
		if (text.length() > 0 && res.isEmpty()) {
			throw new MolNameFormatException("Error during lexing " + text);
		}
		tokens = res;
		return res;
	}
	
	/**
	 * Splits the given string on hyphens. Hyphens following a locant
	 * that ends with a digit are not kept as separate tokens.
	 * 
	 * @param molName: name of molecule, may contain hyphens
	 * @param str: the list of tokens
	 * @param type: the list of token types
	 */
	private void splitOnHyphens(String molName, ArrayList str, ArrayList type) {
		// Wrapping each hyphen in '@' keeps hyphens as their own parts after the split, e.g.
		// "2-methyl" gives "2", "-", "methyl". An '@' in the name also splits.
		String[] parts = molName.replaceAll("\\-", "@-@").split("@");
		// True while the held locant ends in a digit. Hyphens after it are dropped, and a
		// following locant starting with 'N' is joined onto it with '-'.
		boolean digitCompleted = false;
		String s = "";
		for (int i = 0; i< parts.length; i++) {
			if (parts[i].equals("-")) {
				if (!digitCompleted) {
					str.add(parts[i]);
					type.add(parts[i]);
				}
			} else if (LocantList.getLocantType(parts[i]) < 0) {
				//if the part doesnt contain locant at all
				if (digitCompleted) {
					addHyphenSegment(s, str, type);
					s = "";
				}
				lexBracketedChunk(parts[i], str, type);
				digitCompleted = false;
			} else {
				String actPart = parts[i];
				if (digitCompleted) {
					if (actPart.startsWith("N")) {
						s = s + "-" + actPart;
					} else {
						s = actPart;
					}
				} else {
					addHyphenSegment(s, str, type);
					s = actPart;
				}
				// A locant ending in a digit is held in s rather than emitted; any other locant is
				// emitted at once.
				if (Character.isDigit(actPart.charAt(actPart.length() - 1))) {
					if (!digitCompleted) {
						s = actPart;
					}
					//we are in hyphen between digitcomplete
					digitCompleted = true;
				} else {
					//we are not in hyphen between digitcompleted 
					str.add(s);
					type.add(s);
					s = "";
					digitCompleted = false;
				}
			}
		}
	}
	
	/**
	 * Adds a hyphen segment and a hyphen into the token lists
	 * 
	 * @param s : the segment
	 * @param str : the token
	 * @param type : the token type
	 */
	private void addHyphenSegment(String s, ArrayList str, ArrayList type) {
		// An empty segment adds nothing, not even the hyphen.
		if (s.length() < 1) {
			return;
		}
		str.add(s);
		type.add(s);
		str.add("-");
		type.add("-");
	}
	
	/**
	 * Splits a string if it contains brackets
	 * 
	 * @param molName: string to be split
	 * @param str: the token
	 * @param type: the token type
	 * @throws MolNameFormatException.LexerException
	 */
	private void lexBracketedChunk(String molName, ArrayList str, ArrayList type)
	throws MolNameFormatException.LexerException {
		// Escaping must come before the bracket markers are inserted so that escaped groups are
		// not split off. Unescaping then restores them without markers. Any '#', '%', '<' or '>'
		// in the input also ends up as a bracket.
		molName = (escapeBracketGroups(molName)).replaceAll("\\(", "@(@").
		replaceAll("\\)", "@)@").replaceAll("\\[", "@[@").replaceAll("\\]", "@]@")
		.replaceAll("\\{", "@{@").replaceAll("\\}", "@}@");
		String[] parts = (unescapeBracketGroups(molName)).split("@");
		for (int i = 0; i < parts.length; i++) {
			ArrayList subStr = new ArrayList();
			ArrayList subType = new ArrayList();
			//if we cannot lex one part of the molecule name, lex nothing
			if (!lexWord(parts[i], subStr, subType)) {
				throw new MolNameFormatException.LexerException("Error during lexing: " + parts[i]);
			}
			for (int j = 0; j < subStr.size(); j++) {
				str.add(subStr.get(j));
				type.add(subType.get(j));
			}
		}
	}
	
	/**
	 * Escapes brackets so that they are not split off as separators.
	 * A '[' and ']' pair around a single lowercase letter, and brackets around
	 * a simple locant list, are replaced by '#' and '%' escape marks.
	 * A whole name of a prefix locant in '(' and ')' is enclosed in '<' and '>'.
	 * 
	 * @param molName: the name to be escaped
	 * @return the input in its escaped form
	 */
	private String escapeBracketGroups(String molName) {
		int start = 0;
		// The loop ends when indexOf returns -1. In the escape branches start is not advanced;
		// progress comes from the '[' being replaced, e.g. "[a]" becomes "#a%".
		while (start < molName.length() && start > -1) {
			start = molName.indexOf('[', start);
			final int end = (start < 0 ? -1 : Util.findPairOfSeparator(molName, start));
			// Requiring start < length - 1 keeps charAt(start + 1) in range.
			if (end > -1 && start + 2 == end && start < molName.length() - 1
					&& Character.isLowerCase(molName.charAt(start + 1))) {
				molName = molName.substring(0, start) + '#' + molName.charAt(start + 1) + '%' + molName.substring(start + 3);
			} else if (end > -1 && LocantList.getLocantType(molName.substring(start, end + 1)) == 0) {
				String chunk = molName.substring(start, end + 1);
				// Every bracket in a locant chunk, including nested ones, is escaped.
				chunk = (chunk.replace('(', '#')).replace('{', '#').replace('[', '#');
				chunk = ((chunk.replace(')', '%')).replace('}', '%')).replace(']', '%');
				molName = (molName.substring(0, start) + chunk) + molName.substring(end + 1);
			} else {
				if (start > -1) {
					start++;
				}
			}
		}
		// A whole name of a type-2 locant in parentheses is kept as one piece via '<' and '>'.
		if (molName.startsWith("(") && molName.endsWith(")")
				&& LocantList.getLocantType(molName.substring(1, molName.length() - 1)) == 2) {
			molName = "<" + molName.substring(1, molName.length() - 1) + ">";
		}
		return molName;
	}
	
	/**
	 * Reverts the escape marks: '<' and '>' to '(' and ')',
	 * '#' and '%' to '[' and ']'.
	 * 
	 * @param molName: the (escaped) name to be reverted
	 * @return the original name
	 */
	private String unescapeBracketGroups(String molName) {
		return molName.replace('<', '(').replace('>', ')').replace('#', '[').replace('%', ']');
	}
	
	/**
	 * Lexes a part of the molecule name that contains no brackets anymore.
	 * Creates and adds tokens to <CODE>type</CODE> and <CODE>str</CODE> parameters 
	 * according to the values of the dictionary.
	 * 
	 * @param molName: the partially handled string, it has to be lexed
	 * @param str: the list of tokens
	 * @param type: the list of token types
	 * @return true if the whole part was lexed without an error, false otherwise 
	 */
	private boolean lexWord(String molName, ArrayList str, ArrayList type) {
		// An empty part, as left between adjacent markers, is accepted with no tokens.
		if (molName.equals("")) {
			return true;
		}
		if (molName.length() == 1 && "-()[]{} ".indexOf(molName.charAt(0)) > -1) {
			str.add(molName);
			type.add(molName);
			return true;
		}
		int upper = molName.length();
		int lower = 0;
		int tokenType = 0;
		// Works from the right. lower rises from 0, so the longest suffix that is a dictionary
		// key, locant or atom wins. That suffix is prepended and the rest is lexed the same way,
		// e.g. for "abc" it tries "abc", "bc", then "c".
		while (lower < upper) {
			// This tests the whole word, so a word that is entirely a locant becomes a single
			// token.
			if (LocantList.getLocantType(molName) > -1) {
				str.add(molName);
				type.add(molName);
				lower = upper;
				continue;
			}
			while (lower < upper && !dictionary.containsKey(molName.substring(lower, upper).toLowerCase())
					&& LocantList.getLocantType(molName.substring(lower, upper)) < 0
					&& !Atom.isAtom(molName.substring(lower, upper))) {
				lower++;
			}
			// A trailing space that nothing matches is pushed as a token and cut off. A second
			// leading space fails the lexing.
			if (lower == upper && lower > 0 && molName.charAt(lower - 1) == ' ') {
				//if we are at the end of the word and the remained string contains
				//space we have to correct this error
				if (!type.isEmpty() && type.get(0).equals(" ")) {
					return false;
				}
				str.add(0, " ");
				type.add(0, " ");
				upper--;
				lower = 0;
				continue;
			}
			if (lower == upper) {
				//if afer all attempts we cannot get out from the case 
				//than we give up, but firstly try to handle space errors.
				if (molName.substring(0, upper).indexOf(" ") > -1) {
					//handle space error
					int delimIndex = molName.substring(0, upper).lastIndexOf(" ");
					ArrayList tempStr;
					ArrayList tempType;
					ArrayList tempStrPost;
					ArrayList tempTypePost;
					tempStr = new ArrayList();
					tempType = new ArrayList();
					tempStrPost = new ArrayList();
					tempTypePost = new ArrayList();
					if (lexWord(molName.substring(0, delimIndex), tempStr, tempType)
							&& lexWord(molName.substring(delimIndex + 1, upper), tempStrPost, tempTypePost)) {
						str.addAll(0, tempStrPost);
						str.add(0, " ");
						str.addAll(0, tempStr);
						type.addAll(0, tempTypePost);
						type.add(0, " ");
						type.addAll(0, tempType);
						resolveAbbreviations(type, str);
						return true;
					}
				}
				// tokenType is the kind of the last token found: 0 none, 1 locant or atom, 2
				// dictionary entry. Splitting the word in two is retried only after a dictionary
				// entry.
				if (tokenType < 2) {
					//lexing is unssuccessful, we give up
					type.clear();
					str.clear();
					return false;
				}
				//we still have one more chance to succeed for we try to trim 
				//now and then from the right
				if (!str.isEmpty()) {
					ArrayList tempStr;
					ArrayList tempType;
					ArrayList tempStrPost;
					ArrayList tempTypePost;
					tempStr = new ArrayList();
					tempType = new ArrayList();
					tempStrPost = new ArrayList();
					tempTypePost = new ArrayList();
					// The first split point whose halves both lex replaces all tokens found so
					// far.
					for (int trimIndex = lower + 1; trimIndex < molName.length(); trimIndex++) {
						tempStr.clear();
						tempType.clear();
						tempStrPost.clear();
						tempTypePost.clear();
						if (lexWord(molName.substring(0, trimIndex), tempStr, tempType)
								&& lexWord(molName.substring(trimIndex), tempStrPost, tempTypePost)) {
							str.clear();
							str.addAll(tempStr);
							str.addAll(tempStrPost);
							type.clear();
							type.addAll(tempType);
							type.addAll(tempTypePost);
							resolveAbbreviations(type, str);
							return true;
						}
					}
					type.clear();
					str.clear();
					return false;
				}
				// give up
				type.clear();
				str.clear();
				return false;
			}
			String key = molName.substring(lower, upper);
			// Atom symbols keep their case; dictionary keys are matched in lowercase.
			if (!Atom.isAtom(key) && dictionary.containsKey(key.toLowerCase())) {
				key = key.toLowerCase();
			}
			type.add(0, key);
			if (LocantList.getLocantType(key) > -1 || Atom.isAtom(key)) {
				str.add(0, key);
				tokenType = 1;
			} else {
				// type holds the matched key and str holds its dictionary value.
				str.add(0, dictionary.get(key));
				tokenType = 2;
			}
			upper = lower;
			lower = 0;
		}
		resolveAbbreviations(type, str);
		return true;
	}
	
	/**
	 * Replaces a carbon chain token that is followed by an ending token
	 * with the dictionary value of its type with 'a' appended.
	 * 
	 * @param type: the token types
	 * @param str: the token list
	 */
	private void resolveAbbreviations(ArrayList type, ArrayList str) {
		// Stopping at size - 1 guarantees a next token. Only str is replaced, so both lists keep
		// the same length.
		for (int i = 0; i < str.size() - 1; i++) {
			String strSt = (String)str.get(i);
			String nextStr = (String)str.get(i + 1);
			String key = ((String)type.get(i)) + "a";
			if (Util.isCharbonChain(strSt) && nextStr.endsWith(".")
					&& !isSentenceEnd(nextStr) && dictionary.containsKey(key)) {
				str.remove(i);
				str.add(i, dictionary.get(key));
			}
		}
	}
	
	/**
	 * This method can be used to test if the given token is 
	 * is inapplicable in molecule name
	 * 
	 * @param str: token string
	 * @return true if the given token string could not belong to any part of IUPAC molecule name, false otherwise
	 */
	private boolean isSentenceEnd(String str) {
		return str.equals(".") || str.equals("=.") || str.equals("#.")
		|| str.equals("|.") || str.equals("|=.") || str.equals("|#.");
	}
	
	/**
	 * creates token instances according to the given type of token
	 * 
	 * @param str: the token string
	 * @param type: the token type
	 * @return list of tokens based on the type and implemented with the string
	 */
	private ArrayList createTokens(String str, String type) {
		ArrayList result = new ArrayList();
		Token token = null;
		// The order of checks decides the kind: an ending with '.' wins over everything else, and
		// "N" is excluded from atoms so it can be read as a locant.
		if (str.endsWith(".")) {
			//we found an end token
			token = new EndingToken(type, str);
		} else if (str.endsWith("*")) {
			//we found a natural number
			//if the type ends with 'a' its value is 0 otherwise 1
			
			int numberType = 1;
			if (type.endsWith("a")) {
				numberType = 0;
			}
			token = new beldetia.marvin.io.formats.name.nameimport.lex.data.Number(type, str, numberType);
		} else if ((str.equalsIgnoreCase("H") || str.equalsIgnoreCase("-H")) && !type.equals("hydrogen")) {
			//we found a hydro prefix
			token = new Hydro(type, str);
		} else if (Atom.isAtom(type) && !type.equals("N")) {
			//we found an atom
			token = new Atom(type);
		} else if (LocantList.getLocantType(type) > -1) {
			//we found a locant
			token = new LocantList();
			// tryAddLocants may emit extra tokens, which are placed before the locant list. Those
			// tokens stay even when the list itself has no locants and is dropped.
			ArrayList feedUpList = new ArrayList();
			((LocantList)token).tryAddLocants(str, feedUpList);
			for (int j = 0; j < feedUpList.size(); j++) {
				result.add(feedUpList.get(j));
			}
			if (!((LocantList)token).hasLocant()) {
				token = null;
			}
		} else if (str.length() == 1 && "-(){}[] ".indexOf(str.charAt(0)) > -1) {
			//we found a separator
			token = new Separator(str);
		} else if (type.equalsIgnoreCase("spiro") || type.equalsIgnoreCase("cyclo")) {
			//we found a special group which is important in resolving structure
			token = new SpecialGroup(type);
		} else {
			//we found a structure
			token = new StructureToken(type, str);
			
		}
		// With no token the result can be empty, which parseName treats as a lexing error when
		// nothing at all results.
		if (token != null) {
			result.add(token);
		}		
		return result;
	}
	
	
	
}
