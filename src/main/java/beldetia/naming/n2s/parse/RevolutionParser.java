package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.NameImportException;
import beldetia.naming.n2s.UtilLegacy;
import beldetia.naming.n2s.lex.CASRewriter;
import beldetia.naming.n2s.lex.NameLexer;
import beldetia.naming.n2s.lex.data.BracketToken;
import beldetia.naming.n2s.lex.data.BridgeStr;
import beldetia.naming.n2s.lex.data.Diacetate;
import beldetia.naming.n2s.lex.data.EndingToken;
import beldetia.naming.n2s.lex.data.EtherStr;
import beldetia.naming.n2s.lex.data.FusionDescriptor;
import beldetia.naming.n2s.lex.data.Hydro;
import beldetia.naming.n2s.lex.data.LambdaValence;
import beldetia.naming.n2s.lex.data.Locant;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.Number;
import beldetia.naming.n2s.lex.data.OximeStr;
import beldetia.naming.n2s.lex.data.Separator;
import beldetia.naming.n2s.lex.data.SimpleLocant;
import beldetia.naming.n2s.lex.data.SingleFusion;
import beldetia.naming.n2s.lex.data.SpecialGroup;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.naming.n2s.lex.data.StructureToken;
import beldetia.naming.n2s.lex.data.Token;
import beldetia.struc.MolAtom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Turns the token list of the name lexer into the tree of Str objects. Words are split at spaces and
 * combined right to left; inside a word the rightmost structure is the root, endings follow it and
 * prefix groups precede it. The chemistry is done later by Str.getCompleteStructureClear().
 */
public class RevolutionParser {

	public static boolean debug = false;

	/**
	 * Thrown by tokens that have to be parsed before they give a structure (brackets, endings).
	 */
	public static class NeedsParsing extends RuntimeException {
		public static final NeedsParsing instance = new NeedsParsing();

		private NeedsParsing() {
			super("Needs parsing", null, false, false);
		}
	}

	/** Hantzsch-Widman stems (ring size and saturation of a monocycle with hetero prefixes). */
	private static final Set<String> hwStems = new HashSet<String>(Arrays.asList(
			"irane", "irine", "irene", "iridine", "etane", "ete", "etine", "etidine", "ole", "olane", "oline",
			"olidine", "ane", "ine", "inane", "inine", "epane", "epine", "ocane", "ocine", "ecane", "ecine",
			"iran", "irin", "iren", "iridin", "etan", "et", "etin", "etidin", "ol", "olan", "olin", "olidin", "an",
			"in", "inan", "inin", "epan", "epin", "ocan", "ocin", "ecan", "ecin"));

	private boolean dataMining;
	/** Multiplier standing before a whole word, e.g. "di" of "diethyl ether". */
	private int wordMultiplier;

	public Str parse(ArrayList<Token> tokens, boolean dataMining) {
		this.dataMining = dataMining;
		if (debug)
			System.out.println("Tokens: " + tokens);
		if (tokens.contains(Separator.comma))
			tokens = new CASRewriter(tokens, dataMining).reorder();
		Str ratio = Compound.parseRatio(tokens, dataMining);
		if (ratio != null)
			return ratio;
		Str top = combineWords(splitWords(tokens));
		if (debug)
			System.out.println(top.display());
		return top;
	}

	/**
	 * Spaces split words; the zero width space of the CAS rewriter only joins.
	 */
	private List<ArrayList<Token>> splitWords(List<Token> tokens) {
		List<ArrayList<Token>> words = new ArrayList<ArrayList<Token>>();
		ArrayList<Token> word = new ArrayList<Token>();
		for (Token t : tokens) {
			if (t instanceof Separator && t.getName().equals(" ")) {
				if (!word.isEmpty())
					words.add(word);
				word = new ArrayList<Token>();
			} else if (!(t instanceof Separator && t.getName().equals("" + NameLexer.tokenSeparator)))
				word.add(t);
		}
		if (!word.isEmpty())
			words.add(word);
		if (words.isEmpty())
			throw new NameImportException("Empty name");
		return words;
	}

	private static boolean isEster(List<Token> w) {
		return w.size() == 1 && w.get(0).isVal("ester");
	}

	/** [locants][multiplier] endings only, e.g. "1-oxide", "acid" */
	private static boolean isEndingWord(List<Token> w) {
		boolean ending = false;
		for (Token t : w) {
			if (t instanceof EndingToken)
				ending = true;
			else if (!(t instanceof LocantList || t instanceof Number || isDash(t)))
				return false;
		}
		return ending && findRoot(w) < 0;
	}

	/** Endings that stand as a word of their own: "1-oxide", "pentahydrate", "ion", "acid" */
	private static boolean isWordEnding(Token e) {
		return e.is("oxide") || e.is("imine") || e.is("hydrate") || e.getValue().equals("[ION]")
				|| e.getType() == EndingToken.ACID_ENDING || e.getType() == EndingToken.SALT_ENDING;
	}

