/*
 * Represents a salt or mixture of two structures in a stated ratio, parsed from a token list that
 * contains a ratio token. parseRatio splits the tokens around the ratio token and parses each part
 * with a new RevolutionParser. If the parts connect chemically and the second ratio is 1, the
 * second part is attached to the first as substituents. Otherwise both parts are wrapped in a
 * Compound, whose molecule fuses the stated number of copies of each part.
 */
package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.lex.data.Locant;
import beldetia.naming.n2s.lex.data.RatioToken;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.naming.n2s.lex.data.Token;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

public class Compound extends Str {
	Str s1, s2;
	int ratio1, ratio2;

	public static Str parseRatio(List<Token> tokens, boolean dataMining) {
		for (int i = 0; i < tokens.size(); i++) {
			if (!(tokens.get(i) instanceof RatioToken)) {
				continue;
			}
			RatioToken r = (RatioToken) tokens.get(i);
			int from1, to1, from2, to2;
			// A ratio token at the end means both parts come before it: trailing separators are
			// skipped backward, and the first part ends at a "/" or a separator found before them.
			if (i == tokens.size() - 1) {
				do {
					i--;
				} while (separator(tokens.get(i)));
				to2 = i + 1;
				to1 = findRatioSeparator(tokens, i - 1);
				from1 = 0;
				from2 = to1 + 1;
			} else {
				from1 = 0;
				to1 = i;
				from2 = i + 1;
				to2 = tokens.size();
			}
			// Leading spaces are trimmed from both parts, and trailing separators from the first
			// part.
			for (;tokens.get(from1).getName().equals(" ");from1++);
			for (;separator(tokens.get(to1 - 1));to1--);
			for (;tokens.get(from2).getName().equals(" ");from2++);
			Str s1 = new RevolutionParser().parse(new ArrayList<>(tokens.subList(from1, to1)), dataMining);
			Str s2 = new RevolutionParser().parse(new ArrayList<>(tokens.subList(from2, to2)), dataMining);
			// The connected case is a boron structure with an amine, or an acid with an alcohol.
			if (connected(s1, s2) && r.ratio2 == 1) {
				s2.spaceSeparated = true;
				// With r.ratio1 equal to 2, this adds s2 twice to s1 as a substituent with no
				// locant.
				for (int m = r.ratio1; --m >= 0; ) {
					s1.addSubstituent(null, s2.cloneMe());
				}
				return s1;
			} else {
				// The Compound receives the token's second ratio as the count for s1 and its first
				// ratio as the count for s2.
				return new Compound(s1, s2, r.ratio2, r.ratio1);
			}
		}
		return null;
	}
	
	private static boolean separator(Token t) {
		if (t.is(" ") || t.is("salt")) {
			return true;
		}
		return false;
	}
	
	private static boolean connected(Str s1, Str s2) {
		if(s1.is("bor")&&s2.isAmine()) {
			return true;
		}
		if(!s1.isAcid()) {
			return false;
		}
		if(!s2.isAlcohol()) {
			return false;
		}
		return true;
	}

	
	/**
	 * Scans backward from begin for a "/" token; if none is found above index 0, it walks back
	 * from begin to the nearest space or "salt" token instead.
	 */
	private static int findRatioSeparator(List<Token> tokens, int begin) {
		int start = begin;
		while (start > 0) {
			start--;
			if (tokens.get(start).is("/")) {
				break;
			}
		}
		if (start > 0) {
			return start;
		}
		while (!separator(tokens.get(begin))) {
			begin--;
		}
		return begin;
	}

	Compound(Str s1, Str s2, int ratio1, int ratio2) {
		name = "compound";
		this.s1 = s1;
		this.s2 = s2;
		this.ratio1 = ratio1;
		this.ratio2 = ratio2;
	}

	@Override
	public Molecule createParentMolecule() {
		Molecule result = Util.newMolecule();
		Molecule m1 = s1.getCompleteStructure();
		Molecule m2 = s2.getCompleteStructure();
		// A ratio of -1 counts as one copy, so ratios -1 and 3 fuse one copy of m1 followed by
		// three of m2.
		int r = ratio1 == -1 ? 1 : ratio1;
		for (int i = 0; i < r; i++) {
			result.fuse(m1.cloneMolecule());
		}
		r = ratio2 == -1 ? 1 : ratio2;
		for (int i = 0; i < r; i++) {
			result.fuse(m2.cloneMolecule());
		}
		return result;
	}

	@Override
	public boolean hasLocant(Locant loc, boolean defGiven) {
		return false;
	}
	
	@Override
	public Str clone() {
		return this;
	}

}
