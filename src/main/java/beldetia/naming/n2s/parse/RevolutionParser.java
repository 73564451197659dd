package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.NameImportException;
import beldetia.naming.n2s.UtilLegacy;
import beldetia.naming.n2s.lex.CASRewriter;
import beldetia.naming.n2s.lex.data.BracketToken;
import beldetia.naming.n2s.lex.data.Diacetate;
import beldetia.naming.n2s.lex.data.EndingToken;
import beldetia.naming.n2s.lex.data.EtherStr;
import beldetia.naming.n2s.lex.data.FusionDescriptor;
import beldetia.naming.n2s.lex.data.Hydro;
import beldetia.naming.n2s.lex.data.LambdaValence;
import beldetia.naming.n2s.lex.data.Locant;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.Number;
import beldetia.naming.n2s.lex.data.Separator;
import beldetia.naming.n2s.lex.data.SimpleLocant;
import beldetia.naming.n2s.lex.data.SpecialGroup;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.naming.n2s.lex.data.StructureToken;
import beldetia.naming.n2s.lex.data.Token;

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
			"olidine", "ane", "ine", "inane", "inine", "epane", "epine", "ocane", "ocine", "onane", "onine",
			"ecane", "ecine"));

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
			} else if (!(t instanceof Separator && t.getName().equals("" + (char) 8203)))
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
		return ending;
	}

	private Str combineWords(List<ArrayList<Token>> words) {
		for (int i = 0; i < words.size(); i++) {
			if (!isEster(words.get(i)))
				continue;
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
		Str root = null;
		int rootMultiplier = 1;
		ArrayList<List<Token>> endings = new ArrayList<List<Token>>();
		for (int i = words.size(); --i >= 0; ) {
			ArrayList<Token> w = words.get(i);
			if (isEndingWord(w)) {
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
			if (root == null) {
				root = s;
				rootMultiplier = mult;
				continue;
			}
			if (root instanceof EtherStr && s.isSubstituent()) {
				for (Str c : multiply(s, mult))
					root.addSubstituent(null, c, true);
				continue;
			}
			if ((root.cannotBeParent() || root.isDetachedSubstituent() || root.isSubstituentOrSeparate())
					&& !s.cannotBeParent() && rootMultiplier == 1) {
				// "ethanamine hydrochloride": the word on the left is the parent
				Str t = root;
				root = s;
				s = t;
				int m = mult;
				mult = rootMultiplier;
				rootMultiplier = m;
			}
			if (root instanceof Diacetate)
				yleneToDiol(s);
			for (Str c : multiply(s, mult)) {
				c.setSpaceSeparated(true);
				root.addSubstituent(null, c, true);
			}
		}
		if (root == null)
			throw new NameImportException("No structure in name");
		if (!endings.isEmpty())
			throw new NameImportException("Ending without structure: " + endings);
		if (rootMultiplier != 1)
			throw new NameImportException("Multiplied parent");
		return root;
	}

	/**
	 * "butane-1,4-diyl diacetate": the radical points of the alcohol part are the hydroxy groups the
	 * diacetate esterifies.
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
		Str root = buildRoot(t, bounds);
		int end = parseEndings(root, t, bounds[1], t.size(), false);
		if (end != t.size())
			throw new NameImportException("Unexpected token: " + t.get(end));
		root = wrapRoot(root, t, bounds);
		root.setMultiple(1);
		parsePrefixes(root, t, bounds[0]);
		return root;
	}

	private int findRoot(List<Token> t) {
		for (int i = t.size(); --i >= 0; ) {
			Token x = t.get(i);
			if (x instanceof Str && !x.cannotBeParent())
				return i;
			if (x instanceof BracketToken && ((BracketToken) x).toNumbering() == null)
				return i;
			if (x instanceof Number && isNumberRoot(t, i))
				return i;
			if (isHWStem(t, i))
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
			LocantList locants = null;
			if (i >= 1 && isDash(t.get(i)) && t.get(i - 1) instanceof LocantList
					&& !((LocantList) t.get(i - 1)).isStereo()) {
				locants = (LocantList) t.get(i - 1);
				i -= 2;
			}
			root = HantzschWidmanStr.create(locants, atoms, x.getName().intern(), false);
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
		if (s >= 1 && t.get(s - 1).is("cyclo") && t.get(s - 1) instanceof SpecialGroup) {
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
		}
		bounds[0] = s;
		return root;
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

	/** Carbon chain of n atoms numbered 1..n. */
	private static Str chain(String name, int n) {
		StringBuilder smiles = new StringBuilder();
		StringBuilder labels = new StringBuilder(" |$");
		for (int i = 1; i <= n; i++) {
			smiles.append('C');
			labels.append(i).append(i < n ? ";" : "$|");
		}
		return new StructureToken(name, smiles.toString() + labels);
	}

	/**
	 * Ring assemblies ("2,2'-bipyridine") and multiplied parents ("1,1'-oxydibenzene") built around
	 * the root after its endings were added.
	 */
	private Str wrapRoot(Str root, List<Token> t, int[] bounds) {
		int s = bounds[0];
		if (s < 1 || !(t.get(s - 1) instanceof Number) || !root.isCyclic())
			return root;
		Number n = (Number) t.get(s - 1);
		if (n.getNumberType() == Number.Type.LATIN) {
			LocantList locants = null;
			s--;
			if (s >= 2 && isDash(t.get(s - 1)) && t.get(s - 2) instanceof LocantList) {
				locants = (LocantList) t.get(s - 2);
				s -= 2;
			}
			bounds[0] = s;
			Str ra = new RingAssemblyStr(n.getData(), root, locants);
			return ra;
		}
		// the linker group: [locants -] structure [endings]
		int e = s - 1;
		int b = e - 1;
		while (b >= 0 && t.get(b) instanceof EndingToken)
			b--;
		if (b < 0 || !(t.get(b) instanceof Str))
			throw new NameImportException("Multiplier before parent: " + n);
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
			int j = i;
			for (; j < to; j++) {
				Token x = t.get(j);
				if (isDash(x))
					continue;
				if (x instanceof LocantList && ll == null && num == null && !((LocantList) x).isStereo())
					ll = (LocantList) x;
				else if (x instanceof LocantList && ((LocantList) x).isStereo())
					str.addStereo((LocantList) x);
				else if (x instanceof Hydro)
					hydros.add((Hydro) x);
				else if (x instanceof Number && num == null)
					num = (Number) x;
				else
					break;
			}
			if (j == to && ll == null && num == null) {
				for (Hydro h : hydros)
					str.addHydro(h);
				return to;
			}
			if (j == to || !(t.get(j) instanceof EndingToken))
				return i;
			for (Hydro h : hydros)
				str.addHydro(h);
			Suffix suffix = makeSuffix((EndingToken) t.get(j), ll, num);
			suffix.setSpaceSeparated(spaceSeparated);
			str.addSuffix(suffix);
			i = j + 1;
		}
		return i;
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
		if (e.getValue().equals("[ION]"))
			throw new NameImportException("Ion numbering is not supported");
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
	private void parsePrefixes(Str root, List<Token> t, int to) {
		ArrayList<Group> groups = new ArrayList<Group>();
		LocantList locants = null;
		Number multiplier = null;
		int begin = 0;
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
				else
					locants = ll;
				i++;
				continue;
			}
			if (x instanceof Number) {
				if (multiplier != null)
					throw new NameImportException("Unexpected multiplier: " + x);
				multiplier = (Number) x;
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
			} else if (x instanceof Str || x instanceof BracketToken) {
				g.str = toStr(x);
				i = parseEndings(g.str, t, i + 1, to, false);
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
		for (int k = groups.size(); --k >= 0; ) {
			Group g = groups.get(k);
			if (g.hydro != null) {
				addHydro(root, g);
				continue;
			}
			Str parent = root;
			if (k + 1 < groups.size()) {
				Group right = groups.get(k + 1);
				if (g.locants == null && g.multiplier == null && g.end == right.begin && right.str != null
						&& right.locants == null && right.multiplier == null && right.str.isSubstituent())
					parent = right.str;
			}
			attach(parent, g.str, g.locants, g.multiplier);
		}
	}

	private static void addLocantsBefore(Str root, LocantList ll) {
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
	 * the lowest free positions, leaving one carbon between hetero atoms where the ring allows
	 * (two atoms default to 1,3).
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
		int free = ringSize;
		for (boolean u : used)
			if (u)
				free--;
		int step = (atoms.size() - i) * 2 <= free ? 2 : 1;
		int pos = 1;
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