	private Str combineWords(List<ArrayList<Token>> words) {
		for (int i = 0; i < words.size(); i++) {
			if (!isEster(words.get(i)))
				continue;
			if (words.size() < 2)
				throw new NameImportException("Ester without acid");
			// "ethyl acetate" style words around "ester": the acid is the word after "ester", or the
			// first word when "ester" ends the name; the others are the alcohol parts.
			EsterStr ester = new EsterStr();
			ester.setMultiple(1);
			Str acid;
			List<ArrayList<Token>> alcohols;
			if (i < words.size() - 1) {
				acid = combineWords(words.subList(i + 1, words.size()));
				alcohols = words.subList(0, i);
			} else {
				acid = combineWords(words.subList(0, 1));
				alcohols = words.subList(1, i);
			}
			for (ArrayList<Token> w : alcohols)
				for (Str s : multiply(parseWord(w), wordMultiplier)) {
					s.setSpaceSeparated(true);
					ester.addSubstituent(s);
				}
			ester.addSubstituent(acid);
			return ester;
		}
		int last = words.size() - 1;
		if (last >= 2 && words.get(last).size() == 1 && words.get(last).get(0).isVal("acetal")) {
			// "acetaldehyde diethyl acetal"
			Str sub = parseWord(words.get(last - 1));
			int mult = wordMultiplier;
			Str host = combineWords(words.subList(0, last - 1));
			host.addSuffix(new Acetal(mult, sub));
			return host;
		}
		Str root = null, anion = null;
		int rootMultiplier = 1, anionMultiplier = 1;
		boolean rootBis = false;
		ArrayList<List<Token>> endings = new ArrayList<List<Token>>();
		for (int i = words.size(); --i >= 0; ) {
			ArrayList<Token> w = words.get(i);
			if (isEndingWord(w)) {
				for (Token x : w)
					if (x instanceof EndingToken && !isWordEnding(x))
						throw new NameImportException("Ending as a word: " + x);  // "in" of "X in Y"
				endings.add(w);
				continue;
			}
			if (w.size() == 1 && w.get(0) instanceof EtherStr && root == null) {
				root = (Str) w.get(0);
				root.setMultiple(1);
				continue;
			}
			Str s = parseWord(w);
			int mult = wordMultiplier;
			for (List<Token> e : endings) {
				int end = parseEndings(s, e, 0, e.size(), true);
				if (end != e.size())
					throw new NameImportException("Unexpected token: " + e.get(end));
			}
			endings.clear();
			if (anion != null && s.is("hydrogen") && mult == 1) {
				// "hydrogen chloride": the neutral hydride, not a proton beside the anion
				anion.removeSuffix(anion.getSuffix("ide"));
				s = new SaltStr(anion, true);
				anion = null;
			} else if (anion != null) {
				// "sodium chloride", "methyl bromide": the element anion is an ending of the cation
				String symbol = ((StructureToken) anion).basicSmiles();
				s.addSuffix(new SaltEnding("ide", symbol, anionMultiplier == 1 ? -1 : anionMultiplier, symbol, false));
				anion = null;
			} else if (root == null && isElementAnion(s)) {
				anion = s;
				anionMultiplier = mult;
				continue;
			}
			if (root == null) {
				root = s;
				rootMultiplier = mult;
				rootBis = w.get(0) instanceof Number && ((Number) w.get(0)).isComplexMultiplier();
				continue;
			}
			if (root instanceof EtherStr && s.isSubstituent()) {
				for (Str c : multiply(s, mult))
					root.addSubstituent(null, c, true);
				continue;
			}
			if (root instanceof EtherStr && s.isMonoAtomic() && s.getParentMol().getAtom(0).getCharge() != 0)
				throw new NameImportException("Ion in ether: " + s.getName());  // "sodium sulfide"
			if ((root.cannotBeParent() || root.isDetachedSubstituent() || root.isSubstituentOrSeparate()
					|| root instanceof OximeStr || root.is("hydrazide")) && !s.cannotBeParent() && rootMultiplier == 1) {
				// "ethanamine hydrochloride", "acetone oxime": the word on the left is the parent
				Str t = root;
				root = s;
				s = t;
				int m = mult;
				mult = rootMultiplier;
				rootMultiplier = m;
			}
			if (root instanceof Diacetate)
				yleneToDiol(s);
			if (s.isDetachedSubstituent())
				yleneToDiol(root);  // "ethyl nitrate": the nitrate goes to the hydroxy of the alcohol part
			if (rootMultiplier > 1 && root.isAcid() && s.radical != null && mult == 1
					&& s.radical.getLocant().size() == rootMultiplier) {
				// "propane-1,2,3-triyl triacetate": each acid copy esterifies one radical point
				LocantList points = s.radical.getLocant();
				yleneToDiol(s);
				for (int k = 0; k < rootMultiplier; k++) {
					Str acid = k == 0 ? root : root.cloneMe();
					acid.setLocantInParent(points.getLocant(k));
					acid.setMultiple(rootMultiplier);
					s.addSubstituent(null, acid, true);
				}
				root = s;
				rootMultiplier = 1;
				continue;
			}
			if (rootBis && mult == 1 && s.isMonoAtomic() && s.getParentMol().getAtom(0).getCharge() > 0) {
				// "magnesium bis(acetate)": the cation beside the copies of the anion
				s.multiplicity = 1;
				root.multiplicity = rootMultiplier;
				root = new AggregateStr(s, root);
				rootMultiplier = 1;
				continue;
			}
			if (isComplete(root) && isComplete(s)) {
				// two molecules side by side
				s.multiplicity = mult;
				if (!(root instanceof AggregateStr)) {
					root.multiplicity = rootMultiplier;
					rootMultiplier = 1;
					root = new AggregateStr(new ArrayList<Str>(Arrays.asList(root)));
				}
				((AggregateStr) root).add(s);
				continue;
			}
			for (Str c : multiply(s, mult)) {
				c.setSpaceSeparated(true);
				root.addSubstituent(null, c, true);
			}
		}
		if (anion != null) {
			anion.removeSuffix(anion.getSuffix("ide"));
			root = new SaltStr(anion, false);
			rootMultiplier = anionMultiplier;
		}
		if (root == null)
			throw new NameImportException("No structure in name");
		if (!endings.isEmpty())
			throw new NameImportException("Ending without structure: " + endings);
		if (rootMultiplier != 1)
			throw new NameImportException("Multiplied parent");
		return root;
	}

	private static boolean isElementAnion(Str s) {
		Suffix ide = s.getSuffix("ide");
		return ide != null && s.suffixCount() == 1 && !ide.hasLocant() && s instanceof StructureToken
				&& s.isMonoAtomic() && s.substituentCount() == 0;
	}

