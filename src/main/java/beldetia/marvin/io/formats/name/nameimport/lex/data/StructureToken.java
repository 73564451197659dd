/*
 * Represents one named fragment met while reading a chemical name. It holds either a SMILES
 * string, which may carry a CXSMILES label block "|$...$|", or a wrapped parsed Structure. While
 * the name is parsed, suffixes, substituents, locants, stereo marks and hydro prefixes are
 * attached to it. Locant lists are placed in a fixed order: first as the locant in the parent,
 * then on a suffix that has no locant yet, then as default locants. hasLocant checks a locant
 * against labels, which are parsed lazily and cached, or otherwise against atom counts. cloneMe
 * hands out the token itself on its first call and copies on later calls.
 */
package beldetia.marvin.io.formats.name.nameimport.lex.data;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.formats.name.nameimport.NameImportException;
import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.lex.StructureLexer;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Annulene;
import beldetia.marvin.io.formats.name.nameimport.parse.data.BenzoFusedSystem;
import beldetia.marvin.io.formats.name.nameimport.parse.data.FusedSystem;
import beldetia.marvin.io.formats.name.nameimport.parse.data.HantzschWidmanSystem;
import beldetia.marvin.io.formats.name.nameimport.parse.data.HeteroChain;
import beldetia.marvin.io.formats.name.nameimport.parse.data.MonoCyclicSpiroSytem;
import beldetia.marvin.io.formats.name.nameimport.parse.data.MultipliedSpiroSystem;
import beldetia.marvin.io.formats.name.nameimport.parse.data.PhenoIneSystem;
import beldetia.marvin.io.formats.name.nameimport.parse.data.PolyCyclicSpiroSystem;
import beldetia.marvin.io.formats.name.nameimport.parse.data.PolyRingSystem;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Suffix;
import beldetia.marvin.io.formats.name.nameimport.parse.data.VonBaeyerSystem;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class StructureToken extends Token implements Cloneable {

	/**
	 * Only the Structure constructor sets this to true; isCyclic and isChain consult structure
	 * only when it is set.
	 */
	public boolean wrap = false; 

	/**
	 * Stays null for wrapped structures, so every check based on SMILES markers, such as
	 * hasDefaultLocants, answers false for them.
	 */
	private String smiles;

	public ArrayList<Suffix> suffixes = null;

	public LocantList locantsBefore = new LocantList();

	public ArrayList<StructureToken> substituents = null;

	/**
	 * Set at most once by tryAddLocantInParent, which refuses to overwrite it; addLocantsBefore
	 * also refuses when it is already set.
	 */
	public LocantList locantInParent = null;

	/**
	 * Null until the first cloneMe, which points it at this token; Object.clone copies the field,
	 * so every later copy points to the same first token.
	 */
	public StructureToken cloneOf;

	public Structure structure;

	public LocantList stereos;

	public ArrayList<Hydro> hydros;

	boolean spaceSeparated = false;

	/**
	 * No space before or after token
	 */
	public boolean explicitSingle = false;

	public boolean isRoot = false;

	public int multiplicity = 1;

	/**
	 * Cache of the labels read from the "|$...$|" block; it stays null when smiles has none, and
	 * setValue resets it so the labels are parsed again.
	 */
	private HashMap<Locant, Boolean> labelMap;

	public StructureToken(String name, String smiles) {
		this.name   = name;
		this.smiles = smiles;
	}

	/**
	 * The name comes from the structure's toString, and smiles stays null.
	 */
	public StructureToken(Structure structure) {
		this.structure = structure;
		this.name = structure.toString();
		wrap = true;
	}

	@Override
	public String getValue() {
		return smiles;
	}

	@Override
	public void setValue(String value) {
		this.smiles = value;
		// Cached labels belong to the old SMILES and must be dropped.
		labelMap    = null;
	}

	/**
	 * A suffix is filtered or rewritten before it is stored: "ane" without a locant is dropped,
	 * and "hydrazide" is folded into an existing sulfonic acid suffix. An unlocated "at" swaps
	 * this token's SMILES for the dictionary acid with its single-bonded oxygens removed; for
	 * example, name "acet" looks up "acetic acid", then "acetoic acid". The call throws if no
	 * oxygen could be removed.
	 */
	public void addSuffix(Suffix suffix) {
		if (suffix.getName().equals("ane") && !suffix.hasLocant()) {
			return;
		}
		if (suffix.is("hydrazide")) {
			// ethansulfonyl
			Suffix sul = getSuffix("sulfonic acid");
			if (sul != null) {
				sul.setName("sulfonic acid hydrazide");
				sul.setValue("S(=O)(=O)NN");
				return;
			}
		}
		if (is("aceton") && (suffix.is("at") || suffix.is("ato"))) {
			throw new NameImportException.ParseException("acetonate is not supported yet");
		}
		if (suffix.is("at") && !suffix.hasLocant()) {
			String acid = StructureLexer.getDict().get(this.name + "ic acid");
			if (acid == null) {
				acid = StructureLexer.getDict().get(this.name + "oic acid");
			}
			if (acid != null) {
				String removedO = removeAllO(acid);
				if (removedO != null && !acid.equals(removedO)) {
					this.smiles = removedO;
				} else {
					throw new NameImportException.ParseException("Unhandled acid: " + name + "ate");
				}
			}
		}

		if (suffixes == null) {
			suffixes = new ArrayList<Suffix>();
		}

		// Default positions for suffixes given without locants: 2 on isopropyl, and 3 and 17 on a
		// doubled androst suffix.
		if (is("isopropyl") && !suffix.hasLocant()) {
			suffix.setLocant(new SimpleLocant(2));
		}
		if (is("androst") && !suffix.hasLocant() && suffix.getMultiplicity() == 2) {
			suffix.setLocant(LocantList.simpleList(3, 17));
		}

		suffixes.add(suffix);
	}

	/**
	 * If the structure (or other suffixes) can have locants, add locant to it.
	 *
	 * @return true if the structure can incorporate the locants.
	 */
	public boolean tryAddLocantsBefore(LocantList locants, boolean ylCheck) {
		if (tryAddLocantInParent(locants)) {
			return true;
		}

		if (tryAddLocantFromSuffix(locants, ylCheck)) {
			return true;
		}

		if (hasDefaultLocants()) {
			locantsBefore = locants;
			return true;
		}
		return false;
	}

	/**
	 * Tries to add the locant in parent.
	 *
	 * Example: piperidine-1-carboxylic acid; the 1 is referring to the "parent" substance (the nitrogen)
	 * not the carboxylic acid substituent.
	 */
	private boolean tryAddLocantInParent(LocantList locants) {
		// Only a list made up entirely of numbers or Greek letters can name a position in the
		// parent.
		if (!(locants.isAllNumGreek())) {
			return false;
		}
		if (locantInParent != null) {
			return false;
		}
		locantInParent = locants;
		return true;
	}

	/**
	 * Suffixes whose names start with "an" are passed over. With ylCheck, meeting a "yl" suffix
	 * first stops the search. Only the first unlocated suffix whose multiplicity equals the size
	 * of the expanded list is tried: a suffix of multiplicity 2 skips a list that expands to one
	 * locant. The search fails outright if any locant in that list cannot be labeled here.
	 */
	private boolean tryAddLocantFromSuffix(LocantList locants, boolean ylCheck) {
		if (suffixes == null) {
			return false;
		}
		for (Suffix e : suffixes) {
			if (e.getName().startsWith("an")) {
				continue;
			}
			if (ylCheck && e.getName().startsWith("yl")) {
				return false;
			}
			if (!e.hasLocant()) {
				LocantList m = locants.expandOMP(e.getMultiplicity());
				if (e.getMultiplicity() != m.size()) {
					continue;
				}
				if (!hasLocants(m)) {
					return false;
				}
				e.setLocant(m);
				return true;
			}
		}
		return false;
	}

	/**
	 * Androst accepts any list without storing it. Otherwise a lone substituent may take the list.
	 * As a last resort the list becomes locantInParent whatever kinds of locant it holds.
	 */
	public boolean addLocantsBefore(LocantList locants) {
		if (is("androst")) {
			return true;
		}
		if (tryAddLocantsBefore(locants, false)) {
			return true;
		}
		if (substituents != null && substituents.size() == 1) {
			if (substituents.get(0).addLocantsBefore(locants)) {
				return true;
			}
		}
		if (locantInParent != null) {
			return false;
		}
		locantInParent = locants;
		return true;
	}

	public void setLocantBefore(Locant locant) {
		locantsBefore.tryAddLocant(locant);
	}

	/**
	 * For an oxy, thio or sulfanyl-yl bridge that already holds one substituent and has no
	 * non-standard valence locant, the new substituent goes to that inner substituent instead. The
	 * very first call only creates the list and skips this branch.
	 */
	public void addSubstituent(Locant locant, StructureToken token) {
		if (substituents == null) {
			substituents = new ArrayList<StructureToken>();
		} else if ((is("oxy") || (is("sulfan") && hasSuffix("yl")) || is("thio")) && substituents.size() == 1) {
			if (hasStandardValenceLocants()) {
				substituents.get(0).addSubstituent(locant, token);
				return;
			}
		}
		if (locant != null) {
			token.locantInParent = LocantList.simpleList(locant);
		}
		substituents.add(token);
	}

	/**
	 * True when there are no suffixes; false as soon as any suffix's first locant is a
	 * NonStdValenceLocant.
	 */
	boolean hasStandardValenceLocants() {
		if (suffixes == null) {
			return true;
		}
		for (Suffix e : suffixes) {
			LocantList l = e.getLocant();
			if (l.hasLocant() && l.getLocant(0) instanceof NonStdValenceLocant) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Clone from substituent
	 */
	public StructureToken cloneMe() {
		return cloneMe(true);
	}

	/**
	 * On the first call the token itself is returned and marked. When cloneSub is true its
	 * substituent list is still rebuilt. Later calls make a shallow Object.clone, so fields such
	 * as locantsBefore, stereos and hydros stay shared with the original.
	 */
	public StructureToken cloneMe(boolean cloneSub) {
		StructureToken s;
		if (cloneOf == null) {
			cloneOf = this;
			s = this;
			if (!cloneSub) {
				return this;
			}
		} else {
			try {
				s = (StructureToken)clone();
				if (structure != null) {
					// Only the structure is deep-copied here.
					s.structure = s.structure.cloneStructure();
				}
			} catch (CloneNotSupportedException e) {
				throw new NameImportException.Failure(e);
			}
		}

		// Each substituent goes through cloneMe(false): one not yet handed out is reused as it is
		// and marked, while one already handed out is copied.
		if (substituents != null) {
			ArrayList<StructureToken> subs = new ArrayList<StructureToken>(s.substituents.size());
			for (StructureToken ss : s.substituents ) {
				subs.add(ss.cloneMe(false));
			}
			s.substituents = subs;
		}
		// The list is new, but its Suffix objects are shared, so setLocant on one is seen by both
		// tokens.
		if (s.suffixes != null) {
			s.suffixes = new ArrayList<Suffix>(s.suffixes);
		}
		return s;
	}

	/**
	 * Follows the same first-call rule, but every substituent is handled with the same rule
	 * recursively.
	 */
	public StructureToken OLDcloneMe() {
		if (cloneOf == null) {
			cloneOf = this;
			return this;
		}
		try {
			StructureToken s = (StructureToken)clone();
			if (structure != null) {
				s.structure = s.structure.cloneStructure();
			}
			//TODO hydros
			if (substituents != null) {
				ArrayList<StructureToken> subs = new ArrayList<StructureToken>(s.substituents.size());
				for (StructureToken ss : s.substituents ) {
					subs.add(ss.OLDcloneMe());
				}
				s.substituents = subs;
			}
			if (s.suffixes != null) {
				s.suffixes = new ArrayList<Suffix>(s.suffixes);
			}
			return s;
		} catch (CloneNotSupportedException e) {
			throw new NameImportException.Failure(e);
		}
	}

	/**
	 * The first list is kept by reference, so later merges through tryAddLocant change the
	 * caller's list as well.
	 */
	public void addStereo(LocantList stereos) {
		if (this.stereos == null) {
			this.stereos = stereos;
		} else {
			this.stereos.tryAddLocant(stereos);
		}
	}

	public void addHydro(Hydro hydro) {
		if (hydros == null) {
			hydros = new ArrayList<Hydro>();
		}
		hydros.add(hydro);
	}

	/**
	 * One cloned Hydro is made for each locant; every locant must be a SimpleLocant, or the cast
	 * throws.
	 */
	public void addHydros(LocantList locants, Hydro hydro) {
		for (Locant l : locants.getLocantsList()) {
			Hydro h = hydro.cloneToken();
			h.setLocant((SimpleLocant) l);
			addHydro(h);
		}
	}

	private String toBasicSmiles() {
		return Util.basicSmiles(smiles);
	}

	public boolean isAcid() {
		if (name.endsWith("ate") || name.endsWith("ite")) {
			return true;
		}
		if (name.endsWith(" acid")) {
			return true;
		}
		return false;
	}

	/**
	 * The check for "hydrate" must come first, since that name ends in "ate" and isAcid would
	 * accept it. A suffix of type 4, or one whose name ends in " acid", also qualifies.
	 */
	public boolean isEsterParent() {
		if (is("hydrate")) {
			return false;
		}
		if (isAcid()) {
			return true;
		}
		if (smiles != null && smiles.indexOf("AminoAcid") != -1 && smiles.indexOf("SpaceAttach:") != -1) {
			return true;
		}
		if (suffixes != null) {
			for (Suffix s : suffixes) {
				if (s.getType() == 4) {
					return true;
				}
				if (s.getName().endsWith(" acid")) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isSalt() {
		if (this.suffixes != null && suffixes.size() == 1 && suffixes.get(0).getName().equals("salt")) {
			return true;
		}
		return false;
	}

	public boolean isCyclic() {
		// A ring-closure digit 1 in the basic SMILES marks a ring; wrapped structures are judged
		// by their ring-system class instead.
		if (toBasicSmiles().indexOf('1') != -1) {
			return true;
		}
		/**
		 * This is a really weak check, that only takes into account the 'wrap' is some cases. In general, there should be
		 * a more flexible way to determine the parsed substance's type.
		 */
		if (wrap) {
			if (structure instanceof HantzschWidmanSystem ||
					structure instanceof FusedSystem ||
					structure instanceof Annulene ||
					structure instanceof BenzoFusedSystem ||
					structure instanceof MonoCyclicSpiroSytem ||
					structure instanceof MultipliedSpiroSystem ||
					structure instanceof PhenoIneSystem ||
					structure instanceof PolyCyclicSpiroSystem ||
					structure instanceof PolyRingSystem ||
					structure instanceof VonBaeyerSystem) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Accepts a single character such as "C", "Cl" or "Br", or one bracket atom that matches the
	 * pattern, such as "[Si]" or "[NH2]". A trailing "|" is dropped first.
	 */
	public boolean isMonoAtomic() {
		String smi = toBasicSmiles();
		if (smi.endsWith("|")) {
			// phenol
			smi = smi.substring(0, smi.length() - 1);
		}
		if (smi.length() == 1) {
			return true;
		}
		if (smi.equals("Cl") || smi.equals("Br")) {
			return true;
		}
		if (smi.matches("\\[[A-Z][a-z]?H?\\d?\\]")) {
			return true;
		}
		return false;
	}

	public boolean isChain() {
		if (wrap) {
			return structure.isChain();
		}
		if (smiles == null) {
			return false;
		}
		if (is("carbin")) { //carbin is chain, but addLocantInParent does not need it
			return false;
		}
		if (is("isobut")) {
			return true;
		}
		return Util.isChain(smiles);
	}

	/**
	 * Return true if the token needs locants added to it.
	 */
	public boolean needsLocant() {
		if (isCyclic() && (hasSuffix("yl") || substituents != null || suffixes != null)) {
			return true;
		}
		return false;
	}

	/**
	 * Also counts "ConnectionPoint:", unlike hasSubstituentMarkers below.
	 */
	public boolean hasDefaultLocants() {
		if (smiles == null) {
			return false;
		}
		return smiles.indexOf("Substituent:")   != -1 ||
				smiles.indexOf("RGroups:")       != -1 ||
				smiles.indexOf("AtomsToReplace:") != -1 ||
				smiles.indexOf("ConnectionPoint:") != -1;
	}

	boolean hasSubstituentMarkers() {
		if (smiles == null) {
			return false;
		}
		return smiles.indexOf("Substituent:")    != -1 ||
				smiles.indexOf("RGroups:")        != -1 ||
				smiles.indexOf("AtomsToReplace:") != -1;
	}

	/**
	 * Strips bond symbols, brackets, hyphens and H; for example, "C=CC#N" becomes "CCCN", whose
	 * length is 4. Parentheses are kept.
	 */
	static String smilesAtoms(String smiles) {
		return smiles.replaceAll("[=#\\[\\]\\-H]", "");
	}

	/**
	 * Without SMILES the count is Integer.MAX_VALUE, so the atom-count limit in hasLocant never
	 * rejects a locant.
	 */
	int countAtoms() {
		if (smiles == null) {
			return Integer.MAX_VALUE;
		}
		if (isMonoAtomic()) {
			return 1;
		}
		return smilesAtoms(toBasicSmiles()).length();
	}

	public boolean getSpaceSeparated() {
		return spaceSeparated;
	}

	public void setSpaceSeparated(boolean spaceSeparated) {
		this.spaceSeparated = spaceSeparated;
	}

	/**
	 * Greek letters become numbers only on non-cyclic tokens; for acids the number from Util is
	 * raised by one.
	 */
	Locant greekToNumbering(Locant locant) {
		if (!locant.isGreekLetter()) {
			return locant;
		}
		if (isCyclic()) {
			return locant;
		}
		int n = Util.greekLetterToNumbering(locant.getValue());
		if (isAcid()) {
			n++;
		}
		return new SimpleLocant(n);
	}

	/**
	 * Two paths. Without labels, a numbered locant must not exceed countAtoms, locant 1 is refused
	 * on a mono-atomic token unless it is "meth" or a non-standard valence, and an atom locant
	 * needs its element in the SMILES or in a suffix. With labels, atom locants always pass and
	 * other locants must be label keys; Greek locants are converted to numbers as a fallback.
	 */
	@Override
	public boolean hasLocant(Locant locant) {
		if (locant.isOrthoMetaPara() && !isCyclic()) {
			return false;
		}
		if (is("sulfonyl")) {
			//aminoxy sulfone
			//But this hyphen should only be dealt with by others
			return false;
		}
		parseLabels();
		if (labelMap == null) {
			locant = greekToNumbering(locant);
			if (locant.isGreekLetter()) {
				return false;
			}
			if (locant instanceof SimpleLocant || locant instanceof StereoNumber) {
				if (is("amine")) {
					//5-aminopentyl sulfuric acid
					return false;
				}
				int l = locant.getValue();
				if (l > countAtoms()) {
					return false;
				}
				if (l == 1 && !locant.isEmpty() && isMonoAtomic() && !is("meth") && !(locant instanceof NonStdValenceLocant)) {
					return false;
				}
			}
			if (locant instanceof AtomLocant) {
				AtomLocant al = (AtomLocant)locant;
				return smilesAtoms(toBasicSmiles()).contains(al.getAtomSymbol()) || suffixContainsAtom(al);
			}
			return true;
		}
		if (locant instanceof AtomLocant) {
			AtomLocant al = (AtomLocant)locant;
			if (suffixContainsAtom(al)) {
				return true;
			}
			return true;
		}
		if (labelMap.containsKey(locant)) {
			return true;
		}
		if (locant.isGreekLetter()) {
			locant = greekToNumbering(locant);
			return labelMap.containsKey(locant);
		}
		return false;
	}

	/**
	 * An atom locant also matches when the element appears in the stripped SMILES of any suffix.
	 */
	boolean suffixContainsAtom(AtomLocant locant) {
		if (suffixes != null) {
			for (Suffix s : suffixes) {
				if (smilesAtoms(s.getValue()).contains(locant.getAtomSymbol())) {
					return true;
				}
			}
		}
		if (locant.getAtomSymbol() == "N") {
			//O-2-aminopropanethioate
			if (substituents != null) {
				for (StructureToken sub : substituents) {
					if (sub.is("amino")) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns true if all locants can be labeled in this structure.
	 *
	 */
	public boolean hasLocants(LocantList locants) {
		if (locants == null) {
			return true;
		}
		for (Locant locant : locants.getLocantsList()) {
			if (!hasLocant(locant)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Entries are read from the last "|$" to the first "$|" and split on ";" or ","; empty entries
	 * are skipped. For example, "1;2;" gives keys for 1 and 2 only.
	 */
	private void parseLabels() {
		if (labelMap != null) {
			return;
		}
		String s = smiles;
		if (s == null) {
			return;
		}
		if (s.indexOf("|$") == -1) {
			return;
		}
		labelMap = new HashMap<>();
		int start = s.lastIndexOf("|$") + 2;
		int end   = s.indexOf("$|");
		String[] loc = s.substring(start, end).split("[;,]");
		for (int i = 0; i < loc.length; i++) {
			if (loc[i].length() > 0) {
				labelMap.put(parseLocant(loc[i]), Boolean.TRUE);
			}
		}
	}

	/**
	 * Each trailing ' adds one prime and each " adds two; for example, "2''" becomes locant 2 with
	 * a prime count of 2.
	 */
	SimpleLocant parseLocant(String loc) {
		int val = 0;
		while (loc.endsWith("'")) {
			val++;
			loc = loc.substring(0, loc.length() - 1);
		}
		while (loc.endsWith("\"")) {
			val += 2;
			loc = loc.substring(0, loc.length() - 1);
		}
		return new SimpleLocant(Util.stringToLocant(loc), val);
	}

	/**
	 * When asked for "yl", a token whose own name ends in "yl" also counts.
	 */
	public boolean hasSuffix(String suffix) {
		if (suffix == "yl") {
			if (getName().endsWith("yl")) {
				return true;
			}
		}
		return getSuffix(suffix) != null;
	}

	public Suffix getSuffix(String name) {
		if (suffixes == null) {
			return null;
		}
		for (Suffix e : suffixes) {
			if (Util.isName(e.getName(), name)) {
				return e;
			}
		}
		return null;
	}

	/**
	 * Only the first suffix that matches is removed.
	 */
	public boolean removeSuffix(String name) {
		Suffix e = getSuffix(name);
		if (e == null) {
			return false;
		}
		suffixes.remove(e);
		return true;
	}

	/**
	 * Returns true if we can add a substituent to the first atom e.g. [Si].
	 */
	public boolean firstAtomSubstituable() {
		try {
			return MolImporter.importMol(smiles).getAtom(0).getImplicitHcount() > 0;
		} catch (MolFormatException e) {
			return true;
		}
	}

	/**
	 * indexOf from i finds any "[O-]" at or after i, so the first hit while i goes down is the
	 * last occurrence. For example, "CC(=O)[O-]" starts at i = 6 and becomes "CC(=O)" plus the
	 * replacement. An occurrence at index 0 is never reached.
	 */
	public boolean replaceLastO(String replacement) {
		for (int i = smiles.length() - 4; i >= 1; i--) {
			if (smiles.indexOf("[O-]", i) != -1) {
				smiles = smiles.substring(0, i) + replacement + smiles.substring(i + 4);
				return true;
			}
		}
		return false;
	}

	/**
	 * With a label block the molecule is edited, so the labels survive. Otherwise the "(O)"
	 * branches are cut from the text; for example, "CC(O)=O" becomes "CC=O".
	 */
	static String removeAllO(String smiles) {
		if (smiles.indexOf("|$") != -1) {
			try {
				Molecule m = MolImporter.importMol(smiles, "cxsmiles");
				boolean needsChange = false;
				// The loop runs from the highest index down, so removing an atom does not shift
				// atoms that are still to be visited.
				for (int i = m.getAtomCount(); --i >= 0;) {
					MolAtom a = m.getAtom(i);
					if (a.getAtno() == 8 && a.getBondCount() == 1 && a.getBond(0).getType() == MolBond.SINGLE) {
						needsChange = true;
						m.removeAtom(a);
					}
				}
				// Null tells addSuffix that no oxygen could be removed, and it then throws.
				if (!needsChange) {
					return null;
				}
				return m.exportToFormat("cxsmiles");
			} catch (MolFormatException e) {
				throw new NameImportException.Failure(e);
			} catch (IOException e) {
				throw new NameImportException.Failure(e);
			}
		}

		return smiles.replaceAll("\\(O\\)", "");
	}

	public boolean nameEndsWith(String suffix) {
		return name != null && name.endsWith(suffix);
	}

	/**
	 * Chains, heterochains and rings accept "ane", and so do single atoms whose periodic-table
	 * column lies between 13 and 17. An import failure becomes a RuntimeException.
	 */
	public boolean acceptsAne() {
		if (isChain() || structure instanceof HeteroChain) {
			return true;
		}
		if (isMonoAtomic()) {
			String smi = toBasicSmiles();
			try {
				int n = MolImporter.importMol(smi, "smiles").getAtom(0).getAtno();
				int col = PeriodicSystem.getColumn(n);
				return col >= 13 && col <= 17;
			} catch (MolFormatException e) {
				throw new RuntimeException(e);
			}
		}
		if (isCyclic()) {
			return true;
		}
		return false;
	}
}
