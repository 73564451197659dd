/*
 * Turns a dictionary value, made of SMILES text optionally followed by tab-separated options, into
 * a structure token, and adjusts it while a chemical name is parsed. The static create factory
 * inspects the name and value to pick a specialised Str subclass, and otherwise builds a plain
 * StructureToken, whose constructor strips trailing markers and splits the SMILES from the
 * options. Suffixes and neighbouring atom tokens may later rewrite the SMILES, options or name
 * through addSuffix, consumeAtom and replaceLastO. generate applies the stored options before the
 * superclass generation runs. Several predicates answer from the SMILES text itself rather than
 * from a built molecule.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.formats.name.nameexport.Chem;
import beldetia.marvin.io.formats.name.util.TextUtils;
import beldetia.naming.n2s.NameImportException;
import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.UtilLegacy;
import beldetia.naming.n2s.parse.ElementStr;
import beldetia.naming.n2s.parse.HeteroAtomStr;
import beldetia.naming.n2s.parse.Suffix;
import beldetia.naming.n2s.util.Formats;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.io.IOException;
import java.util.ArrayList;

public class StructureToken extends Str implements Cloneable {

	/**
	 * Text before the first tab of the value, possibly with a CXSMILES " |$...$|" label block;
	 * replaced by setValue, resetValue, consumeAtom and replaceLastO.
	 */
	private String smiles;

	/**
	 * Tab-separated "Key: value" entries after the first tab, or null when the value has no tab;
	 * read by hasDefaultLocants and applied by parseOptions during generate.
	 */
	private String options;
	private boolean separateFragment = false;
	/**
	 * Set by a trailing " |$subOrSeparate$|" marker; makes the token report itself separate,
	 * report no radical bond (-1) and never act as an ester parent.
	 */
	private boolean subOrSeparate = false;
	/**
	 * Starts from the name ending and is later forced true by "ane", "ene" or "ylene" suffixes in
	 * addSuffix.
	 */
	private boolean isParentOnly;

	LocantList defaultStereos; // "Structure options: Stereo" are alternative
																// syntax for "structure:$alpha"

	protected int defaultStereo;

	/**
	 * Checks run in a fixed order and the first match wins: exact names, then a "%" value prefix,
	 * then tab-separated type tags, then value prefix or suffix markers, then the hydrazone name
	 * test, with a plain StructureToken as the fallback.
	 */
	public static Str create(String name, String value) {
		if (name.equals("anhydride")) {
			return new Anhyride();
		} else if (name.equals("oxime") || name.equals("monoxime") || name.equals("monooxime")) {
			return new OximeStr(name, value);
		} else if (name.equals("diacetate")) {
			return new Diacetate(value);
		} else if (name.equals("nitrate")) {
			return new Nitrate(value);
		} else if (name.equals("nor")) {
			return new Nor();
		} else if (name.equals("thiomethyl")) {
			return new Thiomethyl(value);
		} else if (value.startsWith("%")) {
			return new SpecialStr(name, value.substring(1));
		} else {
			String queryType = isType(value, "Query");
			if (queryType != null) {
				return new MarkushStr(name, queryType);
			}

			String nucleobaseType = isType(value, "NucleoBase");
			if (nucleobaseType != null) {
				return new Nucleoside(name, nucleobaseType);
			}

			String aminoAcidType = isType(value, "AminoAcid");
			if (aminoAcidType != null) {
				return new AminoAcidStr(name, aminoAcidType);
			}

			String ketoPyranoseType = isType(value, "KetoPyranose");
			if (ketoPyranoseType != null) {
				return new Sugar(name, ketoPyranoseType, Sugar.Kind.KetoPyranose);
			}

			String ketoFuranoseType = isType(value, "KetoFuranose");
			if (ketoFuranoseType != null) {
				return new Sugar(name, ketoFuranoseType, Sugar.Kind.KetoFuranose);
			}

			String sugarType = isType(value, "Sugar");
			if (sugarType != null) {
				return new Sugar(name, sugarType);
			}

			if (value.startsWith("|")) {
				return HeteroAtomStr.create(name, value.substring(1), true);
			} else if (value.endsWith(" |$element$|")) {
				// 12 is the length of " |$element$|", so only the text before that marker reaches
				// ElementStr.
				return ElementStr.create(name, value.substring(0, value.length() - 12));
			} else if (HydrazoneStr.isHydrazoneClass(name)) {
				return new HydrazoneStr(name, value);
			} else {
				return new StructureToken(name, value);
			}
		}
	}

	/**
	 * Returns null when "\t" + type is absent, otherwise the value with that tag field removed. If
	 * the tag is the last field, only the text before its tab is kept, e.g. "CCO\tQuery" gives
	 * "CCO". Otherwise the tab is kept and the rest is appended trimmed, e.g. "CCO\tQuery\tX":
	 * start 3, end 9, giving "CCO\t" + "X".
	 */
	private static String isType(String value, String type) {
		int start = value.indexOf("\t" + type);
		if (start == -1) {
			return null;
		}
		int end = value.indexOf('\t', start + 1);
		if (end == -1) {
			return value.substring(0, start);
		} else {
			return value.substring(0, start + 1) + value.substring(end + 1).trim();
		}
	}

	public StructureToken(String name, String value) {
		// A ":CANON" value carries the name as its last tab field, e.g. "CCO\tethanol:CANON"
		// yields name "ethanol" and value "CCO".
		if (value.endsWith(":CANON")) {
			String s = value.substring(0, value.lastIndexOf(':'));
			int tab = s.lastIndexOf('\t');
			name = s.substring(tab + 1);
			value = s.substring(0, tab);
		}

		this.name = name;
		// E.g. "ethane" and "ethene" are parent-only, while "ethylidene" is not.
		isParentOnly = (name.endsWith("ane") || (name.endsWith("ene") && !name.endsWith("ylidene")));

		// Each marker cut truncates the value at its first " |$", so any label block before the
		// marker is dropped as well.
		if (value.endsWith(" |$separate$|")) {
			separateFragment = true;
			value = value.substring(0, value.indexOf(" |$"));
		}
		if (value.endsWith(" |$subOrSeparate$|")) {
			subOrSeparate = true;
			value = value.substring(0, value.indexOf(" |$"));
		}

		// Only the first tab splits; any later tabs stay inside options and are split again by
		// parseOptions.
		int tab = value.indexOf('\t');
		if (tab == -1) {
			smiles = value;
		} else {
			smiles = value.substring(0, tab);
			options = value.substring(tab + 1);
		}
	}

	@Override
	int getRadicalBond() {
		if (subOrSeparate) {
			return -1;
		}
		return super.getRadicalBond();
	}

	/**
	 * Parse failures are rethrown unchecked. Each atom's alias falls back to its extra label, and
	 * alias keywords then drive default hydrogens, the mergeWithO/mergeWithN properties and, for
	 * names ending in "ate", ester-oxygen charging.
	 */
	@Override
	public Molecule createParentMolecule() {
		Molecule molecule;
		try {
			molecule = Util.parseSmilesOrAny(smiles);
		} catch (MolFormatException e) {
			throw new RuntimeException(e);
		}
		boolean isAte = name.endsWith("ate");
		for (MolAtom atom : molecule.getAtomArray()) {
			if (atom.getAliasstr() == null) {
				atom.setAliasstr(atom.getExtraLabel());
			}
			String aliasstr = atom.getAliasstr();
			if (aliasstr != null) {
				if (aliasstr.contains("defHydro")) {
					Util.enableDefaultHydro(atom);
				}
				if (aliasstr.contains("mergeWithO")) {
					atom.putProperty("mergeWithO", Boolean.TRUE);
				}
				if (aliasstr.contains("mergeWithN")) {
					atom.putProperty("mergeWithN", Boolean.TRUE);
				}
				if (isAte) {
					changeAsPartOfAteStructure(atom, aliasstr);
				}
			}

			// Remove dummy atoms which if not parsed
			if (atom.getAtno() == 134 && molecule.getAtomCount() > 1) {
				molecule.removeAtom(atom);
			}
			// Atoms with atomic number 138 are removed only when this token has no parent.
			if (!hasParent() && atom.getAtno() == 138) {
				molecule.removeAtom(atom);
			}
		}
		return molecule;
	}

	/**
	 * Only oxygen atoms whose alias contains "ester" get charge -1 and a fresh valence check;
	 * every other atom is left as it is.
	 */
	public static void changeAsPartOfAteStructure(MolAtom atom, String aliasstr) {
		if (atom.getAtno() == 8) {
			if (aliasstr != null && aliasstr.contains("ester")) {
				atom.setCharge(-1);
				atom.valenceCheck();
			}
		}
	}

	@Override
	public String getValue() {
		return smiles;
	}

	@Override
	public void setValue(String value) {
		this.smiles = value;
	}

	/**
	 * Unlike setValue, this also calls resetMol after replacing the SMILES.
	 */
	@Override
	void resetValue(String value) {
		this.smiles = value;
		resetMol();
	}

	/**
	 * Consumes only the special "n" locant, and only on an unmodified token that allows a normal
	 * form; e.g. "n-butyl" is accepted, while "n-methyl" is not and returns false.
	 */
	@Override
	public boolean consume(LocantList ll, int multiplier) {

		if (ll.is(SpecialLocant.n) && !isModified()) {
			if (canHaveNormalForm()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * "butyr" and "valer" names qualify outright, "meth", "eth" and "acet" never do, and every
	 * other name qualifies only as a straight carbon chain.
	 */
	private boolean canHaveNormalForm() {
		if (name.startsWith("butyr") || name.startsWith("valer")) {
			return true;
		} else if (is("meth") || is("eth") || is("acet")) {
			return false;
		} else if (isStraightChain()) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean isParentOnly() {
		return isParentOnly;
	}

	/**
	 * Check order matters: an unlocanted "ane" returns without passing the suffix to the
	 * superclass, while "ene" and "ylene" mark the token parent-only and continue.
	 */
	@Override
	public void addSuffix(Suffix suffix) {
		if (suffix.is("ane") && !suffix.hasLocant()) {
			isParentOnly = true;
			return;
		}
		if (suffix.is("ene") || suffix.is("ylene")) {
			isParentOnly = true;
		}
		if (is("aceton") && (suffix.is("ate") || suffix.is("ato"))) {
			throw new NameImportException.ParseException("acetonate is not supported yet");
		}
		// An unlocanted "ate" first looks up "<name>ic acid", then "<name>oic acid"; a hit
		// replaces this token's SMILES and renames it, and the suffix is not added. A value that
		// contains a tab is rejected.
		if (suffix.is("ate") && !suffix.hasLocant()) {
			String value = NewStructureLexer.getValue(name + "ic acid");
			if (value == null) {
				value = NewStructureLexer.getValue(name + "oic acid");
			}

			// The lookup inside the condition runs only when both acid lookups failed; a hit turns
			// the suffix into an ester-labelled carboxylate, and the suffix is then added
			// normally.
			if (value == null && (value = NewStructureLexer.getValue(name + "ic")) != null) {
				suffix.setValue("C(=O)[O-] |$;;ester$|");
			} else if (value != null) {
				if (value.contains("\t")) {
					throw new NameImportException.ParseException("Unhandled acid: " + name + "ate");
				}
				resetValue(value);
				setName(getName() + "ate");
				return;
			}
		}
		// Default locants: an unlocanted isopropyl suffix goes on position 2, and an unlocanted
		// androst suffix with multiplicity 2 goes on positions 3 and 17.
		if (is("isopropyl") && !suffix.hasLocant()) {
			suffix.setLocant(new SimpleLocant(2));
		}
		if (is("androst") && !suffix.hasLocant() && suffix.getMultiplicity() == 2) {
			suffix.setLocant(LocantList.simpleList(3, 17));
		}

		// A thiophen token with an "ol" suffix is rewritten to a fixed SMILES and renamed, and the
		// suffix itself is not added.
		if (is("thiophen") && suffix.is("ol")) {
			setName("thiophenol");
			setValue("Sc1ccccc1 |$;1;2;3;4;5;6$|");
			return;
		}

		super.addSuffix(suffix);
	}

	public String basicSmiles() {
		return UtilLegacy.basicSmiles(smiles);
	}

	@Override
	public boolean isEsterParent(boolean suffixOnly) {
		if (subOrSeparate) {
			return false;
		}
		if (!suffixOnly && is("glycol")) {
			return true;
		}
		return super.isEsterParent(suffixOnly);
	}

	@Override
	public boolean isCyclic() {
		// Any '1' in the basic SMILES counts as a ring closure, e.g. "C1CCCCC1"; otherwise the
		// superclass decides.
		if (basicSmiles().indexOf('1') != -1) {
			return true;
		}
		return super.isCyclic();
	}

	@Override
	public boolean isMonoAtomic() {
		// A known parent atom count settles the answer; the text tests below run only when that
		// count is 0 or less.
		int numParentAtoms = getNumParentAtoms();
		if (numParentAtoms > 1) {
			return false;
		} else if (numParentAtoms == 1) {
			return true;
		}

		String s = basicSmiles();

		if (s.length() == 1) {
			return true;
		}

		if (s.equals("Cl") || s.equals("Br")) {
			return true;
		}

		// Hydrogen is excluded before the bracket test, so it returns false even when written in
		// brackets.
		if (is("hydrogen")) {
			return false;
		}

		// short bracketed single atom, e.g. [Na+]
		if (s.charAt(0) == '[' && s.length() <= 6 && s.charAt(s.length() - 1) == ']') {
			return true;
		}

		return false;
	}

	@Override
	public boolean isElement() {
		// Only the short bracketed form counts as an element, e.g. "[Fe]" is one and "C" is not.
		String s = basicSmiles();

		if (is("hydrogen")) {
			return false;
		}

		// short bracketed single atom, e.g. [Na+]
		if (s.charAt(0) == '[' && s.length() <= 6 && s.charAt(s.length() - 1) == ']') {
			return true;
		}

		return false;
	}

	// true if linear carbon chain
	public boolean isStraightChain() {
		if (smiles == null) {
			return false;
		}
		if (name.startsWith("iso")) {
			return false;
		}
		// Removing every "C" must leave nothing or only a label block: "CCCC" gives "" (true),
		// "CCCC |$1;2$|" gives " |$1;2$|" (true), and "CC(C)C" gives "()" (false).
		String s = smiles.replace("C", "");
		return s.length() == 0 || s.startsWith(" ");
	}

	@Override
	public boolean isChain() {
		if (smiles == null) {
			return false;
		}
		// The name overrides come before the SMILES test: "carbin" is never a chain and "isobut"
		// always is.
		if (is("carbin")) {
			return false;
		}
		if (is("isobut")) {
			return true;
		}

		return UtilLegacy.isChain(smiles);
	}

	@Override
	public boolean hasDefaultLocants() {
		if (options == null) {
			return false;
		}
		// True when the options hold any of five keys; hasOneDefaultLocant tests the same keys
		// except ConnectionPoint and DoubleBonds.
		return options.indexOf("Substituent:") != -1 || options.indexOf("RGroups:") != -1
				|| options.indexOf("AtomsToReplace:") != -1 || options.indexOf("ConnectionPoint:") != -1
				|| options.indexOf("DoubleBonds:") != -1;
	}

	boolean hasOneDefaultLocant() {
		if (options == null) {
			return false;
		}
		return options.indexOf("Substituent:") != -1 || options.indexOf("RGroups:") != -1
				|| options.indexOf("AtomsToReplace:") != -1;
	}

	@Override
	public void setDefaultBondLocants(LocantList ll, int bondCount) {
		// Two unlocanted bonds on a "buta" token default to positions 1 and 3.
		if (is("buta") && bondCount == 2) {
			ll.tryAddLocant(new SimpleLocant(1));
			ll.tryAddLocant(new SimpleLocant(3));
		}
	}

	@Override
	public LocantList getStereos() {
		// Explicit stereo descriptors win over the ones parsed from the Stereo option.
		if (_stereos != null) {
			return _stereos;
		}
		return defaultStereos;
	}

	@Override
	int getDefaultStereo() {
		return defaultStereo;
	}

	/**
	 * Greek-letter locants on acyclic tokens become numbers, shifted up by one for acids; cyclic
	 * tokens and other locants are returned unchanged.
	 */
	Locant reinterpretLocantAsNumber(Locant x) {
		if (x.isGreekLetter() && !isCyclic()) {
			int greekLetterToNumbering = UtilLegacy.greekLetterToNumbering(x.getValue());
			if (isAcid()) {
				greekLetterToNumbering += 1;
			}
			x = new SimpleLocant(greekLetterToNumbering);
		}
		return x;
	}

	@Override
	public boolean hasLocantForSubstituent(Locant x) {
		// Ortho/meta/para locants are refused for tokens with default locants unless locants were
		// given before the name or the token is toluene, toluol or veratrole.
		if (x.isOrthoMetaPara() && hasDefaultLocants()) {
			if (!locantsBefore.hasLocant() && !is("toluene") && !is("toluol") && !is("veratrole")) {
				return false;
			}
		}
		return super.hasLocantForSubstituent(x);
	}

	/**
	 * Empty text gives null. Trailing primes are stripped first (each adds 1), then trailing
	 * double quotes (each adds 2), so "4''" becomes locant "4" with multiplicity 2.
	 */
	public static SimpleLocant parseLocant(String s) {

		if (s.length() == 0) {
			return null;
		}
		int multiplicity = 0;
		while (s.endsWith("'")) {
			multiplicity++;
			s = s.substring(0, s.length() - 1);
		}
		while (s.endsWith("\"")) {
			multiplicity += 2;
			s = s.substring(0, s.length() - 1);
		}
		int stringToLocant = UtilLegacy.stringToLocant(s);
		return new SimpleLocant(stringToLocant, multiplicity);
	}

	@Override
	public boolean firstAtomSubstituable() {
		try {
			// A parse failure is swallowed, and the first atom is then treated as substitutable.
			return Formats.importCxSmiles(smiles).getAtom(0).getImplicitHcount() > 0;
		} catch (MolFormatException e) {
		}
		return true;
	}

	public boolean replaceLastO(HeteroAtomStr o) {
		// Scanning down from the last possible start, the first index from which "[O-]" is still
		// found is the start of its last occurrence, and that occurrence is the one replaced.
		for (int index = smiles.length() - 4; index >= 1; index--) {
			if (smiles.indexOf("[O-]", index) != -1) {
				String s = o.getSymbol();
				if (s.length() == 0) {
					throw new RuntimeException("Wrong replacement: " + o);
				}
				// Elements whose standard valence is not 1 are written charged, e.g. S gives
				// "[S-]", while a valence-1 element gives a bare bracket atom.
				if (Chem.standardValence(o.getAtno()) != 1) {
					s += "-";
				}
				smiles = smiles.substring(0, index) + "[" + s + "]" + smiles.substring(index + 4);
				return true;
			}
		}
		return false;
	}

	// Gives null if no more O needed to be removed
	static String removeAllO(String smiles) {
		if (smiles.indexOf("|$") != -1) {
			try {
				Molecule m = MolImporter.importMol(smiles, "cxsmiles");
				boolean ok = false;
				for (int n = m.getAtomCount(); --n >= 0;) {
					MolAtom atom = m.getAtom(n);
					if (atom.getAtno() == 8) {
						if (atom.getBondCount() == 1) {
							if (atom.getBond(0).getType() == MolBond.SINGLE) {
								ok = true;
								m.removeAtom(atom);
							}
						}
					}
				}
				if (!ok) {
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

	@Override
	public boolean acceptsAne() {
		if (isChain()) {
			return true;
		}

		// A mono-atomic token accepts "ane" only when its element lies in periodic columns 13 to
		// 17.
		if (isMonoAtomic()) {
			// monoatomic examples:
			// carbon nitride
			// ditellurium
			String s = basicSmiles();
			try {
				beldetia.struc.Molecule molecule = MolImporter.importMol(s, "smiles");
				int column = beldetia.struc.PeriodicSystem.getColumn(molecule.getAtom(0).getAtno());
				return column >= 13 && column <= 17;
			} catch (MolFormatException ex) {
				throw new RuntimeException(ex);
			}
		}
		return super.acceptsAne();
	}

	@Override
	public void generate() {
		// A bare "quinol" with no suffix and no parent is replaced by a fixed diol SMILES before
		// the options are parsed.
		if (is("quinol") && suffixCount() == 0) {
			if (!hasParent()) {
				resetValue("Oc1ccc(O)cc1 |$;1;2;3;4;;5;6$|");
			}
		}
		// Options are applied to the molecule and the token is validated before the superclass
		// generation runs.
		parseOptions();
		checkValidity();
		super.generate();
	}

	private void checkValidity() {
		// "phen" with no suffix is rejected outright.
		if (is("phen") && suffixCount() == 0) {
			throw new RuntimeException("phen");
		}
	}

	@Override
	public boolean isSeparate() {
		if (is("ammonium") && spaceSeparated) {
			return true;
		}
		if (is("nitrite")) {
			return true;
		}

		if (subOrSeparate) {
			return true;
		}
		// Once the ammonium, nitrite and subOrSeparate cases are past, a token with substituents
		// is never separate; without them, a parent that is a single metal atom is.
		if (substituents != null) {
			return false;
		}
		Molecule m = getParentMol();
		if (m.getAtomCount() == 1 && PeriodicSystem.isMetal(m.getAtom(0).getAtno())) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isSeparateFragment() {
		return separateFragment;
	}

	@Override
	public boolean isSubstituentOrSeparate() {
		if (subOrSeparate) {
			return true;
		}
		return super.isSubstituentOrSeparate();
	}

	@Override
	protected void connectToParent(Str parent) {
		// Twice-connecting tokens need exactly two parent locants. The fragment is fused into the
		// parent molecule, and end1 and end2 are bonded to the atoms at the first and second
		// locant; two different locants that resolve to one atom are rejected.
		if (connectsTwiceToParent()) {
			if (locantInParent == null || locantInParent.size() != 2) {
				throw new RuntimeException("Invalid end1/2");
			}
			Molecule structure = this.getMol();
			MolAtom end1 = getAtom(SpecialLocant.end1);
			MolAtom end2 = getAtom(SpecialLocant.end2);
			Molecule parentMol = parent.getMol();
			fuseCleared(parentMol, structure);

			Locant a = locantInParent.getLocant(0);
			Locant b = locantInParent.getLocant(1);
			MolAtom atom1 = parent.getAtom(a);
			MolAtom atom2 = parent.getAtom(b);
			if (atom1 == atom2 && !a.equals(b)) {
				throw new RuntimeException("Invalid ring creation using end1/2");
			}
			parentMol.add(new MolBond(end1, atom1));
			parentMol.add(new MolBond(end2, atom2));
			return;
		}
		// Only an unmodified carbonyl gets the merge property, set on its first atom.
		if (is("carbonyl") && !isModified()) {
			getMol().getAtom(0).putProperty("merge", Boolean.TRUE);
		}
		// Boc and Fmoc groups without a parent locant connect to the atom returned by
		// getSingleSubsituable(7); when that is null they fall through to the default connection.
		if (locantInParent == null && isAmineProtectingGroup()) {
			MolAtom singleSubsituable = parent.getSingleSubsituable(7);
			if (singleSubsituable != null) {
				parent.connect(this, singleSubsituable);
				return;
			}
		}
		super.connectToParent(parent);
	}

	private boolean isAmineProtectingGroup() {
		return is("boc") || is("fmoc");
	}

	private void parseOptions() {
		if (options == null) {
			return;
		}
		// Each entry is split at its first ':'. The key is trimmed and interned so the ==
		// comparisons with literals in handleOption match, and an entry with no ':' passes a null
		// value.
		for (String option : TextUtils.split(options, '\t')) {
			String[] opts = TextUtils.splitFirst(option, ':');
			assert opts != null : "Wrong option format: " + option;
			handleOption(opts[0].trim().intern(), (opts.length == 1) ? null : opts[1].trim());
		}
	}

	/**
	 * The Chain key is accepted and ignored, and any key not handled here throws.
	 */
	private void handleOption(String key, String value) {

		if (key == "Hydrogens") {
			// One hydrogen is added at the given locant, and only when the token has no hydro
			// count of its own.
			if (hydroCount() == 0) {
				hydrogenize(getAtom(parseLocant(value)), 1);
			}
			return;
		}

		if (key == "AtomsToReplace") {

			String[] split = TextUtils.split(value, ' ');
			ArrayList<Locant> list;
			// When the locants written before the name match the entry count, they replace the "@"
			// locants in order and are cleared so they are not applied again.
			if (locantsBefore != null && locantsBefore.size() == split.length) {
				list = locantsBefore.getLocantsList();
				locantsBefore = null;
			} else {
				list = null;
			}
			for (String s : split) {
				String[] split2 = TextUtils.split(s, '@');
				String element = split2[0];
				Locant locant;
				if (list != null) {
					locant = list.remove(0);
				} else {
					locant = parseLocant(split2[1]);
				}
				MolAtom atom = getAtom(locant);
				int atomicNumber = PeriodicSystem.getAtomicNumber(element);
				changeAtom(atom, atomicNumber);
				atom.valenceCheck();
			}
			return;
		}

		if (key == "FixOxoGroup") {
			String[] split = TextUtils.split(value, ' ');
			for (String s : split) {
				MolAtom atom = getAtom(parseLocant(s));
				MolAtom oxygen = new MolAtom(8);
				getParentMol().add(oxygen);
				getParentMol().add(new MolBond(atom, oxygen, MolBond.DOUBLE));
			}
			return;
		}

		if (key == "Substituent") {
			String[] split = TextUtils.split(value, ' ');
			ArrayList<Locant> arrayList = null;
			if (locantsBefore != null) {
				// For xylene the earlier locants are marked ortho/meta/para, then expanded to the
				// entry count, and they are used only if the counts then match.
				if (is("xylene")) {
					locantsBefore.isOrthoMetaPara = true;
				}
				locantsBefore = locantsBefore.expandOMP(split.length);
				if (locantsBefore.size() == split.length) {
					arrayList = locantsBefore.getLocantsList();
					locantsBefore = null;
				}
			}
			for (String s : split) {
				String[] split2 = TextUtils.split(s, '@');
				String smiles = split2[0];
				Locant locant;
				if (arrayList != null) {
					locant = arrayList.remove(0);
				} else {
					locant = parseLocant(split2[1]);
				}
				MolAtom atom = getAtom(locant);
				int bondType = 1;
				// A leading "=" on an entry such as "=O@3" bonds the fragment with a double bond
				// instead of a single one.
				if (smiles.startsWith("=")) {
					bondType = 2;
					smiles = smiles.substring(1);
				}
				Molecule mol;
				try {
					// Entries are split on spaces, so a label block is written without its leading
					// space, and the space is restored here before CXSMILES import.
					mol = MolImporter.importMol(smiles.replace("|$", " |$"), "cxsmiles");
				} catch (MolFormatException ex) {
					throw new RuntimeException(ex);
				}
				getParentMol().fuse(mol);
				// The fragment's first atom is the attachment point, and any fragment atoms that
				// carry locants are registered afterwards.
				addBond(atom, mol.getAtom(0), bondType, new StructureToken(smiles, smiles));
				for (MolAtom atom2 : mol.getAtomArray()) {
					if (atom2.getAliasstr() == null) {
						atom2.setAliasstr(atom2.getExtraLabel());
					}
					if (getLocant(atom2) != null) {
						registerLocants(atom2);
					}
				}
			}
			return;
		}

		if (key == "Stereo") {
			defaultStereos = parseStereos(value);
			return;
		}

		if (key == "StereoD") {
			defaultStereo = StereoNumber.STEREO_D;
			return;
		}

		if (key == "StereoL") {
			defaultStereo = StereoNumber.STEREO_L;
			return;
		}

		if (key == "Chain") {
			return;
		}

		if (key == "DoubleBonds") {
			String[] split = TextUtils.split(value, ' ');
			LocantList ll;
			if (locantsBefore != null && locantsBefore.size() == split.length) {
				ll = locantsBefore;
				locantsBefore = null;
			} else {
				ll = new LocantList();
				for (String s : split) {
					ll.addLocant(parseLocant(s));
				}
			}

			// Each locant must name an existing single bond, which becomes double; a missing bond
			// or any other bond type throws.
			for (Locant locant : ll.getLocantsList()) {
				MolBond bond = this.getBond(locant);
				if (bond == null) {
					throw new RuntimeException("Double bond not found: " + locant);
				}
				if (bond.getType() == MolBond.SINGLE) {
					bond.setType(MolBond.DOUBLE);
				} else {
					throw new RuntimeException("Wanted to set double bond when type is " + bond.getType());
				}
			}

			return;
		}

		throw new RuntimeException("Unhandled structure option: " + key);
	}

	private LocantList parseStereos(String value) {
		LocantList ll = new LocantList();
		for (String s : TextUtils.split(value, ' ')) {
			ll.tryAddLocant(parseStereo(s));
		}
		return ll;
	}

	private Locant parseStereo(String value) {
		// The last character is the descriptor and the rest is the locant, e.g. "2R" gives locant
		// 2 with 'R'.
		char c = value.charAt(value.length() - 1);
		SimpleLocant locant = parseLocant(value.substring(0, value.length() - 1));
		return new StereoNumber(locant, c);
	}

	@Override
	public boolean consumeAtom(Str atom, boolean comesNext) {
		// Only single-character atom values such as "S" are consumed. The cases are tried in
		// order: an "ol" suffix on phen, fixed rewrites for anisole, benzoic acid and acetic acid,
		// an "oyl" suffix, an amide suffix, then the first "=O" or "O=" in the SMILES and after
		// that in the options; anything left goes to the superclass.
		if (!(atom.getValue().length() == 1)) {
			return false;
		}

		if (is("phen")) {
			Suffix olSuffix = getSuffix("ol");
			if (olSuffix != null) {
				olSuffix.setValue(atom.getValue());
				return true;
			}
		}
		String s = atom.getValue();
		if (is("anisole")) {
			name = atom.getName() + name;
			smiles = "CSC1=CC=CC=C1 |$1;;;2;3;4;5;6$|";
			return true;
		}

		if (is("benzoic acid")) {
			name = atom.getName() + name;
			smiles = "c1(C(S)=O)ccccc1 |$0;;ester;;2;3;4;5;6;$|";
			return true;
		}

		if (is("acetic acid")) {
			name = atom.getName() + name;
			smiles = "CC(S)=O |$2,defCon,alpha;;ester;$|";
			return true;
		}

		Suffix amideSuffix = getSuffix("oyl");
		if (amideSuffix != null) {
			amideSuffix.setName(atom.getName() + amideSuffix.getName());
			// The atom's name is prefixed to the suffix name, and every "=O" in the suffix value
			// gets the atom in place of oxygen.
			amideSuffix.setValue(amideSuffix.getValue().replace("=O", "=" + s));
			return true;
		}
		amideSuffix = getSuffix("amide");
		if (amideSuffix != null) {
			return amideSuffix.consumeAtom(atom);
		}
		if (smiles.contains("=O")) {
			smiles = smiles.replaceFirst("=O", "=" + s);
			return true;
		}
		if (smiles.contains("O=")) {
			smiles = smiles.replaceFirst("O=", s + "=");
			return true;
		}

		if (options != null) {
			if (options.contains("=O")) {
				options = options.replaceFirst("=O", "=" + s);
				return true;
			}
			if (options.contains("O=")) {
				options = options.replaceFirst("O=", s + "=");
				return true;
			}
		}
		return super.consumeAtom(atom, comesNext);
	}
}