	private static boolean isComplete(Str s) {
		return (s.getClass() == StructureToken.class || s instanceof AggregateStr) && !s.isSubstituent() && !s.isSubstituentOrSeparate() && !s.isElement() && !s.isAcid()
				&& !s.isSalt() && !s.cannotBeParent() && !s.isDetachedSubstituent()
				&& !(s instanceof EtherStr || s instanceof Diacetate || s instanceof SaltStr);
	}

	/**
	 * "butane-1,4-diyl diacetate", "ethyl nitrate": the radical points of the alcohol part are the
	 * hydroxy groups the acid part esterifies.
	 */
	private static void yleneToDiol(Str s) {
		if (s.radical == null)
			return;
		Suffix yl = s.radical;
		s.removeSuffix(yl);
		s.addSuffix(Suffix.create(new EndingToken("ol", "O"), yl.getLocant(), yl.getMultiplicity()));
	}

	private static List<Str> multiply(Str s, int n) {
		List<Str> list = new ArrayList<Str>();
		for (int i = 0; i < n; i++) {
			Str c = i == 0 ? s : s.cloneMe();
			c.setMultiple(n);
			list.add(c);
		}
		return list;
	}

	private static boolean isDash(Token t) {
		return t instanceof Separator && (t.getName().equals("-") || t.getName().equals("/"));
	}

	// ---------------------------------------------------------------- words

	/**
	 * One word: root group, its endings, then the prefix groups left of it.
	 */
	private Str parseWord(List<Token> word) {
		ArrayList<Token> t = new ArrayList<Token>(word);
		while (!t.isEmpty() && isDash(t.get(0)))
			t.remove(0);
		while (!t.isEmpty() && isDash(t.get(t.size() - 1)))
			t.remove(t.size() - 1);
		wordMultiplier = 1;
		int r = findRoot(t);
		if (r < 0)
			throw new NameImportException("No parent structure in " + t);
		int[] bounds = new int[]{r, r + 1};
		Str root = ringAssembly(buildRoot(t, bounds), t, bounds);
		int k = bounds[0] - 1;
		if (k >= 1 && isDash(t.get(k)))
			k--;
		// "n-butanol", "D-..." read before the endings change the structure
		if (k >= 0 && t.get(k) instanceof LocantList && !(k >= 1 && t.get(k - 1) instanceof Number)
				&& root.consume((LocantList) t.get(k), -1))
			t.set(k, Separator.dash());
		boolean sec = k >= 0 && t.get(k).isVal("!sec");
		if (k >= 0 && t.get(k).isVal("!tert"))
			root = TertChainStr.create(root);
		if (k >= 0 && (sec || t.get(k).isVal("!tert")))
			bounds[0] = k;
		int end = parseEndings(root, t, bounds[1], t.size(), false);
		if (end != t.size())
			throw new NameImportException("Unexpected token: " + t.get(end));
		if (sec) {
			if (root.radical == null)
				throw new NameImportException("sec without radical: " + root);
			root.radical.setLocant(LocantList.simpleList(2));
		}
		Suffix amide = root.getSuffix("amide");
		if (amide != null && bounds[0] >= 1 && isChalcogen(t.get(bounds[0] - 1))) {
			// "thioacetamide": the prefix takes the place of the amide's oxygen
			root.removeSuffix(amide);
			root.addSuffix(amideSuffix(amide, (Str) t.get(--bounds[0])));
		}
		Suffix amine = root.getSuffix("amine");
		if (amine != null && root.radical != null && !amine.hasLocant()
				&& root.suffixes.indexOf(amine) == root.suffixCount() - 1) {
			// "triethylamine": the amine is the parent of the yl groups
			root.removeSuffix(amine);
			Str parent = parsePrefixes(new StructureToken("amine", "N"), t, bounds[0]);
			parent.setMultiple(1);
			for (Str c : multiply(root, wordMultiplier))
				parent.addSubstituent(null, c, true);
			wordMultiplier = 1;
			return parent;
		}
		root = wrapRoot(root, t, bounds);
		root.setMultiple(1);
		return parsePrefixes(root, t, bounds[0]);
	}

	private static int findRoot(List<Token> t) {
		for (int i = t.size(); --i >= 0; ) {
			Token x = t.get(i);
			if (x instanceof Str && !x.cannotBeParent() && !isAmideReplacement(t, i) && !isHydrazide(t, i))
				return i;
			if (x instanceof BracketToken && ((BracketToken) x).toNumbering() == null)
				return i;
			if (x instanceof Number && isNumberRoot(t, i))
				return i;
			if (isHWStem(t, i) || x.getValue().equals("[ANNULENE]"))
				return i;
		}
		return -1;
	}

	private static boolean isHWStem(List<Token> t, int i) {
		return t.get(i) instanceof EndingToken && hwStems.contains(t.get(i).getName()) && i > 0
				&& t.get(i - 1) instanceof HeteroAtomStr;
	}

	/** "hexa-1,3-diene", "pentacene": a numeral standing for a carbon chain or ring count */
	private static boolean isNumberRoot(List<Token> t, int i) {
		if (i + 1 >= t.size())
			return false;
		Token next = t.get(i + 1);
		if (next instanceof EndingToken && next.getValue().startsWith("[POLY_"))
			return true;
		if (next instanceof Number && i + 2 < t.size() && t.get(i + 2) instanceof EndingToken)
			return true;  // "hexadiene"
		if (isDash(next) && i + 2 < t.size() && t.get(i + 2) instanceof LocantList
				&& !((LocantList) t.get(i + 2)).isStereo()) {
			for (int j = i + 3; j < t.size(); j++) {
				if (t.get(j) instanceof EndingToken)
					return true;
				if (!(isDash(t.get(j)) || t.get(j) instanceof Number || t.get(j) instanceof LocantList))
					return false;
			}
		}
		return false;
	}

	private Str toStr(Token x) {
		try {
			return x.toStructure();
		} catch (NeedsParsing e) {
			Str s = x.getStructureMaybeInBrackets();
			if (s != null)
				return s;
			if (x instanceof BracketToken) {
				RevolutionParser p = new RevolutionParser();
				Str inner = p.parse(((BracketToken) x).getInside(), dataMining);
				if (p.wordMultiplier != 1)
					throw new NameImportException("Multiplier in brackets: " + x);
				return inner;
			}
			throw e;
		}
	}

