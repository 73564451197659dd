/*
 * Finds chemical names in plain text. The text is read line by line and split into whitespace
 * tokens, and each token is tried as a name through a time-limited import. A token that imports is
 * extended greedily with up to ten preceding words, newest first, until an extension fails.
 * Otherwise a trailing 's' is dropped as a plural fallback. Hits are collected in order and
 * printed. extractFirstStructure runs the same scan over a string and returns the first hit's
 * CXSMILES.
 */
package beldetia.marvin.io.formats.name.nameimport;

import beldetia.marvin.io.formats.name.nameexport.TimeLimitedTask;
import beldetia.naming.n2s.N2S;
import beldetia.naming.n2s.Options;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.StringTokenizer;

/**
 * Scans text documents for words that turn out to be convertible into structures.
 *
 */
public class Extractor {

	/**
	 * When set, a word ending in 's' that does not import is retried without the 's'.
	 */
	boolean pluralFallback = true;

	private String fileName;
	private BufferedReader reader;
	int lineCount = 0;
	private ArrayList hits = new ArrayList();
	/**
	 * Holds the previous tokens, most recent first, capped at ten.
	 */
	private LinkedList recentWords = new LinkedList();


	public static void main(String[] args) {
		try {
			new Extractor(args[0]).scanLines();
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	static String extractFirstStructure(String text) {
		Extractor extractor = new Extractor(new StringReader(text));
		try {
			extractor.scanLines();
		} catch (IOException ex) {
			throw new Error(ex);
		}
		if (extractor.hits.size() == 0) return null;
		// Returns the earliest hit in reading order, or null if nothing matched.
		return ((Hit)extractor.hits.get(0)).molecule.toFormat("cxsmiles:u");
	}

	Extractor(Reader r) {
		this.reader = new BufferedReader(r);
	}

	Extractor(String fileName) throws FileNotFoundException {
		this(new FileReader(fileName));
		this.fileName = fileName;
	}

	void scanLines() throws IOException {
		String line;
		while ((line = reader.readLine()) != null) {
			lineCount++;
			// Writes a progress line to stderr every 100 lines.
			if (lineCount % 100 == 0) {
				System.err.println(lineCount + " lines processed");
			}
			StringTokenizer tok = new StringTokenizer(line);
			while (tok.hasMoreElements()) {
				String token = tok.nextToken();
				Hit hit = findHit(token);
				if (hit != null) {
					hits.add(hit);
					System.out.println(hit);
				}
				// The word is added only after findHit, so a word is never prefixed with itself.
				recentWords.addFirst(token);
				if (recentWords.size() > 10) {
					recentWords.removeLast();
				}
 			}
		}
	}

	static class Hit {
		Hit(String name, Molecule molecule) {
			this.name = name;
			this.molecule = molecule;
		}

		public String toString() {
			return name + ": " + molecule.toFormat("cxsmiles:u");
		}

		String name;
		Molecule molecule;
	}


	Hit findHit(String word) {
		String lookFor = stripTrailingPunctuation(word);
		if (lookFor.length() == 0) return null;
		Molecule mol = importName(lookFor);
		if (mol != null) {
			// Example: with recentWords ["sodium", ...] and word "chloride", if "chloride"
			// imports, "sodium chloride" is tried next. If that also imports, it becomes the hit
			// and the following word is tried in front of it.
			for (int i = 0; i < recentWords.size(); i++) {
				String str = recentWords.get(i) + " " + lookFor;
				Molecule mol2 = importName(str);
				if (mol2 == null) break;
				lookFor = str;
				mol = mol2;
			}
			return new Hit(lookFor, mol);
		}
		// The hit keeps the plural spelling as its name but carries the singular's molecule.
		// Reaching here means mol is null.
		if (pluralFallback && lookFor.charAt(lookFor.length() - 1) == 's') {
			mol = importName(lookFor.substring(0, lookFor.length()-1));
		}
		if (mol != null) {
			return new Hit(lookFor, mol);
		}
		return null;
	}

	Molecule importName(final String name) {
		try {
			Molecule mol = (Molecule)(new TimeLimitedTask(5000, new TimeLimitedTask.Function(){
				public Object run() {
					try {
						return N2S.importName(name, new Options(null, false, false, 5, true, false), "");
					} catch (Exception ex) {
						return null;
					}
				}
			}) ).getResult();
			// An import that yields no atoms counts as no match.
			if (mol == null || mol.getAtomCount() <= 0) {
				return null;
			}
			return mol;
		} catch (InterruptedException e) {
			System.err.println("Timeout on: " + name);
			return null;
		}
	}

	// strips trailing punctuation and a wrapping pair of brackets or quotes
	static String stripTrailingPunctuation(String str) {
		// Removes any run of trailing , . ? ! : characters before the brackets are checked.
		while (str.length() > 0) {
			char lastChar = str.charAt(str.length() - 1);
			if (lastChar == ','
					|| lastChar == '.'
					|| lastChar == '?'
					|| lastChar == '!'
					|| lastChar == ':'
					) {
				str = str.substring(0, str.length() - 1);
			} else {
				break;
			}
		}
		// Unwraps one pair of brackets or quotes, and only when something remains inside. Example:
		// "(benzene)." becomes "(benzene)" and then "benzene", but "()" stays unchanged.
		if (str.length() > 2 && isWrappingPair(str.charAt(0), str.charAt(str.length() - 1))) {
			str = str.substring(1, str.length() - 1);
		}
		return str;
	}

	static boolean isWrappingPair(char start, char end) {
		if (start == '(' && end == ')') return true;
		// Quotes count as a pair only when the same quote character opens and closes.
		if (start == end && (start == '\'' || start == '\"')) return true;
		return false;
	}

}