	/**
	 * The root token and the ring constructs around it that replace it (cyclo, von Baeyer, spiro,
	 * fusion, Hantzsch-Widman, polyacene). bounds[0] becomes the first token used, bounds[1] the
	 * first token after the root.
	 */
	private Str buildRoot(List<Token> t, int[] bounds) {
		int r = bounds[0];
		Token x = t.get(r);
		Str root;
		if (x.getValue().equals("[ANNULENE]")) {
			// "benzo[8]annulene"
			if (r < 1 || !UtilLegacy.isNumbering(t.get(r - 1)))
				throw new NameImportException("Annulene without size");
			boolean benzo = r >= 2 && (t.get(r - 2).is("benzo") || t.get(r - 2).is("benz"));
			bounds[0] = benzo ? r - 2 : r - 1;
			return new Annulene(numbering(t.get(r - 1)).getLocant(0).getValue(), benzo);
		}
		if (x instanceof BracketToken && r >= 1 && t.get(r - 1).is("spiro")) {
			// "spiro[cyclohexane-1,1'-indene]": rings and the locant pairs joining them
			ArrayList<Str> rings = new ArrayList<Str>();
			ArrayList<LocantList> locants = new ArrayList<LocantList>();
			ArrayList<Token> ring = new ArrayList<Token>();
			for (Token y : ((BracketToken) x).getInside()) {
				if (y instanceof LocantList && !((LocantList) y).isStereo()) {
					rings.add(new RevolutionParser().parse(ring, dataMining));
					locants.add((LocantList) y);
					ring = new ArrayList<Token>();
				} else
					ring.add(y);
			}
			rings.add(new RevolutionParser().parse(ring, dataMining));
			bounds[0] = r - 1;
			return new PolyCyclicSpiroSystem(rings, locants);
		}
		if (r >= 2 && t.get(r - 2).is("spiro") && t.get(r - 1) instanceof Number
				&& ((Number) t.get(r - 1)).getNumberType() == Number.Type.LATIN) {
			// "1,1'-spirobi[indene]"
			int s = r - 2;
			if (s < 2 || !isDash(t.get(s - 1)) || !(t.get(s - 2) instanceof LocantList))
				throw new NameImportException("Spiro union without locants");
			bounds[0] = s - 2;
			return new MultipliedSpiroStr(toStr(x), ((Number) t.get(r - 1)).getData(), (LocantList) t.get(s - 2));
		}
		if (x instanceof EndingToken) {
			// Hantzsch-Widman: hetero prefixes (with multipliers) before the stem
			ArrayList<HeteroAtomStr> atoms = new ArrayList<HeteroAtomStr>();
			int i = r - 1;
			while (i >= 0 && t.get(i) instanceof HeteroAtomStr) {
				HeteroAtomStr h = HeteroAtomStr.create(t.get(i));
				int n = 1;
				if (i > 0 && t.get(i - 1) instanceof Number) {
					n = ((Number) t.get(i - 1)).getData();
					i--;
				}
				for (int k = 0; k < n; k++)
					atoms.add(0, k == 0 ? h : (HeteroAtomStr) h.cloneMe());
				i--;
			}
			String stem = x.getName();
			if (i >= 0 && isBenzo(t.get(i)))
				return benzoFused(t, i, atoms, benzoType(stem), bounds);  // "1,3-benzoxazole"
			LocantList locants = locantsBefore(t, i + 1);
			if (locants != null)
				i -= 2;
			root = HantzschWidmanStr.create(locants, atoms, stem.intern(), false);
			if (root == null && locants == null && UtilLegacy.isName(stem, "ane")) {
				// "disilane", "triazane"; "disiloxane" alternates the first element with the last
				HeteroAtomStr last = atoms.get(atoms.size() - 1);
				List<HeteroAtomStr> rest = atoms.subList(0, atoms.size() - 1);
				if (sameElement(atoms))
					root = new HeteroChainStr(atoms.get(0), atoms.size());
				else if (rest.size() > 1 && sameElement(rest))
					root = new HeteroChainStr(last, rest.get(0), rest.size());
			}
			if (root == null)
				throw new NameImportException("Not a Hantzsch-Widman name: " + t.subList(i + 1, r + 1));
			bounds[0] = i + 1;
			return root;
		}
		if (x instanceof Number) {
			int n = ((Number) x).getData();
			Token next = t.get(r + 1);
			if (next instanceof EndingToken && next.getValue().startsWith("[POLY_")) {
				bounds[1] = r + 2;
				root = new Polyacene(n, !next.getName().endsWith("cane"), next.getValue().contains("APHENE"));
			} else
				root = chain(x.getName(), n);
		} else
			root = toStr(x);
		int s = r;
		ArrayList<HeteroAtomStr> ring = s >= 1 && isBenzo(t.get(s - 1)) ? heteroRing(root) : null;
		if (ring != null && s >= 2 && t.get(s - 2) instanceof Number && ((Number) t.get(s - 2)).getData() == 2) {
			// "dibenzofuran": the benzo rings on the two bonds beside the hetero atom, [b,d] of a furan
			FusionDescriptor bonds = new FusionDescriptor(new SingleFusion(1, 2, 'b'));
			bonds.add(new SingleFusion(1, 2, (char) ('a' + root.getParentMol().getAtomCount() - 2)));
			root = new FusedStr(toStr(t.get(s - 1)), root, bonds);
			s -= 2;
		} else if (ring != null) {
			// "1-benzofuran", "benzimidazole": benzene fused to the bond after the hetero atoms
			for (BenzoFusedStr.Type type : BenzoFusedStr.Type.values())
				if (type.ringSize == root.getParentMol().getAtomCount())
					return benzoFused(t, s - 1, ring, type, bounds);
		} else if (s >= 1 && t.get(s - 1).is("cyclo") && t.get(s - 1) instanceof SpecialGroup) {
			root = new Cycle(chainLength(root), 6, -1);
			s--;
		} else if (s >= 2 && UtilLegacy.isNumbering(t.get(s - 1)) && t.get(s - 2) instanceof SpecialGroup) {
			LocantList numbering = numbering(t.get(s - 1));
			Token g = t.get(s - 2);
			if (g.is("spiro")) {
				root = new MonoCyclicSpiroSytem(numbering, 6);
				s -= 2;
			} else if (g.is("cyclo") && s >= 3 && t.get(s - 3) instanceof Number) {
				root = new VonBaeyerStr(numbering, 6, -1);
				s -= 3;
			}
		} else if (s >= 2 && t.get(s - 1) instanceof FusionDescriptor && t.get(s - 2) instanceof Str) {
			root = new FusedStr(toStr(t.get(s - 2)), root, (FusionDescriptor) t.get(s - 1));
			s -= 2;
			if (s >= 1 && t.get(s - 1) instanceof Number
					&& ((Number) t.get(s - 1)).getData() == ((FusionDescriptor) t.get(s + 1)).size())
				s--;  // "dibenzo[b,d]furan": one copy of the left ring a fusion
		}
		bounds[0] = s;
		return root;
	}

	/** The locants written "2,3-" before the token at k, null when there are none. */
	private static LocantList locantsBefore(List<Token> t, int k) {
		return k >= 2 && isDash(t.get(k - 1)) && t.get(k - 2) instanceof LocantList
				&& !((LocantList) t.get(k - 2)).isStereo() ? (LocantList) t.get(k - 2) : null;
	}

	private static boolean isBenzo(Token t) {
		return t instanceof StructureToken && (t.is("benz") || t.is("benzo"));
	}

	/** The hetero atoms of a monocyclic hetero ring from the lexicon, null for any other structure. */
	private static ArrayList<HeteroAtomStr> heteroRing(Str s) {
		if (s.getClass() != StructureToken.class || !s.isCyclic()
				|| s.getParentMol().getBondCount() != s.getParentMol().getAtomCount())
			return null;
		ArrayList<HeteroAtomStr> atoms = new ArrayList<HeteroAtomStr>();
		for (MolAtom a : s.getParentMol().getAtomArray())
			if (a.getAtno() != 6)
				atoms.add(new HeteroAtomStr(a.getSymbol(), a.getAtno()));
		return atoms.isEmpty() ? null : atoms;
	}

	/**
	 * Benzene fused to a hetero ring; the locants before "benzo" place the hetero atoms in the
	 * fused system ("1,3-benzodioxole"), else they take the lowest positions.
	 */
	private static Str benzoFused(List<Token> t, int b, ArrayList<HeteroAtomStr> atoms, BenzoFusedStr.Type type,
			int[] bounds) {
		LocantList locants = locantsBefore(t, b);
		if (locants != null)
			b -= 2;
		else {
			setLocants(atoms, null, type.ringSize - 2);
			locants = new LocantList();
			for (HeteroAtomStr h : atoms)
				locants.tryAddLocant(h.getLocantInParent().getLocant(0));
		}
		if (locants.size() != atoms.size())
			throw new NameImportException("Locants do not fit: " + locants);
		bounds[0] = b;
		return new BenzoFusedStr(type, atoms, locants);
	}

	private static boolean sameElement(List<HeteroAtomStr> atoms) {
		for (HeteroAtomStr h : atoms)
			if (h.getAtno() != atoms.get(0).getAtno())
				return false;
		return true;
	}

	private static BenzoFusedStr.Type benzoType(String stem) {
		if (!stem.endsWith("e"))
			stem += "e";
		if (stem.equals("inane"))
			stem = "ane";
		for (BenzoFusedStr.Type type : BenzoFusedStr.Type.values())
			if (type.name().toLowerCase().equals(stem))
				return type;
		throw new NameImportException("No benzo-fused ring for " + stem);
	}

	private static LocantList numbering(Token t) {
		if (t instanceof BracketToken)
			return ((BracketToken) t).toNumbering();
		return (LocantList) t;
	}

	private static int chainLength(Str s) {
		if (!(s instanceof StructureToken) || !((StructureToken) s).isStraightChain())
			throw new NameImportException("cyclo needs a carbon chain: " + s);
		return UtilLegacy.atomCount(((StructureToken) s).basicSmiles());
	}

	/** Carbon chain of n atoms numbered 1..n, its ends marked loc1 and loc2 like the chain stems. */
	private static Str chain(String name, int n) {
		StringBuilder smiles = new StringBuilder();
		StringBuilder labels = new StringBuilder(" |$");
		for (int i = 1; i <= n; i++) {
			smiles.append('C');
			labels.append(i).append(i == 1 ? ",loc1" : "").append(i < n ? ";" : ",loc2$|");
		}
		return new StructureToken(name, smiles.toString() + labels);
	}

	/**
	 * Ring assemblies ("2,2'-bipyridine") take the endings of the name; multiplied parents
	 * ("1,1'-oxydibenzene") are built around the root after its endings were added.
	 */
	private static Str ringAssembly(Str root, List<Token> t, int[] bounds) {
		int s = bounds[0];
		if (s < 1 || !(t.get(s - 1) instanceof Number) || !root.isCyclic()
				|| ((Number) t.get(s - 1)).getNumberType() != Number.Type.LATIN)
			return root;
		Number n = (Number) t.get(s - 1);
		LocantList locants = null;
		s--;
		if (s >= 2 && isDash(t.get(s - 1)) && t.get(s - 2) instanceof LocantList) {
			locants = (LocantList) t.get(s - 2);
			s -= 2;
		}
		bounds[0] = s;
		return new RingAssemblyStr(n.getData(), root, locants);
	}

	private Str wrapRoot(Str root, List<Token> t, int[] bounds) {
		int s = bounds[0];
		if (s < 1 || !(t.get(s - 1) instanceof Number))
			return root;
		Number n = (Number) t.get(s - 1);
		// the linker group: [locants -] structure [endings]
		int e = s - 1;
		int b = e - 1;
		while (b >= 0 && (t.get(b) instanceof EndingToken || t.get(b) instanceof Number))
			b--;
		if (b < 0 || !(t.get(b) instanceof Str) || n.getNumberType() == Number.Type.LATIN)
			return root;  // a multiplier of the whole word ("diethyl")
		Str linker = toStr(t.get(b));
		if (parseEndings(linker, t, b + 1, e, false) != e)
			throw new NameImportException("Unexpected linker: " + t.subList(b, e));
		linker = bivalent(linker);
		if (b >= 2 && isDash(t.get(b - 1)) && t.get(b - 2) instanceof LocantList) {
			LocantList ll = (LocantList) t.get(b - 2);
			if (ll.size() != n.getData())
				throw new NameImportException("Locants do not fit: " + ll);
			linker.setLocantInParent(ll);
			b -= 2;
		}
		linker.setMultiple(1);
		MultipliedSystemStr ms = new MultipliedSystemStr(n.getData(), root, null);
		ms.addSubstituent(linker);
		bounds[0] = b;
		return ms;
	}

	/**
	 * A one-atom linker (oxy, methylene, sulfanediyl...) joins the copies of a multiplied parent
	 * through its two ends.
	 */
	private static Str bivalent(Str linker) {
		if (!(linker instanceof StructureToken))
			throw new NameImportException("Unsupported linker: " + linker);
		String smiles = ((StructureToken) linker).basicSmiles();
		if (UtilLegacy.atomCount(smiles) != 1)
			throw new NameImportException("Unsupported linker: " + linker);
		return new StructureToken(linker.getName(), smiles + " |$end1,end2$|");
	}

	// ---------------------------------------------------------------- endings

	/**
	 * Reads [-][locants][-][multiplier] ending groups from index from; hydro tokens there
	 * ("pyridin-2(1H)-one") go to str. Returns the index of the first token not used.
	 */
	private int parseEndings(Str str, List<Token> t, int from, int to, boolean spaceSeparated) {
		int i = from;
		while (i < to) {
			LocantList ll = null;
			Number num = null;
			ArrayList<Hydro> hydros = new ArrayList<Hydro>();
			Token replacement = null;
			int j = i;
			for (; j < to; j++) {
				Token x = t.get(j);
				if (isDash(x))
					continue;
				LocantList ion = UtilLegacy.isNumbering(x) ? numbering(x) : null;
				if (ion != null && ion.getType() == LocantList.ION_NUMBERING && ll == null && num == null) {
					// "iron(3+)"
					int charge = ion.getLocant(0).getValue();
					str.addSuffix(new Suffix("ion", charge > 0 ? "+" : "-", null, Math.abs(charge), Suffix.ION));
					i = j + 1;
					continue;
				}
				if (x instanceof LocantList && ll == null && num == null && !((LocantList) x).isStereo())
					ll = (LocantList) x;
				else if (x instanceof LocantList && ((LocantList) x).isStereo())
					str.addStereo((LocantList) x);
				else if (x instanceof Hydro)
					hydros.add((Hydro) x);
				else if (x instanceof Number && num == null)
					num = (Number) x;
				else if (isAmideReplacement(t, j))
					replacement = x;
				else
					break;
			}
			if (j == to && to == t.size() && ll == null && num == null) {
				for (Hydro h : hydros)
					str.addHydro(h);
				return to;
			}
			if (j == to || !(t.get(j) instanceof EndingToken || isHydrazide(t, j)))
				return i;
			for (Hydro h : hydros)
				str.addHydro(h);
			i = j + 1;
			if (t.get(j).getValue().equals("[ION]"))
				continue;  // the ion numbering before it made the suffix
			if (isHydrazide(t, j)) {
				// "benzohydrazide": the hydrazide of the acid the stem forms
				str.addSuffix(new HydrazideSuffix((Str) t.get(j), ll, num == null ? 1 : num.getData()));
				continue;
			}
			Suffix suffix = makeSuffix((EndingToken) t.get(j), ll, num);
			if (replacement != null)
				suffix = amideSuffix(suffix, (Str) replacement);  // "ethanethioamide"
			if (str.radical != null && suffix.isSubstituentEnding())
				throw new NameImportException("Radical ending after radical: " + t.get(j));  // "methylsulfonyl"
			suffix.setSpaceSeparated(spaceSeparated);
			str.addSuffix(suffix);
		}
		return i;
	}

	/** "hydrazide" after a stem is its ending */
	private static boolean isHydrazide(List<Token> t, int i) {
		return i > 0 && t.get(i).is("hydrazide") && t.get(i) instanceof StructureToken && t.get(i - 1) instanceof Str;
	}

	/** "thio", "seleno" or "telluro" right before an amide ending replaces its oxygen */
	private static boolean isAmideReplacement(List<Token> t, int i) {
		return i + 1 < t.size() && t.get(i + 1).is("amide") && isChalcogen(t.get(i));
	}

	private static boolean isChalcogen(Token t) {
		return t instanceof StructureToken && (t.is("thio") || t.is("seleno") || t.is("telluro"));
	}

	private static Suffix amideSuffix(Suffix amide, Str replacement) {
		AmideSuffix s = new AmideSuffix(new StructureToken(amide.getName(), amide.getValue()), amide.getLocant(),
				amide.getMultiplicity());
		s.consumeAtom(replacement);
		return s;
	}

	private static Suffix makeSuffix(EndingToken e, LocantList ll, Number num) {
		int mult = num == null ? 1 : num.getData();
		if (ll != null) {
			ll = ll.expandOMP(mult);
			if (ll.size() != mult)
				throw new NameImportException("Locants " + ll + " do not fit " + mult + "x " + e.getName());
		}
		if (e.getType() == EndingToken.RADICAL_ENDING) {
			String v = e.getValue();
			return new Radical(e.getName(), v.contains("#") ? "3" : v.contains("=") ? "2" : "1", ll, mult);
		}
		return Suffix.create(e, ll, mult);
	}

	// ---------------------------------------------------------------- prefixes

	private static class Group {
		int begin, end;
		LocantList locants;
		Number multiplier;
		Str str;
		Hydro hydro;
	}

	/**
	 * Prefix groups before the root, left to right, then attached right to left: a group without
	 * locants and multiplier written directly before a substituent prefix ("chloromethyl") is
	 * nested into it, any other goes to the root.
	 */
	private Str parsePrefixes(Str root, List<Token> t, int to) {
		ArrayList<Group> groups = new ArrayList<Group>();
		LocantList locants = null;
		Number multiplier = null;
		int begin = 0, locantsAt = -1, multiplierAt = -1;
		for (int i = 0; i < to; ) {
			Token x = t.get(i);
			if (isDash(x)) {
				i++;
				begin = i;
				continue;
			}
			if (x instanceof LocantList) {
				LocantList ll = (LocantList) x;
				if (ll.isStereo())
					root.addStereo(ll);
				else if (ll.getLocant(0) instanceof LambdaValence && ll.size() == 1)
					root.lambdaValence = (LambdaValence) ll.getLocant(0);
				else if (locants != null || multiplier != null)
					throw new NameImportException("Unexpected locants: " + ll);
				else {
					locants = ll;
					locantsAt = i;
				}
				i++;
				continue;
			}
			boolean vonBaeyer = x instanceof Number && i + 2 < to && t.get(i + 1).is("cyclo")
					&& UtilLegacy.isNumbering(t.get(i + 2));
			if (x instanceof Number && !vonBaeyer) {
				if (multiplier != null && multiplierAt == i - 1 && ((Number) x).getData() % 10 == 0
						&& multiplier.getData() < 10) {
					// "heptadeca" = 7 + 10
					multiplier.setData(multiplier.getData() + ((Number) x).getData());
					i++;
					continue;
				}
				if (multiplier != null)
					throw new NameImportException("Unexpected multiplier: " + x);
				multiplier = (Number) x;
				multiplierAt = i;
				i++;
				continue;
			}
			Group g = new Group();
			g.begin = begin;
			g.locants = locants;
			g.multiplier = multiplier;
			locants = null;
			multiplier = null;
			if (x instanceof Hydro) {
				g.hydro = (Hydro) x;
				i++;
			} else if (x.isVal("!tert") || x.isVal("!sec")) {
				// "tert-butyl", "sec-butyl"
				int k = i + 1 < to && isDash(t.get(i + 1)) ? i + 2 : i + 1;
				if (k >= to || !(t.get(k) instanceof Str))
					throw new NameImportException("Unexpected token: " + x);
				g.str = toStr(t.get(k));
				if (x.isVal("!tert"))
					g.str = TertChainStr.create(g.str);
				i = parseEndings(g.str, t, k + 1, to, false);
				if (x.isVal("!sec")) {
					if (g.str.radical == null)
						throw new NameImportException("sec without radical: " + g.str);
					g.str.radical.setLocant(LocantList.simpleList(2));
				}
			} else if (x instanceof SpecialGroup || vonBaeyer || isHWStart(t, i, to)) {
				// ring constructs as prefixes: cyclohexyl, bicyclo[2.2.1]heptan-2-yl, 1,3-thiazol-2-yl
				int h = i;
				while (h < to && !(t.get(h) instanceof Str && !t.get(h).cannotBeParent()) && !isHWStem(t, h))
					h++;
				if (h == to)
					throw new NameImportException("Unexpected token: " + x);
				int[] bounds = new int[]{h, h + 1};
				g.str = buildRoot(t, bounds);
				if (bounds[0] > i)
					throw new NameImportException("Unexpected token: " + x);
				// a multiplier or locants taken by the ring itself ("dioxan", "1,3-thiazol")
				if (multiplierAt >= bounds[0])
					g.multiplier = null;
				if (locantsAt >= bounds[0])
					g.locants = null;
				i = parseEndings(g.str, t, bounds[1], to, false);
			} else if (x instanceof BridgeStr) {
				// "1,4-epoxy": the bridging group follows
				if (i + 1 >= to || !(t.get(i + 1) instanceof Str))
					throw new NameImportException("Bridge without group: " + x);
				BridgeStr bridge = (BridgeStr) x;
				Str link = toStr(t.get(i + 1));
				i = parseEndings(link, t, i + 2, to, false);
				bridge.addSubstituent(link);
				bridge.locantsBefore = g.locants;
				bridge.multiplier = g.multiplier == null ? -1 : g.multiplier.getData();
				g.locants = null;
				g.multiplier = null;
				g.str = bridge;
			} else if (x instanceof Str || x instanceof BracketToken) {
				g.str = toStr(x);
				if (g.locants != null && g.str.consume(g.locants, g.multiplier == null ? -1 : g.multiplier.getData()))
					g.locants = null;  // "n-butyl"
				i = parseEndings(g.str, t, i + 1, to, false);
				Suffix ano = g.str.getSuffix("ano");
				if (ano != null) {
					// "1,4-methano": a bridge from its bivalent group
					g.str.removeSuffix(ano);
					if (g.locants == null || g.locants.size() != 2)
						throw new NameImportException("Bridge needs two locants: " + g.str);
					g.str = new Bridge(g.str.getName() + "ano", g.locants, g.str);
					g.locants = null;
				}
			} else
				throw new NameImportException("Unexpected token: " + x);
			g.end = i;
			begin = i;
			groups.add(g);
		}
		if (multiplier != null) {
			if (locants != null)
				throw new NameImportException("Multiplier without structure: " + multiplier);
			wordMultiplier = multiplier.getData();
		}
		if (locants != null)
			addLocantsBefore(root, locants);
		boolean[] nested = nest(groups);
		for (int k = groups.size(); --k >= 0; ) {
			Group g = groups.get(k);
			if (g.hydro != null)
				addHydro(root, g);
			else if (!nested[k] && g.locants == null && g.str.hasComplex() && root.isComplexMetal())
				// "tris(acetylacetonato)iron": ligands around a metal
				root = new ComplexStr(root, g.multiplier == null ? -1 : g.multiplier.getData(), g.str);
			else
				attach(nested[k] ? groups.get(k + 1).str : root, g.str, g.locants, g.multiplier);
		}
		return root;
	}

	/**
	 * A group written directly before a substituent prefix that takes substituents (yl, oxy, amino)
	 * without locants or multiplier of its own is nested into it ("chloromethyl", "methoxy"). The
	 * locants written before the whole composite prefix belong to its last group ("2-methoxy"), and
	 * so does the multiplier when the locants count it ("2,3-dimethoxy") or the composite ends in
	 * oxy ("dimethoxy"); otherwise the multiplier stays ("dimethylamino").
	 */
	private static boolean[] nest(ArrayList<Group> groups) {
		int n = groups.size();
		boolean[] nested = new boolean[n];
		for (int k = 0; k + 1 < n; k++) {
			Group g = groups.get(k), right = groups.get(k + 1);
			nested[k] = g.str != null && right.str != null && g.end == right.begin && right.locants == null
					&& right.multiplier == null && canNest(right.str);
		}
		for (int k = 0; k + 1 < n; k++) {
			if (!nested[k] || k > 0 && nested[k - 1])
				continue;
			Group g = groups.get(k);
			int top = k + 1;
			while (nested[top])
				top++;
			Group composite = groups.get(top);
			if (g.locants != null) {
				composite.locants = g.locants;
				g.locants = null;
				if (g.multiplier != null && composite.locants.size() == g.multiplier.getData()) {
					composite.multiplier = g.multiplier;
					g.multiplier = null;
				}
			} else if (g.multiplier != null && composite.str.nameEndsWith("oxy")) {
				composite.multiplier = g.multiplier;
				g.multiplier = null;
			}
		}
		return nested;
	}

	private static boolean canNest(Str s) {
		return s.radical != null || s.getSuffix("ylene") != null || s.nameEndsWith("oxy")
				|| s.nameEndsWith("yl") && !s.isMonoAtomic() || s.is("amino") || s.is("imino");
	}

	private static boolean isHWStart(List<Token> t, int i, int to) {
		while (i < to && (t.get(i) instanceof HeteroAtomStr || t.get(i) instanceof Number))
			i++;
		return i < to && i > 0 && isHWStem(t, i);
	}

	private static void addLocantsBefore(Str root, LocantList ll) {
		// the junction of "1,1'-biphenyl" is part of the dictionary structure
		if (root.is("biphenyl") && ll.size() == 2 && ll.getLocant(0).getValue() == 1 && ll.getLocant(1).getValue() == 1)
			return;
		if (root.consume(ll, -1))
			return;
		if (!root.addLocantsBefore(ll))
			throw new NameImportException("Locants do not fit: " + ll);
	}

	private static void addHydro(Str root, Group g) {
		int n = g.multiplier == null ? 1 : g.multiplier.getData();
		if (g.locants != null) {
			if (g.locants.size() != n)
				throw new NameImportException("Locants " + g.locants + " do not fit " + n + "x hydro");
			root.addHydros(g.locants, g.hydro);
		} else {
			root.addHydro(g.hydro);
			for (int i = 1; i < n; i++)
				root.addHydro(g.hydro.cloneToken());
		}
	}

	/**
	 * Located multiplied prefixes are one Str with all locants ("2,2,4-trimethyl"); without locants
	 * each copy is a clone ("dimethyl").
	 */
	static void attach(Str parent, Str s, LocantList locants, Number multiplier) {
		int n = multiplier == null ? 1 : multiplier.getData();
		if (locants != null && s.consume(locants, multiplier == null ? -1 : n))
			locants = null;
		if (locants == null) {
			List<Str> copies = multiply(s, n);
			for (int i = copies.size(); --i >= 0; )
				parent.addSubstituent(null, copies.get(i), true);
			return;
		}
		LocantList ll = locants.expandOMP(n);
		if (ll.size() != n)
			throw new NameImportException("Locants " + locants + " do not fit " + n + "x " + s.getName());
		s.setLocantInParent(ll);
		s.setMultiple(n);
		s.multiplicity = n;
		parent.addSubstituent(null, s, true);
	}

	// ---------------------------------------------------------------- Hantzsch-Widman locants

	/**
	 * Gives every hetero atom of a Hantzsch-Widman ring its position: the given locants first, then
	 * the lowest free positions, every second one where the ring allows (two atoms default to
	 * 1,3).
	 */
	public static void setLocants(ArrayList<HeteroAtomStr> atoms, LocantList list, int ringSize) {
		boolean[] used = new boolean[ringSize + 1];
		int i = 0;
		if (list != null) {
			for (; i < atoms.size() && i < list.size(); i++) {
				Locant l = list.getLocant(i);
				atoms.get(i).setLocantInParent(l);
				if (l.getValue() >= 1 && l.getValue() <= ringSize)
					used[l.getValue()] = true;
			}
		}
		int pos = 1;
		while (pos <= ringSize && used[pos])
			pos++;
		int step = pos + 2 * (atoms.size() - i - 1) <= ringSize ? 2 : 1;
		for (; i < atoms.size(); i++) {
			while (pos <= ringSize && used[pos])
				pos++;
			if (pos > ringSize)
				throw new NameImportException("Too many hetero atoms for ring size " + ringSize);
			atoms.get(i).setLocantInParent(new SimpleLocant(pos));
			used[pos] = true;
			pos += step;
		}
	}
}
