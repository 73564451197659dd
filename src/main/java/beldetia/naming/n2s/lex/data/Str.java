/*
 * Builds the molecule for one parsed piece of a chemical name and joins it to the pieces around
 * it, as a tree where each piece holds suffixes, modifiers and substituents and points back to its
 * parent. getParentMol caches the bare skeleton from createParentMolecule in _mol; getMol then
 * runs generate once, which applies modifiers in phases 0 to 2, connects suffixes and substituents
 * and records stereo as atom and bond properties. Atoms are found by a lazily built map from
 * comma-separated alias keys, and setRadical stores the bonding point as molecule properties.
 * getCompleteStructureClear finishes the top level, resolving delayed stereo and stripping
 * bookkeeping.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.calculations.clean.Cleaner;
import beldetia.formats.MolFormatException;
import beldetia.marvin.io.formats.name.nameexport.Chem;
import beldetia.marvin.io.formats.name.util.TextUtils;
import beldetia.naming.n2s.Ambiguity;
import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.UtilLegacy;
import beldetia.naming.n2s.parse.BondSuffix;
import beldetia.naming.n2s.parse.ElementStr;
import beldetia.naming.n2s.parse.HeteroAtomStr;
import beldetia.naming.n2s.parse.HydrazideSuffix;
import beldetia.naming.n2s.parse.Modifier;
import beldetia.naming.n2s.parse.Radical;
import beldetia.naming.n2s.parse.SaltEnding;
import beldetia.naming.n2s.parse.Suffix;
import beldetia.naming.n2s.util.Formats;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Representing a structure piece (e.g. phenyl) and defines how to connect it to its parent.
 */
public abstract class Str extends Token {

    /**
     * Property key that getCompleteStructure puts on _mol when it hands the molecule out; finding
     * it on the next call makes that call discard the molecule and generate again. clearAll sets
     * it back to null on the final result.
     */
    private static final String GET_COMPLETE_STRUCTURE = "getCompleteStructure";
    /**
     * Property keys on the molecule where setRadical stores the atom a parent bonds to
     * (RADICAL_ATOM) and the order of that bond (RADICAL_BOND); getRadical(Molecule) and
     * getRadicalBond read them back, and setRadical returns early once RADICAL_ATOM is present.
     */
    private static final String RADICAL_ATOM = "radicalAtom";
    private static final String RADICAL_BOND = "radicalBond";
    /**
     * Modifiers are applied by generate in three phases, 0, 1 and 2; any still unapplied at the
     * end of generate makes it throw, and getCompleteStructure resets them to unapplied before a
     * regeneration.
     */
    private Modifier.Set<Str> modifiers = new Modifier.Set<Str>();
    /**
     * Stays null until the first addSubstituent, so hasSubstituents tests for null rather than for
     * an empty list; generate removes entries it has already connected to ester or default points.
     */
    public List<Str> substituents = null;
    /**
     * its locant if it is a substituent of another name element
     */
    public LocantList locantInParent = null;
    /**
     * Set only by addNumGreekLocants when every locant written before the name is a numbered Greek
     * one; handleAlphaBeta reads it after the structure is complete.
     */
    private LocantList numGreekLocants;
    /**
     * a multiplier if it applies to several structures
     */
    private int multiple;
    /**
     * -ol, -ic, (+), etc.
     */
    public ArrayList<Suffix> suffixes = null;
    /**
     * Set whenever addSuffix receives a Radical and cleared when removeSuffix takes that same
     * suffix away; setRadical uses its bond order and locant before any other rule.
     */
    public Radical radical = null;
    /**
     * Built up by addStereo; null means no stereo descriptor has been given, which getStereos,
     * isCis, isTrans and applyStereo all check first.
     */
    public LocantList _stereos;
    /**
     * Starts as an empty list and is replaced by tryAddLocantsBefore; generate may set it to null
     * after handing a single locant to an unlocanted radical, which getLocantsBefore and
     * setRadical allow for.
     */
    public LocantList locantsBefore = new LocantList();
    public LambdaValence lambdaValence = null;
    /**
     * Space-separated substituents are skipped when default connection points are shared out, and
     * getConnectionPoint sends them to an esterification point when they carry no locant.
     */
    public boolean spaceSeparated = false;
    /**
     * In getEsterificationWithLocant this makes the search look for the OH one atom further out
     * and stops it from giving up when no ester keyword is found.
     */
    public boolean mustBeEster = false;
    /**
     * Keeps getConnectionPoint from adding a second ester point through duplicateEsterConnection,
     * so the substituent bonds only once.
     */
    public boolean explicitSingle = false;
    public boolean isRoot = false;
    /**
     * Added to the total in getConnectionCount and passed on to the HydrazideSuffix made in
     * addSubstituent.
     */
    public int multiplicity = 1;
    /**
     * Property keys applyStereo and markAtomForBond stamp on atoms and bonds so that the stereo
     * can be set only after the whole molecule exists; handleDelayedActions reads and removes
     * them.
     */
    private static final String STEREO_ATOM_DELAYED = "stereo_delayed";
    private static final String STEREO_ATOM_CANDIDATE = "stereo_candidate";
    private static final String STEREO_BOND_DELAYED = "stereo_bond";
    private static final String STEREO_BOND_CANDIDATE = "stereo_bond_candidate"; // E/Z modifiers in unclear structures
    private static final String STEREO_BOND_SINGLE_CANDIDATE = "stereo_bond_single_candidate"; // without locants
    /**
     * Created lazily by getParentMol and then grown in place by generate as suffixes and
     * substituents are fused in; clone and resetMol set it back to null so the next access
     * rebuilds it.
     */
    private Molecule _mol;
    /**
     * Set before generate runs, so the calls to getMol that generate itself makes return the
     * partly built molecule instead of starting generate again.
     */
    private boolean generating = false;
    private boolean generated = false;
    /**
     * Counts taken right after createParentMolecule; parentAtoms and parentBonds use them as a
     * prefix of the atom and bond arrays, which leaves out anything fused in later as long as
     * fusing appends.
     */
    private int numParentAtoms;
    private int numParentBonds;
    /**
     * Set by connect(Str) when no connection point is found; generate then tries default
     * connection points and throws if any substituent is still dangling.
     */
    private boolean dangling;
    /**
     * The substituents as generate found them, before it removed those it connected to ester or
     * default points; getCompleteStructure puts them back before generating again.
     */
    private List<Str> generatedSubstituents;
    /**
     * Key under which getAllAtoms(LocantList) stores the Locant on each atom it resolves;
     * checkLocant and getConnectionPoint read it back.
     */
    private static final String SAVED_LOCANT = "locant";
    /**
     * A radical bond of this value makes addBond return without bonding; connect uses it after
     * merging a replacement atom into an oxygen.
     */
    public final static int NO_BOND = -1;
    /**
     * Property keys on atoms that merge tests: MERGE_WITH_O on the ester-side atom, MERGE_WITH_N
     * on the other atom when the ester side is nitrogen.
     */
    static final String MERGE_WITH_O = "mergeWithO";
    public static final String MERGE_WITH_N = "mergeWithN";
    /**
     * Map from each comma-separated alias key to its atom, built by getLocantMap from the current
     * molecule; setLocant keeps it in step for one atom, and replaceKeyword or a forced
     * getParentMol drop it so it is rebuilt.
     */
    private HashMap<String, MolAtom> _locantMap;
    /**
     * Grows by one apostrophe for each nitrogen registered from a radical, so successive nitrogens
     * get the keys "N", "N'", "N''" and so on across calls.
     */
    String Nprimes = "";
    /**
     * Set by addSubstituent and clone; getAtom falls back to the parent's Greek numbering and
     * applyStereo passes unresolved bond stereo up to it.
     */
    Str parent;
    public LocantList nonStdValence = new LocantList();
    /**
     * Sentinel that getAtom(StereoNumber) returns when several stereocentre candidates are not
     * equivalent; applyStereo tests for it by identity, and it is never put into a molecule.
     */
    private final static MolAtom ambiguous = new MolAtom(0);
    /**
     * Set by markAsModified; isModified returns it only when the piece has neither substituents
     * nor suffixes.
     */
    private boolean modified = false;

    public void add(Modifier<Str> modifier) {
        modifiers.add(modifier);
    }

    public boolean hasSubstituents() {
        return (substituents != null);
    }

    /**
     * True only when at least one suffix is a BondSuffix; a null or empty list gives false.
     */
    public boolean hasBondModifiers() {
        if (suffixes == null || suffixes.isEmpty()) {
            return false;
        }
        for (Suffix suffix : suffixes) {
            if (suffix instanceof BondSuffix) {
                return true;
            }
        }
        return false;
    }

    public Str() {
    }

    public Str(String name) {
        super(name);
    }

    public void setMultiple(int multiple) {
        this.multiple = multiple;
    }

    public final void addSubstituent(Str substituent) {
        addSubstituent(null, substituent);
    }

    public final void addSubstituent(Locant locant, Str substituent) {
        addSubstituent(locant, substituent, false);
    }

    public void addSubstituent(Locant locant, Str substituent, boolean first) {
        // A hydrazide given to an acid without a locant is turned into a HydrazideSuffix instead
        // of becoming a substituent, so it connects through the suffix machinery.
        if (substituent.is("hydrazide") && isAcid() && locant == null) {
            addSuffix(new HydrazideSuffix(substituent, null, substituent.multiplicity));
            return;
        }
        // The nesting rule below is only tried once the list exists, so the first substituent
        // always stays on this piece.
        if (substituents == null) {
            substituents = new ArrayList<Str>();
        } else {
            // On an oxy, sulfanyl piece with an yl suffix, or thio piece with standard valence
            // that already holds exactly one substituent, a new substituent with multiple 1 goes
            // to that existing substituent instead, with the same locant.
            if (substituent.multiple == 1 && (is("oxy") || (is("sulfan") && hasSuffixName("yl")) || is("thio"))
                    && substituents.size() == 1 && hasStandardValence()) {
                substituents.get(0).addSubstituent(locant, substituent);
                return;
            }
        }
        if (locant != null) {
            substituent.setLocantInParent(locant);
        }
        // With first set, the substituent goes to index 0; order matters because generate connects
        // in list order and addDefaultConnectionPointPair gives loc1 and loc2 to the first two
        // unlocanted entries.
        if (first) {
            substituents.add(0, substituent);
        } else {
            substituents.add(substituent);
        }
        substituent.parent = this;
    }

    public void removeSubstituent(Str substituent) {
        substituents.remove(substituent);
    }

    public void removeSubstituent(int i) {
        substituents.remove(i);
    }

    public int substituentCount() {
        if (substituents == null) {
            return 0;
        } else {
            return substituents.size();
        }
    }

    boolean hasLocant() {
        return locantInParent != null;
    }

    /**
     * Throws if a real locant is already present; a null or empty list may be replaced.
     */
    public void setLocantInParent(LocantList locantInParent) {
        if (this.locantInParent != null && this.locantInParent.hasLocant()) {
            throw new RuntimeException("Setting locantInParent twice");
        }
        this.locantInParent = locantInParent;
    }

    /**
     * Unlike the list overload, this replaces the locant without checking; a StereoNumber is also
     * recorded as a stereo descriptor of this piece.
     */
    public void setLocantInParent(Locant locant) {
        if (locant == null) {
            locantInParent = null;
        } else {
            locantInParent = LocantList.simpleList(locant);
        }
        if (locant instanceof StereoNumber) {
            addStereo(locantInParent);
        }
    }

    public boolean isCyclic() {
        return false;
    }

    public boolean isMonoAtomic() {
        return false;
    }

    public boolean isElement() {
        return false;
    }

    public boolean isComplexMetal() {
        // Only a piece named vanadyl counts as a complex metal here.
        if (is("vanadyl")) {
            return true;
        }
        return false;
    }

    public boolean hasComplex() {
        // True for an onate or onato suffix or for an acetylacetone-type name.
        if (hasSuffixName("onate") || hasSuffixName("onato")) {
            return true;
        }
        if (is("acetylacetonate") || is("acetylacetonato") || is("acetylacetone")) {
            return true;
        }
        return false;
    }

    public boolean isMarkush() {
        return false;
    }

    public final boolean isAcid() {
        return isAcid(false);
    }

    /**
     * With suffixOnly, names or suffixes ending in " acid" or "ic " are not counted as acids.
     * Endings "ate"/"ite" and ACETATE suffixes always count.
     */
    public boolean isAcid(boolean suffixOnly) {
        // Example: "benzoic acid" is an acid for isAcid() but not for isAcid(true) unless it has
        // an ACETATE suffix, while "acetate" counts both ways through its ending.
        if (name.endsWith("ate") || name.endsWith("ite")) {
            return true;
        }
        if (!suffixOnly) {
            if (name.endsWith(" acid") || name.endsWith("ic ")) {
                return true;
            }
        }
        if (suffixes != null) {
            for (Suffix suffix : suffixes) {
                if (suffix.getType() == Suffix.ACETATE) {
                    return true;
                }
                if (!suffixOnly) {
                    if (suffix.getName().endsWith(" acid") || suffix.getName().endsWith("ic ")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean isAlcohol() {
        Suffix suffix = getSuffix("ol");
        return (suffix != null);
    }

    public boolean isAmine() {
        return is("amine") || getSuffix("amine") != null;
    }

    public boolean isYlene() {
        if (getName().endsWith("ylene")) {
            return true;
        } else if (hasSuffixName("ylene")) {
            return true;
        }
        return false;
    }

    public boolean isSalt() {
        // Exactly one suffix is required; a salt or ide ending among several suffixes does not
        // count.
        if (suffixes != null && suffixes.size() == 1) {
            Suffix ending = suffixes.get(0);
            if (ending.is("salt") || ending.is("ide")) {
                return true;
            }
        }
        return false;
    }

    public boolean isSaltIde() {
        // isSaltIde and hasSaltSuffix split an ide suffix by whether it is a SaltEnding; both are
        // false when there is no ide suffix.
        Suffix ending = getSuffix("ide");
        if (ending == null) {
            return false;
        }
        if (ending instanceof SaltEnding) {
            return false;
        }
        return true;
    }

    public boolean hasSaltSuffix() {
        Suffix ending = getSuffix("ide");
        if (ending == null) {
            return false;
        }
        if (ending instanceof SaltEnding) {
            return true;
        }
        return false;
    }

    @Override
    public final boolean isEsterParent() {
        return isEsterParent(false);
    }

    public boolean isEsterParent(boolean suffixOnly) {
        // Ester parents are exactly the acids as isAcid sees them with the same suffixOnly flag.
        if (isAcid(suffixOnly)) {
            return true;
        }
        return false;
    }

    public boolean isChain() {
        return false;
    }

    public boolean needsLocant() {
        // Only cyclic pieces can need a locant, and then only if they carry an yl suffix or hold a
        // substituent or suffix list, even an empty one.
        if (!isCyclic()) {
            return false;
        }
        if (hasSuffixName("yl") || substituents != null || suffixes != null) {
            return true;
        }
        return false;
    }

    public boolean firstAtomSubstituable() {
        return false;
    }

    public boolean nameEndsWith(String ending) {
        return name != null && name.endsWith(ending);
    }

    public int suffixCount() {
        if (suffixes == null) {
            return 0;
        } else {
            return suffixes.size();
        }
    }

    public Suffix getSuffix(int i) {
        return suffixes.get(i);
    }

    public void addSuffix(Suffix suffix) {
        // The suffix registers itself as a modifier before the list is touched, so it is applied
        // in generate's modifier phases as well as in the suffix loop.
        suffix.addAsModifier(this);
        if (suffixes == null) {
            suffixes = new ArrayList<Suffix>();
        } else {
            // On phen an existing ylene suffix is replaced by the new one, which takes over its
            // locant expanded to the new suffix's multiplicity.
            if (is("phen")) {
                Suffix ylene = getSuffix("ylene");
                if (ylene != null) {
                    suffixes.remove(ylene);
                    if (ylene.hasLocant()) {
                        suffix.setLocant(ylene.getLocant().expandOMP(suffix.getMultiplicity()));
                    }
                }
            }
        }
        // An unlocanted one right after an unlocanted ol is refused as the combined ending
        // "olone".
        if (suffix.is("one") && !suffix.hasLocant()) {
            if (!suffixes.isEmpty()) {
                Suffix prevSuffix = suffixes.get(suffixes.size() - 1);
                if (prevSuffix.is("ol") && !prevSuffix.hasLocant()) {
                    throw new RuntimeException("olone");
                }
            }
        }
        if (suffix instanceof Radical) {
            this.radical = (Radical) suffix;
        }
        if (this.radical == null) {
            // For meth with no radical yet, locant "1" is pinned to atom 0 unless the suffix
            // brings its own radical or is ylene; this builds the parent molecule early.
            if (is("meth") && !suffix.includesRadical() && !suffix.is("ylene")) {
                getLocantMap().put("1", getParentMol().getAtom(0));
            }
        }
        // Stereo locants on a suffix are also recorded on this piece, so applyStereo sees them.
        if (suffix.getLocant().isStereo()) {
            addStereo(suffix.getLocant());
        }
        suffixes.add(suffix);
    }

    public void addSuffixes(List<Suffix> suffixes) {
        if (suffixes == null) {
            return;
        }
        for (Suffix suffix : suffixes) {
            addSuffix(suffix);
        }
    }

    public boolean removeSuffixName(String name) {
        // Returns whether a suffix with that name was found and removed; a removed radical suffix
        // also clears radical.
        Suffix suffix = getSuffix(name);
        if (suffix == null) {
            return false;
        } else {
            removeSuffix(suffix);
            return true;
        }
    }

    public void removeSuffix(Suffix suffix) {
        suffixes.remove(suffix);
        if (radical == suffix) {
            radical = null;
        }
    }

    public boolean remove(Suffix suffix) {
        // Returns right after the removal, so the list is not iterated after being changed;
        // generated atoms marked merged are skipped because checkingMerge has already removed them
        // through mergeAtoms.
        for (Suffix suffix2 : suffixes) {
            if (suffix2 != suffix) {
                continue;
            }
            suffixes.remove(suffix2);
            for (MolAtom atom : suffix.getGeneratedAtoms()) {
                if (!atom.containsPropertyKey("merged")) {
                    getMol().removeAtom(atom);
                }
            }
            return true;
        }
        return false;
    }

    public Suffix getSuffix(String name) {
        // Returns the first suffix whose name UtilLegacy.isName matches, or null when there are no
        // suffixes.
        if (suffixes == null) {
            return null;
        }
        for (Suffix suffix : suffixes) {
            if (UtilLegacy.isName(suffix.getName(), name)) {
                return suffix;
            }
        }
        return null;
    }

    /**
     * @return if this is a bare radical
     */
    public boolean hasExplicitRadical() {
        // Reads the parent molecule, creating it if needed; any radical on atom 0, an yl name
        // other than biphenyl with no suffixes, an oxy or hydroxy name, or a radical suffix count.
        if (getParentMol().getAtom(0).getRadical() > 0) {
            return true;
        }
        if (getName().endsWith("yl") && !is("biphenyl") && suffixCount() == 0) {
            return true;
        }
        if (is("oxy") || is("hydroxy")) {
            return true;
        }
        return radical != null;
    }

    public Str getSubstituent(String name) {
        // Returns the first substituent whose name matches, or null when there are none.
        if (substituents == null) {
            return null;
        }
        for (Str substituent : substituents) {
            if (UtilLegacy.isName(substituent.getName(), name)) {
                return substituent;
            }
        }
        return null;
    }

    public boolean hasSuffixName(String suffixName) {
        // A name ending in yl counts as having an yl suffix, except biphenyl.
        if (suffixName == "yl" && getName().endsWith("yl")) {
            if (!is("biphenyl")) {
                return true;
            }
        }
        return getSuffix(suffixName) != null;
    }

    public void addHydro(Hydro hydro) {
        // For "phen", a HYDRO-type hydro whose locant count is not 6, on a piece without substituents,
        // becomes one "hydroXY" substituent per locant instead of a modifier.
        if (is("phen") && hydro.getType() == Hydro.HYDRO) {
            if (hydro.getLocants() != null && hydro.getLocants().size() != 6 && substituentCount() == 0) {
                for (Locant l : hydro.getLocants().getLocantsList()) {
                    addSubstituent(l, new StructureToken("hydroXY", "O"));
                }
                return;
            }
        }
        // Any other hydro becomes a modifier; those without locants are later handled together by
        // handleRemainingHydro.
        modifiers.add(hydro);
    }

    public void addHydros(LocantList locants, Hydro hydro) {
        hydro.setLocants(locants);
        addHydro(hydro);
    }

    public LocantList getStereos() {
        return _stereos;
    }

    public void addStereo(StereoNumber stereoLocant) {
        addStereo(LocantList.create(stereoLocant));
    }

    public void addStereo(LocantList stereos) {
        // On an amide with exactly one substituent the descriptors go to that substituent.
        if (is("amide") && substituentCount() == 1) {
            substituents.get(0).addStereo(stereos);
            return;
        }
        if (_stereos == null) {
            _stereos = stereos;
        } else {
            // Only the first locant of the incoming list is checked for a duplicate; if it is
            // already present, nothing is added.
            if (_stereos.contains(stereos.getLocant(0))) {
                return;
            }
            _stereos.tryAddLocant(stereos);
        }
    }

    public boolean tryAddLocantsBefore(LocantList locants, boolean commaMode) {
        // Order of attempts: all numbered Greek locants are kept for handleAlphaBeta, then a
        // suffix may take them, then a piece with default locants keeps them; false tells the
        // caller to place them elsewhere.
        if (addNumGreekLocants(locants)) {
            return true;
        }
        if (useLocantsForSuffixes(locants, commaMode)) {
            return true;
        }
        if (hasDefaultLocants()) {
            locantsBefore = locants;
            return true;
        }
        return false;
    }

    boolean isCis() {
        return getStereos() != null && getStereos().hasCis();
    }

    boolean isTrans() {
        return getStereos() != null && getStereos().hasTrans();
    }

    public List<StereoNumber> getBondStereos() {
        // Returns null when there are no stereo descriptors, otherwise only the bond stereo ones
        // that are not empty, possibly an empty list.
        if (getStereos() == null) {
            return null;
        }
        List<StereoNumber> result = new ArrayList<StereoNumber>();
        for (Locant locant : getStereos().getLocantsList()) {
            if (locant instanceof StereoNumber) {
                StereoNumber stereolocant = (StereoNumber) locant;
                if (stereolocant.isBondStereo()) {
                    if (!stereolocant.isEmpty()) {
                        result.add(stereolocant);
                    }
                }
            }
        }
        return result;
    }

    private boolean addNumGreekLocants(LocantList locants) {
        if (!locants.isAllNumGreek()) {
            return false;
        }
        numGreekLocants = locants;
        return true;
    }

    protected boolean useLocantsForSuffixes(LocantList locants, boolean spaces) {
        // Suffixes are walked in order and the first that takes the locants wins; an unlocanted
        // suffix that asks for them through wantsLocants gets them as given.
        if (suffixes == null) {
            return false;
        }
        for (Suffix suffix : suffixes) {
            if (!suffix.getLocant().hasLocant()) {
                if (suffix.wantsLocants(this, locants)) {
                    suffix.setLocant(locants);
                    return true;
                }
            }
            // Suffixes whose name starts with "an" are passed over, an ide suffix stops the
            // search, and with spaces an yl suffix stops it too.
            if (suffix.getName().startsWith("an")) {
                continue;
            } // skip saturation
            if (suffix.is("ide")) {
                return false;
            }
            if (spaces) {
                if (suffix.getName().startsWith("yl")) {
                    return false;
                }
            }
            if (!suffix.hasLocant()) {
                // The locants are expanded to the suffix multiplicity; if the counts differ the
                // next suffix is tried, and if they match but some locant cannot be found the
                // whole attempt fails. Example: multiplicity 2 with two found locants assigns
                // both.
                LocantList expandedLocants = locants.expandOMP(suffix.getMultiplicity());
                if (suffix.getMultiplicity() == expandedLocants.size()) {
                    if (hasLocants(expandedLocants)) {
                        suffix.setLocant(expandedLocants, this);
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    continue;
                }
            } else {
                continue;
            }
        }
        return false;
    }

    /**
     * (5)-chloro-benzene -> 5-chloro-benzene
     *
     * @param locants
     * @return
     */
    public boolean addLocantsBefore(LocantList locants) {
        return addLocantsBefore(locants, true);
    }

    private boolean addLocantsBefore(LocantList locantsBefore, boolean check) {
        // An androst piece accepts and drops any locants before it.
        if (is("androst")) {
            return true;
        }
        if (tryAddLocantsBefore(locantsBefore, false)) {
            return true;
        }
        // Next a single substituent may take them; failing that they become this piece's
        // locantInParent, but only if that is still unset.
        if (substituents != null && substituents.size() == 1 && check) {
            if (substituents.get(0).addLocantsBefore(locantsBefore, true)) {
                return true;
            }
        }
        if (locantInParent != null) {
            return false;
        }
        locantInParent = locantsBefore;
        return true;
    }

    public void setLocantBefore(Locant locant) {
        locantsBefore.tryAddLocant(locant);
    }

    public LocantList getLocantsBefore() {
        // Falls back to locantInParent when no locants were written before the name.
        return (locantsBefore == null || !locantsBefore.hasLocant()) ? locantInParent : locantsBefore;
    }

    @Override
    public String getValue() {
        return "";
    }

    public boolean acceptsAne() {
        if (isCyclic()) {
            return true;
        }
        return false;
	}

    public boolean hasLocants(LocantList locants) {
        // A null list or the shared Pers list counts as present; otherwise every locant must
        // resolve through hasLocant.
        if (locants == null || locants == SimpleLocant.Pers) {
            return true;
        }
        for (Locant locant : locants.getLocantsList()) {
            if (!hasLocant(locant)) {
                return false;
            }
        }
        return true;
    }

    public boolean hasDefaultLocants() {
        return false;
    }

    boolean hasStandardValence() {
        // A suffix whose first locant is a NonStdValenceLocant means non-standard valence; no
        // suffixes means standard.
        if (suffixes == null)
            return true;
        for (Suffix suffix : suffixes) {
            LocantList locants = suffix.getLocant();
            if (!locants.hasLocant())
                continue;
            Locant locant = locants.getLocant(0);
            if (locant instanceof NonStdValenceLocant) {
                return false;
            }
        }
        return true;
    }

    public boolean isSpaceSeparated() {
        return spaceSeparated;
    }

    public void setSpaceSeparated(boolean spaceSeparated) {
        this.spaceSeparated = spaceSeparated;
    }

    public boolean isExplicitSingle() {
        return explicitSingle;
    }

    public void setExplicitSingle(boolean explicitSingle) {
        this.explicitSingle = explicitSingle;
    }

    public boolean isRoot() {
        return isRoot;
    }

    public void setRoot(boolean root) {
        isRoot = root;
    }

    MolAtom getRadical() {
        // setRadical runs first, which also generates the molecule, so the stored radical atom is
        // filled in before it is read.
        setRadical();
        return getRadical(getParentMol());
    }

    public static MolAtom getRadical(Molecule mol) {
        return (MolAtom) mol.properties().getObject(RADICAL_ATOM);
    }

    /**
     * The clone gets copies of the substituent, suffix, modifier and locantsBefore lists. Each
     * substituent clone has the clone as its parent.
     */
    @Override
    public Str clone() {
        // The molecule, locant map and generatedSubstituents are reset, so the clone builds its
        // own molecule on first use instead of sharing atoms with this piece.
        Str clone = (Str) super.clone();
        clone._mol = null;
        clone._locantMap = null;
        clone.generatedSubstituents = null;
        if (substituents != null) {
            clone.substituents = new ArrayList<Str>(substituents.size());
            for (Str substituent : substituents) {
                Str substituentClone = substituent.clone();
                substituentClone.parent = clone;
                clone.substituents.add(substituentClone);
            }
        }
        if (suffixes != null) {
            clone.suffixes = new ArrayList<Suffix>(suffixes.size());
            for (Suffix suffix : suffixes) {
                clone.suffixes.add(suffix.clone());
            }
        }
        clone.modifiers = modifiers.clone();
        if (locantsBefore != null) {
            clone.locantsBefore = locantsBefore.clone();
        }
        return clone;
    }

    public final Str cloneMe() {
        return clone();
    }

    /**
     * A molecule that was already handed out is discarded and regenerated from scratch, so the
     * caller's earlier result is not modified twice. Modifiers are reset to unapplied and the
     * substituents that generate removed are restored, so generate can apply them again.
     */
    public Molecule getCompleteStructure() {
        // On the first call _mol is only the skeleton or null and the marker is absent, so getMol
        // simply generates it.
        if (_mol != null) {
            if (Util.getProperty(_mol, GET_COMPLETE_STRUCTURE) != null) {
                _mol = null;  // avoid modifying again if structure was requested before
                _locantMap = null;
                if (generatedSubstituents != null) {
                    substituents = generatedSubstituents;
                }
                modifiers.resetToUnapplied();
                generated = false;
                generating = false;
            }
        }
        checkState(getMol());
        // setRadical runs after generation so the caller finds RADICAL_ATOM and RADICAL_BOND set
        // on the returned molecule.
        setRadical();
        checkState(_mol);
        _mol.setProperty(GET_COMPLETE_STRUCTURE, "called");
        return _mol;
    }

    private void checkState(Molecule mol) {
        assert doCheckState(mol);
    }

    private boolean doCheckState(Molecule mol) {
        return true;
    }

    public Molecule getCompleteStructureClear() {
        // Order: build, apply alpha and beta, resolve delayed stereo, require that no locants
        // remain at the top level, then dearomatize, strip bookkeeping and clean coordinates.
        Molecule mol = getCompleteStructure();
        handleAlphaBeta();
        mol = handleDelayedActions(mol);

        checkToplevel();
        // Absolute stereo is switched on as soon as any atom has a chirality value other than 0 or
        // 3.
        for (int i = mol.getAtomCount(); --i >= 0; ) {
            int chirality = mol.getChirality(i);
            if (chirality != 0 && chirality != 3) {
                mol.setAbsStereo(true);
                break;
            }
        }

        Molecule result;
        // A null result from removePartialAromatization means the molecule cannot be made fully
        // non-aromatic, which is reported with its CXSMILES.
        result = Dearomatizer.removePartialAromatization(mol);
        if (result == null)
            throw new RuntimeException("Partially aromatic: " + mol.toFormat("cxsmiles"));
        clearAll(result);
        if (result.getDim() > 0) {
            Cleaner.clean(result, result.getDim(), null);
        }
        checkState(result);
        return result;
    }

    public void checkToplevel() {
        // A top-level piece has nothing to attach to, so a leftover locant in either list means
        // the name was not fully interpreted.
        if (locantInParent != null && locantInParent.hasLocant()) {
            throw new RuntimeException("locantInParent in toplevel structure: " + locantInParent.toString() + " - " + this);
        }
        if (locantsBefore != null && locantsBefore.hasLocant()) {
            throw new RuntimeException("locantsBefore in toplevel structure: " + locantsBefore.toString() + " - " + this);
        }
    }

    private void attachData(Molecule mol, MolAtom atom, String key, int value) {
        atom.putProperty(key, value);
    }

    private void attachData(Molecule mol, MolBond bond, String key, int value) {
        bond.putProperty(key, value);
    }

    private Molecule handleDelayedActions(Molecule mol) {
        // Bonds first: delayed and candidate E/Z data are always applied and removed. Atoms then:
        // a single-bond candidate goes to the atom's only double bond, delayed chirality is tried
        // as given and then via uppercaseStereo, and candidate chirality either succeeds or is
        // collected.
        boolean resolvedSomething = false;
        boolean unresolvedStereo = false;
        int candidate = 0;
        for (MolBond bond : mol.getBondArray()) {
            Integer data = (Integer) bond.getProperty(STEREO_BOND_DELAYED);
            if (data != null) {
                Util.setEZ(bond, data);
                bond.removeProperty(STEREO_BOND_DELAYED);
                resolvedSomething = true;
                continue;
            }
            Integer candidateData = (Integer) bond.getProperty(STEREO_BOND_CANDIDATE);
            if (candidateData != null) {
                Util.setEZ(bond, candidateData);
                bond.removeProperty(STEREO_BOND_CANDIDATE);
                resolvedSomething = true;
            }
        }
        for (MolAtom atom : mol.getAtomArray()) {
            Integer data = (Integer) atom.getProperty(STEREO_BOND_SINGLE_CANDIDATE);
            if (data != null) {
                if (mol.getBondCount() == 0) {
                    throw new RuntimeException("Bond stereo without bond");
                }
                MolBond dbond = getOnlyDoubleBond(atom);
                if (dbond != null) {
                    Util.setEZ(dbond, data);
                    atom.removeProperty(STEREO_BOND_SINGLE_CANDIDATE);
                    resolvedSomething = true;
                } else {
                    unresolvedStereo = true;
                }
            }
            data = (Integer) atom.getProperty(STEREO_ATOM_DELAYED);
            if (data != null) {
                int value = data;
                boolean resolved = StereoNumber.setChirality(mol, atom, value);
                if (!resolved) {
                    if (uppercaseStereo(value) != -1) {
                        resolved = StereoNumber.setChirality(mol, atom, uppercaseStereo(value));
                    }
                }
                if (resolved) {
                    atom.removeProperty(STEREO_ATOM_DELAYED);
                }
                resolvedSomething |= resolved;
                unresolvedStereo |= !resolved;
                continue;
            }
            data = (Integer) atom.getProperty(STEREO_ATOM_CANDIDATE);
            if (data != null) {
                int value = data;
                if (StereoNumber.setChirality(mol, atom, value)) {
                    atom.removeProperty(STEREO_ATOM_CANDIDATE);
                    candidate = -1;
                } else {
                    unresolvedStereo = true;
                    // Failed candidates must all share one value to be kept; a different value or
                    // any success sets candidate to -1. Example: two failures with value v keep v,
                    // failures with v and w give -1.
                    if (candidate == 0) {
                        candidate = value;
                    } else if (candidate != value) {
                        candidate = -1;
                    }
                }
            }
        }
        // retry while progress is made and something is still open
        if (resolvedSomething && unresolvedStereo) {
            // Each pass that reports progress has removed at least one property, so the recursion
            // ends; candidate restarts at 0 in each pass.
            return handleDelayedActions(mol);
        }
        // A single agreed candidate value is given to every atom still at chirality 3.
        if (candidate > 0) {
            for (MolAtom atom : mol.getAtomArray()) {
                if (mol.getChirality(mol.indexOf(atom)) == 3) {
                    StereoNumber.setChirality(mol, atom, candidate);
                }
            }
        }
        if (unresolvedStereo) {
            if (!Ambiguity.stereochemistry.allow()) {
                throw new RuntimeException("Ambiguous stereodescriptor");
            }
        }
        return mol;
    }

    private MolBond getOnlyDoubleBond(MolAtom atom) {
        // Returns the double bond only when the atom has exactly one; none or several give null.
        MolBond candidate = null;
        for (MolBond mbond : atom.getBondArray()) {
            if (mbond.getType() == MolBond.DOUBLE) {
                if (candidate != null) {
                    return null;
                }
                candidate = mbond;
            }
        }
        return candidate;
    }

    private int uppercaseStereo(int value) {
        // Maps 32 to 8 and 64 to 16 as the second try in handleDelayedActions; any other value
        // gives -1, meaning no retry.
        if (value == 32) {
            return 8;
        }
        if (value == 64) {
            return 16;
        }
        return -1;
    }

    public static void clearNumbering(Molecule mol) {
        clearNumbering(mol, false);
    }

    static void clearNumbering(Molecule mol, boolean full) {
        // Walks atoms from last to first, so removing atom i does not shift atoms not yet visited,
        // and fragment atoms fused in during the walk are not visited.
        for (int i = mol.getAtomCount(); --i >= 0; ) {
            MolAtom atom = mol.getAtom(i);
            // Only the full clearing drops radicals, and keeps those on atoms with an
            // explicitRadical property.
            if (full && atom.getRadical()  != 0) {
                if (!atom.containsPropertyKey("explicitRadical")) {
                    atom.setRadical(0);
                }
            }
            // Full clearing removes atoms accepted by isAP, which must have at most one bond.
            if (full && isAP(atom)) {
                if (atom.getBondCount() > 1) {
                    throw new RuntimeException("Wrong connection to attachment point");
                }
                mol.removeAtom(i);
                continue;
            }
            if (full) {
                // An addSub CXSMILES script on an atom that still has an implicit hydrogen is
                // imported and bonded through the fragment's first atom.
                String script = (String) atom.getProperty("addSub");
                if (script != null) {
                    if (Util.getImplicitHcount(atom) > 0) {
                        Molecule fragment;
                        try {
                            fragment = Formats.importCxSmiles(script);
                        } catch (MolFormatException exn) {
                            throw new RuntimeException(exn);
                        }
                        mol.fuse(fragment);
                        MolBond bond = new MolBond(atom, fragment.getAtom(0));
                        mol.add(bond);
                    }
                }
            }
            if (!atom.isPseudo()) {
                // Alias locants are wiped from non-pseudo atoms; a partial clearing keeps the
                // "defHydro" marker, the full one does not.
                atom.setAliasstr((!full && atom.getAliasstr() != null && atom.getAliasstr().contains("defHydro")) ? "defHydro" : null);
            }
            if (full) {
                atom.setExtraLabel(null);
            }
            // The full clearing drops all atom properties except TEXTNOTES.
            if (full && atom.propertyCount() > 0) {
                Object tn = atom.getProperty("TEXTNOTES");
                atom.clearProperties();
                if (tn != null) {
                    atom.putProperty("TEXTNOTES", tn);
                }
            }
        }
    }

    public static boolean isAP(MolAtom atom) {
        return atom.getAtno() == 138 && atom.getRgroupAttachmentPointOrder() == 9;
    }

    static void clearAll(Molecule mol) {
        // Beyond full numbering clearing, the three molecule properties are nulled, bit 0x200 is
        // cleared on every bond and data S-groups are ungrouped.
        clearNumbering(mol, true);
        mol.properties().set(GET_COMPLETE_STRUCTURE, null);
        mol.properties().set(RADICAL_ATOM, null);
        mol.properties().set(RADICAL_BOND, null);
        for (MolBond bond : mol.getBondArray()) {
            bond.setFlags(bond.getFlags() & ~0x200);
        }
        for (Sgroup group : mol.getSgroupArray()) {
            if (group instanceof DataSgroup) {
                mol.ungroupSgroup(group);
            }
        }
    }

    private boolean handleAlphaBeta() {
        // Returns false without numbered Greek locants or at the first one whose letter is neither
        // a nor b; the cast assumes they are SimpleLocant.
        if (numGreekLocants == null) {
            return false;
        }
        for (Locant loc : numGreekLocants.getLocantsList()) {
            if (!handleAlphaBeta((SimpleLocant) loc)) {
                return false;
            }
        }
        return true;
    }

    private boolean handleAlphaBeta(SimpleLocant loc) {
        // For a the structure is left as built; for b the atom numbered by the locant value gets
        // chirality 16 where it had 8, as the beta comment says.
        if (loc.greekLetter == 'a') {
            return true;
        } else if (loc.greekLetter == 'b') {
            MolAtom atom = getAtom(new SimpleLocant(loc.getValue()));
            int i = getMol().indexOf(atom);
            int chirality = getMol().getChirality(i);
            if (chirality == 8) {
                getMol().setChirality(i, 16); //beta-isomer
            } else if (chirality == 8) {
                getMol().setChirality(i, 16);
            }
            return true;
        }
        return false;
    }

    public void addSimpleBond(Molecule mol, MolAtom atom1, MolAtom atom2, int type, boolean invert) {
        // Both atoms are prepared first; atom2 keeps radical 1 if it had 2, otherwise its radical
        // is cleared.
        prepareToConnection(atom1);
        prepareToConnection(atom2);
        if (atom2.getRadical() == 2) {
            atom2.setRadical(1);
        } else {
            atom2.setRadical(0);
        }
        // When the 0x30 bits are set and invert is true, the ends are swapped so the bond starts
        // at atom2, the atom whose piece chose the bits.
        if ((type & 0x30) != 0 && invert) {
            MolAtom temp = atom2;
            atom2 = atom1;
            atom1 = temp;
        }
        mol.add(new MolBond(atom1, atom2, type));
    }

    private int addUpDown(MolAtom atom, int type) {
        // Only single bonds from a ring atom of a piece with cis or trans get orientation bits.
        if (type != 1) {
            return type;
        }
        if (!isCis() && !isTrans()) {
            return type;
        }
        if (Util.isRingAtom(atom)) {
            // The first oriented bond found counts as a ligand, so one existing orientation plus
            // one connection makes the two needed; any other count leaves the bond plain.
            int ligandOri = getCurrentStereoLigand(getMol());
            int ligandCount = getConnectionCount();
            if (ligandOri != 0 && ligandCount == 1) {
                ligandCount = 2;
            }
            if (ligandCount != 2) {
                return type;
            }
            // With no orientation yet, 0x210 is used and trans inverts it. Example: cis gives
            // 1|0x210 = 0x211, trans gives 1|0x220 = 0x221.
            if (ligandOri == 0) {
                ligandOri = 0x210;
            }
            if (isTrans()) {
                ligandOri = invertUpDown(ligandOri);
            }
            return type | ligandOri;
        }
        return type;
    }

    private static int invertUpDown(int bondOri) {
        // Swaps 0x10 and 0x20 and keeps bit 0x200. Example: 0x210 becomes 0x220, 0x20 becomes
        // 0x10.
        if ((bondOri & 0x10) != 0) {
            return 0x20 | (bondOri & 0x200);
        } else {
            return 0x10 | (bondOri & 0x200);
        }
    }

    private int getCurrentStereoLigand(Molecule mol) {
        // A 0D molecule is cleaned to 2D first, changing its coordinates; then the first bond from
        // the end with 0x30 bits gives the result, with 0x200 added when either atom has stereo
        // group type 2.
        if (mol.getDim() == 0) {
            Cleaner.clean(mol, 2, null);
        }
        for (int i = mol.getBondCount(); --i >= 0; ) {
            MolBond bond = mol.getBond(i);
            int bondori = bond.getFlags() & 0x30;
            if (bondori != 0) {
                if (bond.getAtom1().getStereoGroupType() == 2
                        || bond.getAtom2().getStereoGroupType() == 2) {
                    bondori |= 0x200;
                }
                return bondori;
            }
        }
        return 0;
    }

    public static void fuseCleared(Molecule dest, Molecule mol) {
        // The source's alias locants are cleared before fusing so they cannot enter the
        // destination's locant map.
        clearNumbering(mol);
        fuse(dest, mol);
    }

    static void fuse(Molecule dest, Molecule mol) {
        // Whichever molecule has no coordinates is cleaned to the other's dimension first, so the
        // fused molecule has one dimension.
        if (dest.getDim() == 0 && mol.getDim() > 0) {
            Cleaner.clean(dest, mol.getDim(), null);
        } else if (mol.getDim() == 0 && dest.getDim() > 0) {
            Cleaner.clean(mol, dest.getDim(), null);
        }
        dest.fuse(mol);
    }

    @Override
    public void display(String ind, StringBuilder sb) {
        // Writes a debug tree: optional space marker, locant, name and suffixes, then stereo,
        // hydros and each substituent indented by two more spaces.
        sb.append(ind);
        if (spaceSeparated) {
            sb.append("' '");
        }
        if (locantInParent != null) {
            sb.append(locantInParent).append('-');
        }
        sb.append(this);
        if (suffixes != null) {
            for (Suffix suffix : suffixes) {
                sb.append(' ').append(suffix);
            }
        }
        ind += "  ";
        if (getStereos() != null) {
            sb.append('\n').append(ind).append(getStereos());
        }
        List<Hydro> hydros = getHydros();
        if (hydros != null) {
            sb.append('\n').append(ind).append(hydros);
        }
        if (substituents != null) {
            for (Str subs : substituents) {
                sb.append('\n');
                if (subs == null) {
                    sb.append(ind + "[null]");
                } else {
                    subs.display(ind, sb);
                }
            }
        }
    }

    public MolAtom getEsterificationPoint() {
        // A defEster atom is preferred over an ester atom; null when neither key is mapped.
        MolAtom result = getLocantMap().get("defEster");
        if (result != null) {
            return result;
        }
        result = getLocantMap().get("ester");
        if (result != null) {
            return result;
        }
        return null;
    }

    public MolAtom[] getParentEsterificationPoints() {
        // Scans every atom of the current molecule, not only the skeleton, for the ester keyword.
        ArrayList<MolAtom> list = new ArrayList<MolAtom>();
        for (MolAtom atom : getParentMol().getAtomArray()) {
            if (hasKeyword(atom, "ester")) {
                list.add(atom);
            }
        }
        return list.toArray(new MolAtom[list.size()]);
    }

    public MolAtom[] getAllEsterificationPoints() {
        // Falls back to getMol, which generates the structure if it is not built yet.
        MolAtom[] parentPoints = getParentEsterificationPoints();
        if (parentPoints.length > 0) {
            return parentPoints;
        }
        ArrayList<MolAtom> list = new ArrayList<MolAtom>();
        for (MolAtom atom : getMol().getAtomArray()) {
            if (hasKeyword(atom, "ester")) {
                list.add(atom);
            }
        }
        return list.toArray(new MolAtom[list.size()]);
    }

    public MolAtom[] getAllChalcogens(int atno) {
        // For oxygen, esterification points win; otherwise every atom of that element with one
        // implicit hydrogen or charge -1 is returned.
        if (atno == 8) {
            MolAtom[] esters = getAllEsterificationPoints();
            if (esters.length > 0) {
                return esters;
            }
        }
        ArrayList<MolAtom> list = new ArrayList<MolAtom>();
        for (MolAtom atom : getMol().getAtomArray()) {
            if (isOH(atom, atno)) {
                list.add(atom);
            }
        }
        return list.toArray(new MolAtom[list.size()]);
    }

    public void removeEsterificationPoint(MolAtom point) {
        // Renaming to ESTERIFIED removes the atom from the ester keys, so the point is not used
        // twice.
        replaceKeyword(point, "ester", "ESTERIFIED");
        replaceKeyword(point, "defEster", "ESTERIFIED");
    }

    public int getAtomCountIfKnown() {
        // Reports 0 before the molecule exists rather than building it.
        if (_mol == null) {
            return 0;
        }
        return _mol.getAtomCount();
    }

    public int getNumParentAtoms() {
        return numParentAtoms;
    }

    public boolean isDangling() {
        return dangling;
    }

    protected Molecule getMol() {
        // The parent molecule is made first because generate works on _mol; generate runs at most
        // once per molecule until getCompleteStructure resets the flags.
        getParentMol();
        checkState(_mol);
        if (!generating) {
            generating = true;
            generate();
            generated = true;
        }
        checkState(_mol);
        return _mol;
    }

    public Molecule getMolPublic() {
        return getMol();
    }

    public void resetMol() {
        // The locant map is dropped only when it has entries.
        _mol = null;
        if (_locantMap != null && _locantMap.size() > 0) {
            _locantMap = null;
        }
    }

    protected void setMol(Molecule mol) {
        _mol = mol;
    }

    public Molecule getParentMol() {
        return getParentMol(false);
    }

    public Molecule getParentMol(boolean force) {
        // Without force the cached molecule, possibly already extended, is returned; force
        // rebuilds the skeleton and drops the locant map, whose atoms would belong to the old
        // molecule.
        if (_mol != null && !force) {
            return _mol;
        }
        if (force) {
            _locantMap = null;
        }
        _mol = createParentMolecule();
        numParentAtoms = _mol.getAtomCount();
        numParentBonds = _mol.getBondCount();
        return _mol;
    }

    public abstract Molecule createParentMolecule();

    public Iterable<MolAtom> parentAtoms() {
        // The first numParentAtoms atoms of the current molecule, which are the skeleton atoms
        // while fusing appends new atoms after them.
        return Arrays.asList(getParentMol().getAtomArray()).subList(0, numParentAtoms);
    }

    public Iterable<MolBond> parentBonds() {
        return Arrays.asList(getParentMol().getBondArray()).subList(0, numParentBonds);
    }

    public void generate() {
        checkState(getMol());

        // A single locant written before the name goes to a radical that has none and is then
        // cleared.
        if (locantsBefore != null && locantsBefore.size() == 1 && radical != null && !radical.hasLocant()) {
            radical.setLocant(locantsBefore);
            locantsBefore = null;
        }

        modifiers.applyAll(this, 0);

        // Unlocanted hydro modifiers must be applied before the default pair is chosen, since both
        // depend on which atoms still carry hydrogens.
        handleRemainingHydro(); // has to be before addDefaultConnectionPointPair below
        checkState(_mol);
        if (suffixes != null) {
            Iterator<Suffix> it = suffixes.iterator();
            while (it.hasNext()) {
                Suffix suffix = it.next();
                // Suffixes whose connect returns true are dropped from the list here.
                if (suffix.connect(this)) {
                    it.remove();
                }
            }
        }
        checkState(_mol);

        modifiers.applyAll(this, 1);
        checkState(_mol);

        // connect substituents
        if (substituents != null) {
            // Copy taken before fixNoLocSubstituentToEster and addDefaultConnectionPoints remove
            // entries, so getCompleteStructure can restore the full list.
            generatedSubstituents = new ArrayList<Str>(substituents);
            // loc1 and loc2 are assigned before connecting so the first two unlocanted
            // substituents go to those points.
            addDefaultConnectionPointPair(substituents);
            // Before the main pass, the one unlocanted substituent may go to the esterification
            // point; after it, only dangling ones are considered.
            fixNoLocSubstituentToEster(false);
            for (Str substituent : substituents) {
                substituent.connectToParent(this);
                applyLocants(substituent.getLocantInParent());
            }
            fixNoLocSubstituentToEster(true);
            // First only an exact match between dangling substituents and free roots is accepted;
            // if some still dangle and missing locants are allowed, a second pass accepts surplus
            // roots.
            addDefaultConnectionPoints(substituents, false);
            boolean dangling = false;
            for (Str s : substituents) {
                if (s.dangling) {
                    dangling = true;
                    if (!Ambiguity.missingLocant.allow()) {
                        throw new RuntimeException("Could not connect to " + this);
                    }
                }
            }
            if (dangling) {
                addDefaultConnectionPoints(substituents, true);
                for (Str s : substituents) {
                    if (s.dangling) {
                        throw new RuntimeException("Could not connect to " + this);
                    }
                }
            }
        }
        checkState(_mol);

        modifiers.applyAll(this, 2);

        if (lambdaValence != null) {
            lambdaValence.applyToParent(this);
        }
        checkState(_mol);

        // Stereo is recorded after everything is connected, so locants on suffixes and
        // substituents resolve.
        applyStereo();
        if (locantInParent != null) {
            // Locants from the parent that applyToParent consumes are removed from the list.
            for (Iterator<Locant> it = locantInParent.getLocantsList().iterator(); it.hasNext(); ) {
                Locant locant = it.next();
                if (locant.applyToParent(this)) {
                    it.remove();
                }
            }
        }
        if (modifiers.getUnapplied().size() > 0) {
            throw new RuntimeException("Unapplied modifier:" + modifiers.getUnapplied());
        }
    }

    protected void applyStereo() {
        if (getStereos() == null) {
            return;
        }
        // A descriptor list of exactly R then S is left unapplied.
        if (getStereos().size() == 2) {
            if (getStereos().getLocant(0).equals(StereoNumber.R) && getStereos().getLocant(1).equals(StereoNumber.S)) {
                return;
            }
        }
        ArrayList<Locant> list = getStereos().getLocantsList();
        for (int i = 0; i < list.size(); i++) {
            Locant locant = list.get(i);
            if (locant instanceof StereoNumber) {
                applyStereo((StereoNumber) locant);
            }
        }
    }

    private StereoNumber applyStereo(StereoNumber stereolocant) {
        // A bond descriptor goes to a bond found by its locant, else to the atom at that locant,
        // else every double bond becomes a candidate and one further fallback marks an atom or
        // passes it up.
        if (stereolocant.isBondStereo()) {
            MolBond bond = getBond(stereolocant);
            if (bond != null) {
                attachData(getMol(), bond, STEREO_BOND_DELAYED, stereolocant.getStereoFlag());
                return stereolocant;
            }
            if (!stereolocant.isEmpty()) {
                MolAtom atom = getAtom(stereolocant.getBasicLocant());
                if (atom != null) {
                    markAtomForBond(atom, stereolocant);
                    return stereolocant;
                }
            }
            List<MolBond> candidates = getStereoBondCandidates();
            if (!candidates.isEmpty()) {
                for (MolBond cb : candidates) {
                    attachData(getMol(), cb, STEREO_BOND_CANDIDATE, stereolocant.getStereoFlag());
                }
            }
            // One-atom pieces and ylidene pieces mark their bonding atom, so the bond formed later
            // gets the E/Z value.
            if (getNumParentAtoms() == 1) {
                markAtomForBond(getMol().getAtom(0), stereolocant);
                return stereolocant;
            }
            if (hasSuffixName("ylidene")) {
                MolAtom ylidene = getRadical();
                markAtomForBond(ylidene, stereolocant);
                return stereolocant;
            }
            // Non-cis/trans descriptors move to the parent, where the bond may exist; otherwise
            // they are an error unless ambiguity is allowed.
            if (parent != null && !stereolocant.isCisOrTrans()) {
                parent.addStereo(stereolocant);
                return stereolocant;
            }
            if (!Ambiguity.stereochemistry.allow()) {
                throw new RuntimeException("The stereo bond descriptor " + stereolocant
                        + " could not be interpreted");
            }
        } else {
            // Endo and exo are not applied; D/L changes existing chirality; bare RS and EZ are
            // skipped; other descriptors mark one atom, or every skeleton atom as candidates when
            // no atom is found.
            if (stereolocant.getStereoData() == StereoNumber.ENDO || stereolocant.getStereoData() == StereoNumber.EXO) {
                if (!Ambiguity.stereochemistry.allow()) {
                    throw new RuntimeException("Unsupported endo/exo stereo-descriptor");
                }
            } else if (stereolocant.isDLconfiguration()) {
                changeStereo(_mol, stereolocant.getStereoData());
            } else if (stereolocant.getStereoData() == StereoNumber.STEREO_RS || stereolocant.getStereoData() == StereoNumber.STEREO_EZ) {
                return stereolocant;
            } else {
                MolAtom atom = getAtom(stereolocant);
                if (atom == ambiguous) {
                    if (!Ambiguity.stereochemistry.allow()) {
                        throw new RuntimeException("Ambiguous chiral stereo-descriptor");
                    }
                } else if (atom == null) {
                    for (MolAtom parentAtom : parentAtoms()) {
                        attachData(getParentMol(), parentAtom, STEREO_ATOM_CANDIDATE, stereolocant.getChirality());
                    }
                } else {
                    attachData(getParentMol(), atom, STEREO_ATOM_DELAYED, stereolocant.getChirality());
                }
            }
        }
        return stereolocant;
    }

    private void markAtomForBond(MolAtom atom, StereoNumber stereolocant) {
        // Stores getStereoData, while the bond paths store getStereoFlag.
        attachData(getMol(), atom, STEREO_BOND_SINGLE_CANDIDATE, stereolocant.getStereoData());
    }

    /**
     * Stereo-modifier for sugars like D-glc
     *
     * @param mol
     * @param dlStereo
     */
    private void changeStereo(Molecule mol, int dlStereo) {
        // Atoms with chirality 3 are counted in singleIndex (its index, -2 when several); atoms
        // with bits 0x18 are fixed and get DL grouping or reversal when the requested value
        // differs from getDefaultStereo.
        int defaultStereo = getDefaultStereo();
        int fixedCount = 0;
        int singleIndex = -1;
        for (int i = 0; i < mol.getAtomCount(); i++) {
            int thisDir = mol.getChirality(i);
            if (thisDir == 3) {
                if (singleIndex == -1) {
                    singleIndex = i;
                } else {
                    singleIndex = -2; // multiple
                }
            } else if ((thisDir & 0x18) != 0) {
                fixedCount++;
                if (dlStereo == StereoNumber.STEREO_DL) {
                    mol.getAtom(i).setStereoGroupType(3);
                    mol.getAtom(i).setStereoGroupNumber(1);
                } else if (dlStereo != defaultStereo) {
                    mol.setChirality(i, Chem.reverseChirality(thisDir));
                }
            }
        }
        // With no fixed atom, only a single chirality-3 atom can take the D/L value; otherwise it
        // is an error unless ambiguity is allowed.
        if (fixedCount != 0) {
            return;
        }
        if (singleIndex >= 0) {
            if (mol.setChirality(singleIndex, stereoDLtoRS(dlStereo))) {
                return;
            }
        }
        if (!Ambiguity.stereochemistry.allow()) {
            throw new RuntimeException("D/L modifier on non-chiral structure");
        }
    }

    private int stereoDLtoRS(int dlStereo) {
        // L maps to 16, D to 8 and DL to 3; any other value throws.
        switch (dlStereo) {
            case StereoNumber.STEREO_L:
                return 16;
            case StereoNumber.STEREO_D:
                return 8;
            case StereoNumber.STEREO_DL:
                return 3;
        }
        throw new RuntimeException("Unexpected stereo configuration: " + dlStereo);
    }

    /**
     * Connects the only substituent without locant to the esterification point.
     */
    private void fixNoLocSubstituentToEster(boolean guessEster) {
        // Needs at least two substituents and a parent that is an acid by suffix or ending.
        if (substituentCount() <= 1) {
            return;
        }
        if (!isEsterParent(true)) {
            return;
        }
        Str noLocant = null;
        // Any space-separated substituent cancels the rule; in guess mode only dangling unlocanted
        // ones qualify, and two candidates cancel it.
        for (Str subst : substituents) {
            if (subst.isSpaceSeparated()) {
                return;
            }
            if (guessEster && !subst.isDangling() || subst.hasLocant()) {
                continue;
            }
            if (noLocant != null) {
                return;
            }
            noLocant = subst;
        }
        if (noLocant == null) {
            return;
        }
        // A multiplied substituent is left alone, since one ester point cannot take all its
        // copies.
        if (noLocant.multiple > 1) {
            return;
        }
        MolAtom esterPoint = getEsterificationPoint();
        if (esterPoint != null) {
            removeEsterificationPoint(esterPoint);
            connect(noLocant, esterPoint);
            substituents.remove(noLocant);
        }
    }

    private void addDefaultConnectionPoints(List<Str> substituents, boolean prevailling) {
        // Collects dangling, unlocanted, non-space-separated substituents; if they do not all
        // share one name, none are placed.
        ArrayList<Str> nullLocs = new ArrayList<Str>();
        String name = null;
        for (Str substituent : substituents) {
            if (substituent.isSpaceSeparated()) {
                continue;
            }
            if (!substituent.dangling) {
                continue;
            }
            if (substituent.hasLocant()) {
                continue;
            }
            if (name == null) {
                name = substituent.getName();
            } else if (!name.equals(substituent.getName())) {
                return;
            }
            nullLocs.add(substituent);
        }
        if (nullLocs.isEmpty()) {
            return;
        }
        MolAtom[] possibleRoots = getPossibleRoots();
        // Roots are taken in order, one per substituent. Example: two dangling methyl groups on a
        // piece whose roots are the same CH2 carbon twice both go on that carbon.
        if (prevailling ? possibleRoots.length >= nullLocs.size() : possibleRoots.length == nullLocs.size()) {
            int i = 0;
            for (Str sub : nullLocs) {
                connect(sub, possibleRoots[i++]);
                substituents.remove(sub);
            }
        }
    }

    private MolAtom[] getPossibleRoots() {
        // Oxygens count only for borate, or for peroxide when they have one implicit hydrogen;
        // every other atom appears once per implicit hydrogen.
        List<MolAtom> allAtoms = new ArrayList<MolAtom>();
        for (MolAtom atom : parentAtoms()) {
            atom.valenceCheck();
            if (atom.getAtno() == 8) {
                if (is("borate")) {
                    allAtoms.add(atom);
                } else if (is("peroxide") && atom.getImplicitHcount() == 1) {
                    allAtoms.add(atom);
                }
            } else {
                int nH = Util.getImplicitHcount(atom);
                while (--nH >= 0) {
                    allAtoms.add(atom);
                }
            }
        }
        return allAtoms.toArray(new MolAtom[allAtoms.size()]);
    }

    private MolAtom[] getPerLocations() {
        // Carbons of the whole molecule appear once per implicit hydrogen; atoms at hydro locants
        // are removed once each, and fewer than two left throws.
        List<MolAtom> allAtoms = new ArrayList<MolAtom>();
        for (MolAtom atom : getAllAtoms()) {
            atom.valenceCheck();
            if (atom.getAtno() == 6) {
                int nH = Util.getImplicitHcount(atom);
                while (--nH >= 0) {
                    allAtoms.add(atom);
                }
            }
        }
        for (Hydro hydro : modifiers.getAll(Hydro.class)) {
            MolAtom[] hydroPoints = getAtoms(hydro.getLocants());
            for (MolAtom atom : hydroPoints) {
                allAtoms.remove(atom);
            }
        }
        if (allAtoms.size() < 2) {
            throw new RuntimeException("per without at least two locations");
        }
        return allAtoms.toArray(new MolAtom[allAtoms.size()]);
    }

    private MolAtom[] getAllAtoms() {
        return getMol().getAtomArray();
    }

    protected void connectToParent(Str substituent) {
        // Called on a substituent with its parent as argument; it asks the parent to connect this
        // piece.
        substituent.connect(this);
    }

    private void addDefaultConnectionPointPair(List<Str> substituents) {
        // Only when there are no connectable suffixes and exactly two unlocanted,
        // non-space-separated substituents do they get loc1 and loc2, in list order.
        if (hasConnectableSuffixes()) {
            return;
        }
        Str first = null;
        Str second = null;
        for (Str substituent : substituents) {
            if (substituent.hasLocant()) {
                continue;
            }
            if (substituent.isSpaceSeparated()) {
                continue;
            }
            if (first == null) {
                first = substituent;
            } else if (second == null) {
                second = substituent;
            } else {
                return;
            }
        }
        if (second == null) {
            return;
        }
        if (!hasLoc12()) {
            return;
        }
        first.setLocantInParent(SpecialLocant.loc1);
        second.setLocantInParent(SpecialLocant.loc2);
    }

    private boolean hasLoc12() {
        // The loc1A and loc2A pair is a fallback that needs default locants to be allowed.
        MolAtom loc1 = getLocantMap().get("loc1");
        MolAtom loc2 = getLocantMap().get("loc2");
        if (loc1 == null || loc2 == null) {
            loc1 = getLocantMap().get("loc1A");
            loc2 = getLocantMap().get("loc2A");
            if (loc2 == null || !Ambiguity.defaultLocant.allow()) {
                return false;
            }
        }
        return true;
    }

    /**
     * SALT suffixes and bond suffixes do not take connection points. Any other suffix does.
     */
    private boolean hasConnectableSuffixes() {
        if (suffixes == null) {
            return false;
        }
        for (Suffix suffix : suffixes) {
            if (suffix.getType() == Suffix.SALT) {
                continue;
            }
            if (suffix instanceof BondSuffix) {
                continue;
            }
            return true;
        }
        return false;
    }

    private void handleRemainingHydro() {
        // All unlocanted hydro modifiers must be of one type; each is marked applied and counted,
        // and dehydro without locants is an error.
        int count = 0;
        Hydro any = null;
        for (Hydro hydro : modifiers.getUnapplied(Hydro.class)) {
            assert (hydro.getLocants() == null);
            if (any == null) {
                any = hydro;
            } else if (hydro.getType() != any.getType()) {
                throw new RuntimeException("Dissimilar hydrogenation without locants");
            }
            count++;
            modifiers.hasBeenApplied(hydro);
        }
        if (count > 0) {
            if (any.getType() == Hydro.DEHYDRO) {
                throw new RuntimeException("dehydro without locant");
            }
            // One hydrogen for each unsaturated atom that bears hydrogen leaves the bonds between
            // the others ("hexahydro-1H-indene"); any other count saturates every atom.
            ArrayList<MolAtom> bearing = new ArrayList<MolAtom>();
            // Each H-bearing atom on a double or aromatic skeleton bond is listed once.
            for (MolBond bond : parentBonds()) {
                for (MolAtom atom : new MolAtom[]{bond.getAtom1(), bond.getAtom2()}) {
                    if ((bond.getType() == MolBond.DOUBLE || bond.getType() == MolBond.AROMATIC) && Util.getImplicitHcount(atom) > 0
                            && !bearing.contains(atom)) {
                        bearing.add(atom);
                    }
                }
            }
            // When the count matches those atoms, each is passed to hydrogenize once. Example:
            // three such atoms and three modifiers saturate their bonds.
            if (bearing.size() == count) {
                for (MolAtom atom : bearing) {
                    hydrogenize(atom, 1);
                }
                return;
            }
            // Otherwise every skeleton atom is saturated; atoms where a bond changed and hydrogens
            // remain are counted, more than the modifier count or none is an error.
            int maxCount = 0;
            for (MolAtom atom : parentAtoms()) {
                if (hydrogenize(atom, 1) && Util.getImplicitHcount(atom) > 0) {
                    maxCount++;
                }
            }
            if (maxCount > count) {
                throw new RuntimeException("Partial hydrogenation without locants");
            }
            if (maxCount == 0) {
                throw new RuntimeException("Unknown hydrogenation without locants");
            }
        }
    }

    private int hydrogenize(MolBond bond) {
        MolAtom atom1 = bond.getAtom1();
        MolAtom atom2 = bond.getAtom2();
        if (atom1.getBondCount() == 1 || atom2.getBondCount() == 1) {
            return 0;
        }
        if (bond.getType() == MolBond.DOUBLE) {
            bond.setType(MolBond.SINGLE);
            int n = 0;
            if (Util.getImplicitHcount(atom1) > 0) {
                n++;
            }
            if (Util.getImplicitHcount(atom2) > 0) {
                n++;
            }
            return n;
        }
        if (bond.getType() == MolBond.AROMATIC) {
            bond.setType(MolBond.SINGLE);
            int n = 0;
            if (Util.getImplicitHcount(atom1) > 0) {
                n++;
            }
            if (Util.getImplicitHcount(atom2) > 0) {
                n++;
            }
            return n / 2;
        }
        return 0;
    }

    public boolean connect(Suffix suffix) {
        // An ylene on a top-level piece becomes a double BondSuffix unless an amine suffix of
        // multiplicity 2 is present; returning true lets generate drop the ylene.
        if (suffix.is("ylene") && parent == null) {
            Suffix suff = getSuffix("amine");
            if (suff == null || suff.getMultiplicity() != 2) {
                add(new BondSuffix("ylene", 2, suffix.getLocant(), 1));
                modifiers.applyAll(this, 0);
            }
            return true;
        }
        if (suffix.nothingToGenerate()) {
            return false;
        }
        MolAtom[] atoms = getConnectionPoints(suffix);
        if (atoms == null) {
            return false;
        }
        // An ion suffix adds +1 or -1 to each connection point and stays in the list; other values
        // are ignored.
        if (suffix.is("ion")) {
            int charge;
            if (suffix.getValue().equals("+")) {
                charge = +1;
            } else if (suffix.getValue().equals("-")) {
                charge = -1;
            } else {
                return false;
            }
            for (MolAtom atom : atoms) {
                atom.setCharge(atom.getCharge() + charge);
            }
            return false;
        } else {
            // Every other suffix is connected at each point and kept, since false is returned.
            for (MolAtom atom : atoms) {
                suffix.connect(this, atom);
            }
        }
        return false;
    }

    /**
     * Connects a suffix whose radical point may be other than its first atom.
     */
    public void connectSuffix(Suffix suffix, MolAtom parentAtom) {
        // The radical atom and bond are read before fusing; default locants of the suffix are
        // registered as a radical's so its nitrogens get primed keys.
        Molecule suffixMol = suffix.getCompleteStructure();
        MolAtom radicalAtom = suffix.getRadicalAtom();
        int radicalBond = suffix.getRadical(this);
        addDefaultLocantsFrom(suffixMol, true);
        getParentMol().fuse(suffixMol);
        addBond(parentAtom, radicalAtom, radicalBond, suffix);

        if (parentAtom != null) {
            parentAtom.setRadical(0);
        }
        // Atoms accepted by isAP are removed and their neighbour becomes a radical site, and the
        // piece's radical point when it has no radical suffix.
        for (MolAtom atom : suffixMol.getAtomArray()) {
            if (isAP(atom)) {
                MolAtom neighbour = atom.getLigand(0);
                getMol().removeAtom(atom);
                if (this.radical == null) {
                    setRadical(neighbour, 1);
                }
                neighbour.setRadical(1);
                neighbour.valenceCheck();
            }
        }
    }

    public MolAtom[] getConnectionPoints(Suffix suffix) {
        // Tried in order: the suffix's own locants; this piece's locantInParent when it is not a
        // substituent form, all found and as many as the multiplicity, which are then consumed;
        // loc1 and loc2 for an unlocanted two-fold suffix.
        LocantList locants = suffix.getLocant();
        MolAtom[] atoms = null;
        if (locants.hasLocant()) {
            atoms = getConnectionPoint(locants, suffix.isSpaceSeparated(), false);
        } else if (locantInParent != null && !isSubstituent() && hasLocants(locantInParent)
                && locantInParent.size() == suffix.getMultiplicity()) {
            atoms = getConnectionPoint(locantInParent, suffix.isSpaceSeparated(), false);
            locantInParent = null; // to remove locantInParent before suffix connecting
        } else if (!locants.hasLocant() && suffix.getMultiplicity() == 2 && !suffix.isSeparateFragment()) {
            MolAtom loc1 = getLocantMap().get("loc1");
            if (loc1 != null) {
                MolAtom loc2 = getLocantMap().get("loc2");
                atoms = new MolAtom[]{loc1, loc2};
            }
            if (atoms == null) {
                loc1 = getLocantMap().get("loc1A");
                MolAtom loc2 = getLocantMap().get("loc2A");
                if (loc1 != null && loc2 != null) {
                    if (Ambiguity.defaultLocant.allow()) {
                        atoms = new MolAtom[]{loc1, loc2};
                    }
                }
            }
        }
        // Separate fragments are fused once per multiplicity without bonds and null is returned;
        // otherwise a one-fold suffix uses the radical atom and others ask the suffix for a
        // default point per copy.
        if (atoms == null) {
            if (suffix.isSeparateFragment()) {
                int suffixLength = suffix.getMultiplicity();
                while (--suffixLength >= 0) {
                    getParentMol().fuse(suffix.getCompleteStructure());
                }
                return null;
            }
            MolAtom radicalAtom = getRadical(getParentMol());
            if (radicalAtom != null && suffix.getMultiplicity() == 1) {
                atoms = new MolAtom[]{radicalAtom};
            } else {
                atoms = new MolAtom[suffix.getMultiplicity()];
                int i = atoms.length;
                while (--i >= 0) {
                    atoms[i] = suffix.getDefaultSuffixPoint(this);
                }
            }
        }
        return atoms;
    }

    public boolean hasKetone(MolAtom ket) {
        // True when the atom has a double bond to an oxygen.
        for (int i = 0; i < ket.getBondCount(); i++) {
            MolBond bond = ket.getBond(i);
            if (bond.getType() != MolBond.DOUBLE) {
                continue;
            }
            if (bond.getOtherAtom(ket).getAtno() == 8) {
                return true;
            }
        }
        return false;
    }

    public MolAtom getDefaultSuffixPoint() {
        // Keys defSuf then def win; a one-atom or unbonded first atom is used next; otherwise
        // getAtom(null) falls back to the defaultRadical key, then locant "1".
        MolAtom def = getLocantMap().get("defSuf");
        if (def != null) {
            return def;
        }
        def = getLocantMap().get("def");
        if (def != null) {
            return def;
        }
        Molecule mol = getParentMol();
        if (mol.getAtomCount() == 1 || mol.getAtom(0).getBondCount() == 0) {
            return mol.getAtom(0);
        } else {
            return getAtom((Locant) null);
        }
    }

    public boolean isSubstituent() {
        // A substituent ending among the suffixes wins, then a name ending in o other than spiro,
        // then yl, ylidene or oxy endings except biphenyl.
        if (suffixes != null) {
            for (Suffix suffix : suffixes) {
                if (suffix.isSubstituentEnding()) {
                    return true;
                }
            }
        }
        if (name.endsWith("o")) {
            if (!(name.equals("spiro"))) {
                return true; // hydroxy
            }
        }
        if (is("biphenyl")) {
            return false;
        }
        if (name.endsWith("yl") || name.endsWith("ylidene")) {
            return true;
        }
        if (name.endsWith("oxy")) {
            return true;
        }
        return false;
    }

    public void setDefaultBondLocants(LocantList locants, int bondCount) {
    }

    private MolBond getBond(StereoNumber stereo) {
        // An empty descriptor needs exactly one double bond with both atoms above valence 2; more
        // than one is an error unless ambiguity is allowed, then null.
        if (stereo.empty) {
            MolBond candidate = null;
            for (MolBond bond : getMol().getBondArray()) {
                if (canBeCT(bond)) {
                    if (candidate != null) {
                        if (!Ambiguity.stereochemistry.allow()) {
                            throw new RuntimeException("Ambiguous stereo bond");
                        }
                        return null;
                    }
                    candidate = bond;
                }
            }
            return candidate;
        } else {
            // A located descriptor takes the bond at that locant, unless it is missing or single.
            MolBond bond = getBond(stereo.getBasicLocant());
            if (bond == null) {
                return null;
            }
            if (bond.getType() == MolBond.SINGLE) {
                return null;
            }
            return bond;
        }
    }

    private List<MolBond> getStereoBondCandidates() {
        ArrayList<MolBond> candidates = new ArrayList<MolBond>();
        for (MolBond bond : getMol().getBondArray()) {
            if (bond.getType() == MolBond.DOUBLE) {
                candidates.add(bond);
            }
        }
        return candidates;
    }

    public MolBond getBond(Locant locant) {
        // A two-locant BondNumber gives the bond between the two atoms; a single locant n gives
        // the bond from n to n+1. Example: "2" gives the bond between atoms 2 and 3.
        if (locant instanceof BondNumber) {
            BondNumber bondNumber = (BondNumber) locant;
            SimpleLocant locant1 = bondNumber.getFirstLocant();
            SimpleLocant locant2 = bondNumber.getSecondLocant();
            if (locant2 == null) {
                return getBond(locant1);
            }
            MolAtom atom1 = getAtom(locant1);
            MolAtom atom2 = getAtom(locant2);
            return atom1 == null || atom2 == null ? null : atom1.getBondTo(atom2);
        } else if (locant instanceof SimpleLocant) {
            SimpleLocant simpleLocant = (SimpleLocant) locant;
            Locant nextLocant = locant.clone();
            nextLocant.setValue(simpleLocant.getValue() + 1);
            MolAtom atom1 = getAtom(simpleLocant);
            MolAtom atom2 = getAtom(nextLocant);
            if (atom1 == null || atom2 == null) {
                return null;
            } else {
                return atom1.getBondTo(atom2);
            }
        }
        return null;
    }

    public void connect(Str substituent) {
        // Separate substituents are fused without a bond.
        if (substituent.isSeparate()) {
            Molecule substituentMol = substituent.getCompleteStructure();
            fuseCleared(getParentMol(), substituentMol);
            return;
        }
        // Vinyl on carbonate bonds its atoms 0 and 1 to the first two esterification points, which
        // are then marked esterified.
        if (is("carbonate")) {
            if (substituent.is("vinyl")) {
                MolAtom[] atoms = getParentEsterificationPoints();
                Molecule substituentMol = substituent.getCompleteStructure();
                fuseCleared(getParentMol(), substituentMol);
                addBond(atoms[0], substituentMol.getAtom(0), MolBond.SINGLE, substituent);
                addBond(atoms[1], substituentMol.getAtom(1), MolBond.SINGLE, substituent);
                removeEsterificationPoint(atoms[0]);
                removeEsterificationPoint(atoms[1]);
                return;
            }
        }
        if (is("glycol") && !substituent.hasExplicitRadical()) {
            throw new RuntimeException("Unsupported glycol");
        }
        MolAtom[] atoms = getConnectionPoints(substituent);
        if (atoms == null) {
            substituent.dangling = true;
            return;
        } else if (atoms.length == 0) {
            throw new RuntimeException("No connection points in " + this);
        }
        // The locant is cleared while connecting so generate, reached through
        // getCompleteStructure, does not apply it inside the substituent; it is restored
        // afterwards.
        LocantList oldLocant = substituent.locantInParent;
        substituent.locantInParent = null;
        for (MolAtom atom : atoms) {
            connect(substituent, atom);
        }
        substituent.locantInParent = oldLocant;
        postConnect(substituent);
    }

    private void postConnect(Str substituent) {
        // A lone unlocanted iodo on a benzene with at most three substituents becomes the default
        // connection point for later substituents.
        if (substituent.is("iodo")) {
            if (substituent.multiple == 1 && !substituent.hasLocant()) {
                if (is("benzene") && substituentCount() <= 3) {
                    getLocantMap().put("defCon", substituent.getMol().getAtom(0));
                }
            }
        }
    }

    public boolean isParentOnly() {
        return false;
    }

    private void applyLocants(LocantList locants) {
        // Called after each substituent connects, so its locants can change this piece.
        if (locants == null) {
            return;
        }
        for (Locant locant : locants.getLocantsList()) {
            locant.applyToParent(this);
        }
    }

    public void connect(Str substituent, MolAtom atom) {
        // Deoxy works on an oxygen, the atom itself or an OH neighbour, which must be terminal; a
        // single hetero-atom substituent changes its element, otherwise the oxygen is removed and
        // its locant key moves to its neighbour.
        if (substituent.is("deoxy")) {
            if (atom.getAtno() != 8) {
                atom = getNeighbourOH(atom, 8);
            }
            if (atom == null || atom.getAtno() != 8 || atom.getBondCount() != 1) {
                throw new RuntimeException("Deoxy should refer to an oxygen atom");
            }
            if (substituent.substituents != null) {
                if (substituent.substituents.size() != 1) {
                    throw new RuntimeException("Polysubstituted deoxy");
                }
                Str sub = substituent.substituents.get(0);
                if (!(sub instanceof HeteroAtomStr)) {
                    throw new RuntimeException("Substituted deoxy");
                }
                changeAtom(atom, (HeteroAtomStr) sub);
            } else {
                MolAtom neighbour = atom.getLigand(0);
                getParentMol().removeAtom(atom);
                getLocantMap().put(getLocant(atom), neighbour);
            }
            return;
        }
        // An oxido on sulfur gets a different atom value before its structure is built.
        if (atom.getAtno() == 16 && substituent.is("oxido")) {
            substituent.resetValue("O |^3:0|");
        }
        Molecule substitutientMol = substituent.getCompleteStructure();
        if (is("sulfate") && !substituent.hasExplicitRadical()) {
            fuseCleared(getParentMol(), substitutientMol);
            return;
        }

        // On an already esterified atom, a negative oxygen next to a positive nitrogen neutralizes
        // the nitrogen; a non-radical substituent's hydroxy is merged in, and cations are fused
        // without a bond.
        if (hasKeyword(atom, "ESTERIFIED")) {
            if (atom.getAtno() == 8 && atom.getCharge() == -1 && atom.getBondCount() == 1) {
                MolAtom neighbour = atom.getLigand(0);
                if (neighbour.getAtno() == 7 && neighbour.getCharge() == +1) {
                    neighbour.setCharge(0);
                }
            }
            if (!substituent.hasExplicitRadical()) {
                MolAtom ol = substituent.getHydroxy();
                if (ol != null) {
                    fuseCleared(getParentMol(), substitutientMol);
                    mergeAtoms(atom, ol);
                    if (ol.getCharge() == -1) {
                        ol.setCharge(0);
                    }
                    return;
                }
            }
            if (substituent.isCation()) {
                fuseCleared(getParentMol(), substitutientMol);
                return;
            }
        }
        // An acid substituent esterifies this piece: the parent's OH at or beside the atom is
        // merged into the substituent's ester point, unless this piece's name ends in bis.
        if (substituent.isAcid()) {
            if (!getName().endsWith("bis")) {
                MolAtom esterPoint = substituent.getEsterificationPoint();
                if (esterPoint != null) {
                    MolAtom ol = getOHOrNeighbourOH(atom);
                    if (ol != null) {
                        if (esterPoint.getCharge() == -1) {
                            esterPoint.setCharge(0);
                        }
                        fuseCleared(getParentMol(), substitutientMol);
                        mergeAtoms(ol, esterPoint);
                        return;
                    }
                }
            }
        }
        MolAtom radical = getRadical(substitutientMol);
        // Without a radical atom, multiRadical atoms get bonds of type 9 to the atom, which must
        // be a complex metal.
        if (radical == null) {
            List<MolAtom> radicals = getMultiRadicals(substitutientMol);
            if (radicals.isEmpty()) {
                throw new RuntimeException("No radical");
            }
            if (!ElementStr.isComplexMetal(atom)) {
                throw new RuntimeException("Coordinate bond to a non-metal");
            }
            fuseCleared(getParentMol(), substitutientMol);
            for (MolAtom multiRadical : radicals) {
                atom.setCharge(0);
                getParentMol().add(new MolBond(multiRadical, atom, 9));
            }
            return;
        }
        int radicalBond = substituent.getRadicalBond();
        assert (radicalBond == Str.NO_BOND || radical != null) : "Connecting " + substituent + " to " + this;
        checkLocant(atom, radical);
        // A replacement prefix merges its radical into the neighbouring oxygen, or the atom itself
        // when that is oxygen, and then needs no extra bond.
        if (substituent.isReplacement()) {
            if (atom.getAtno() != 8) {
                int i = atom.getBondCount();
                while (--i >= 0) {
                    MolAtom oxygen = atom.getBond(i).getOtherAtom(atom);
                    if (oxygen.getAtno() != 8) {
                        continue;
                    }
                    mergeAtoms(oxygen, radical);
                    radicalBond = Str.NO_BOND;
                    break;
                }
            } else {
                mergeAtoms(atom, radical);
                radicalBond = Str.NO_BOND;
            }
        }
        // Coordinates are matched and numbering cleared before bonding, so substituent locants do
        // not leak into this piece.
        fuse(getParentMol(), substitutientMol);
        clearNumbering(substitutientMol);
        addBond(atom, radical, radicalBond, substituent);
    }

    private boolean isCation() {
        return hasSuffixName("ium");
    }

    private List<MolAtom> getMultiRadicals(Molecule mol) {
        ArrayList<MolAtom> list = new ArrayList<MolAtom>();
        for (MolAtom atom : mol.getAtomArray()) {
            if (hasKeyword(atom, "multiRadical")) {
                list.add(atom);
            }
        }
        return list;
    }

    private void checkLocant(MolAtom atom, MolAtom radical) {
        // The saved locant may require an element; it is enough if the parent atom or the radical
        // has it. Example: a locant requiring sulfur with a carbon parent and oxygen radical
        // throws "expected S, was C".
        Locant locant = (Locant) atom.getProperty(SAVED_LOCANT);
        if (locant == null) {
            return;
        }
        int atno = locant.getUnmatchedAtno();
        if (atno == -1) {
            return;
        }
        if (atom.getAtno() != atno) {
            if (radical.getAtno() != atno) {
                throw new RuntimeException("Wrong atom locant: expected " + PeriodicSystem.getSymbol(atno) + ", was " + PeriodicSystem.getSymbol(atom.getAtno()));
            }
        }
    }

    MolAtom getHydroxy() {
        // Tried in order: the ol key, an ol suffix's first atom, a hydroxy substituent's first
        // atom, then the only oxygen with one implicit hydrogen; two such oxygens give null.
        MolAtom result = getLocantMap().get("ol");
        if (result != null) {
            return result;
        }
        Suffix ol = getSuffix("ol");
        if (ol != null) {
            return ol.getMol().getAtom(0);
        }
        Str hydroxy = getSubstituent("hydroxy");
        if (hydroxy != null) {
            return hydroxy.getMol().getAtom(0);
        }
        MolAtom oh = null;
        for (MolAtom oxygen : getParentMol().getAtomArray()) {
            if (oxygen.getAtno() != 8) {
                continue;
            }
            if (Util.getImplicitHcount(oxygen) == 1) {
                if (oh == null) {
                    oh = oxygen;
                } else {
                    return null;
                }
            }
        }
        return oh;
    }

    List<MolAtom> getHydroxys() {
        // Scans the whole generated molecule.
        List<MolAtom> result = new ArrayList<MolAtom>();
        for (MolAtom oxygen : getMol().getAtomArray()) {
            if (oxygen.getAtno() != 8) {
                continue;
            }
            if (Util.getImplicitHcount(oxygen) == 1) {
                result.add(oxygen);
            }
        }
        return result;
    }

    public MolAtom[] getConnectionPoints(Str substituent) {
        // Without a locant: hydrogen goes to the first negative oxygen, a chain on a chain to the
        // amine suffix atom, then the substituent's own choice is tried.
        if (substituent.locantInParent == null) {
            if (substituent.is("hydrogen")) {
                for (MolAtom atom : getParentMol().getAtomArray()) {
                    if (atom.getAtno() == 8 && atom.getCharge() == -1) {
                        return new MolAtom[]{atom};
                    }
                }
            }
            if (isChain() && substituent.isChain()) {
                // connect only to the -amine suffix
                Suffix amine = getSuffix("amine");
                if (amine != null) {
                    return new MolAtom[]{amine.getMol().getAtom(0)};
                }
            }
            MolAtom[] atoms = substituent.getConnectionPointInParent(this);
            if (atoms != null) {
                return atoms;
            }
        }
        // A located, space-separated substituent first tries the esterification point near the
        // locant; a per locant spreads over all free carbon positions.
        if (substituent.hasLocant() && substituent.isSpaceSeparated()) {
            MolAtom[] esterificationWithLocant = getEsterificationWithLocant(substituent);
            if (esterificationWithLocant != null) {
                return esterificationWithLocant;
            }
        }
        if (substituent.locantInParent != null) {
            if (substituent.locantInParent.is(SimpleLocant.Per)) {
                return getPerLocations();
            }
        }
        return getConnectionPoint(substituent.locantInParent, substituent.spaceSeparated, substituent.explicitSingle, substituent);
    }

    protected MolAtom[] getConnectionPointInParent(Str substituent) {
        return null;
    }

    private MolAtom[] getEsterificationWithLocant(Str substituent) {
        // Each located atom is swapped for its OH, sulfur for an S locant and oxygen otherwise,
        // searching one atom further for cyclic pieces or mustBeEster; ester keys are used up.
        MolAtom[] result = getAllAtoms(substituent.getLocantInParent());
        for (int i = 0; i < result.length; i++) {
            MolAtom atom = result[i];
            MolAtom ol;
            if (isCyclic() || substituent.mustBeEster) {
                ol = getNeighbourOHorCOH(atom, getAtno(substituent.getLocantInParent()));
            } else {
                ol = getNeighbourOH(atom, getAtno(substituent.getLocantInParent()));
            }
            if (hasKeyword(ol, "ester") || hasKeyword(ol, "defEster")) {
                removeEsterificationPoint(ol);
            } else if (!substituent.mustBeEster) {
                return null;
            }
            result[i] = ol;
        }
        return result;
    }

    private int getAtno(LocantList locants) {
        if (locants.is(AtomLocant.S)) {
            return 16;
        }
        return 8;
    }

    private boolean isReplacement() {
        return is("thio") || is("seleno") || is("telluro");
    }

    public void addBond(MolAtom parentAtom, MolAtom suffixAtom, int radicalBond, Part modifier) {
        // NO_BOND skips bonding entirely; a missing parent atom and a suffix atom of atomic number
        // 138 are errors.
        if (radicalBond == Str.NO_BOND) {
            return;
        }
        if (parentAtom == null) {
            throw new RuntimeException("No connection point for " + modifier + " in " + this);
        }
        if (suffixAtom.getAtno() == 138) {
            throw new RuntimeException("Connection to rgroup attachment point");
        }
        Molecule parentMol = getParentMol();
        if (modifier.is("hydrogen") && is("phosphonate")) {
            parentMol.removeAtom(suffixAtom);
            return;
        }
        // The parent atom loses any ester key, so it is not offered again.
        removeEsterificationPoint(parentAtom);
        // A double bond to carbon first saturates the carbon, unless a nitrogen attaches to a
        // positive carbon, which gets a single bond.
        if (radicalBond == 2 && parentAtom.getAtno() == 6) {
            if (!UtilLegacy.isNitrogen(suffixAtom) || parentAtom.getCharge() <= 0) {
                hydrogenize(parentAtom, radicalBond);
            } else {
                radicalBond = 1;
            }
        }
        // Bond order 0 or mergeWithChain merges same-element atoms, except that a ring parent gets
        // a single bond; a merge key or a mergeWithChain parent with a non-ring suffix atom also
        // merges.
        if (radicalBond == 0 || hasKeyword(suffixAtom, "mergeWithChain")) {
            if (UtilLegacy.isRingAtom(parentAtom)) {
                radicalBond = 1;
            } else {
                checkingMerge(suffixAtom, parentAtom);
                return;
            }
        } else if (suffixAtom.containsPropertyKey("merge")) {
            if (parentAtom.getAtno() == suffixAtom.getAtno()) {
                checkingMerge(suffixAtom, parentAtom);
                return;
            }
        } else if (hasKeyword(parentAtom, "mergeWithChain") && !UtilLegacy.isRingAtom(suffixAtom)) {
            checkingMerge(suffixAtom, parentAtom);
            return;
        }
        // Hydrogen on phosphite and H+ are removed and the parent is neutralized, phosphite also
        // doubling its first bond.
        if (modifier.is("hydrogen") && is("phosphite")) {
            parentMol.removeAtom(suffixAtom);
            parentAtom.getBond(0).setType(MolBond.DOUBLE);
            parentAtom.setCharge(0);
        } else if (suffixAtom.getAtno() == 1 && suffixAtom.getCharge() == 1) { // H+
            parentMol.removeAtom(suffixAtom);
            parentAtom.setCharge(0);
        } else {
            if (merge(suffixAtom, parentAtom)) {
                mergeAtoms(parentAtom, suffixAtom);
                suffixAtom.setCharge(0);
                return;
            }
            boolean parentUpDown = false;
            // The parent's orientation is tried first; only if it sets no 0x30 bits does the
            // substituent piece choose, and then the bond is inverted to start from its side.
            int type = addUpDown(parentAtom, radicalBond);
            if ((type & 0x30) == 0 && modifier instanceof Str) {
                type = ((Str) modifier).addUpDown(suffixAtom, type);
                parentUpDown = true;
            }
            addSimpleBond(parentMol, parentAtom, suffixAtom, type, parentUpDown);
        }
    }

    private boolean merge(MolAtom esterAtom, MolAtom radicalAtom) {
        // Requires the ester side alias to be exactly "esterified" or the other atom to carry
        // ESTERIFIED, and the other atom must be oxygen.
        if (!"esterified".equals(getLocant(esterAtom)) && !hasKeyword(radicalAtom, "ESTERIFIED")) {
            return false;
        }
        if (radicalAtom.getAtno() != 8) {
            return false;
        }
        if (esterAtom.getAtno() == 8) {
            return true;
        }
        if (esterAtom.getProperty(Str.MERGE_WITH_O) != null) {
            return true;
        }
        if (esterAtom.getAtno() == 7) {
            if (radicalAtom.getProperty(MERGE_WITH_N) != null) {
                return true;
            }
        }
        return false;
    }

    private void prepareToConnection(MolAtom connectionAtom) {
        // Negative atoms without implicit hydrogens are neutralized before bonding.
        if (connectionAtom.getCharge() == -1 && Util.getImplicitHcount(connectionAtom) == 0) {
            connectionAtom.setCharge(0);
        }
        // An esterified terminal nitrogen triple-bonded to a two-bond carbon whose other bond is
        // single gets both bonds made double.
        if (connectionAtom.getAtno() == 7) {
            if (hasKeyword(connectionAtom, "ESTERIFIED")) {
                if (connectionAtom.getBondCount() == 1) {
                    MolBond bond = connectionAtom.getBond(0);
                    MolAtom carbon = bond.getOtherAtom(connectionAtom);
                    if (bond.getType() == MolBond.TRIPLE && carbon.getBondCount() == 2) {
                        for (int i = 0; i < 2; i++) {
                            if (carbon.getBond(i) == bond) {
                                continue;
                            }
                            MolBond dbond = carbon.getBond(i);
                            if (dbond.getType() == MolBond.SINGLE) {
                                dbond.setType(MolBond.DOUBLE);
                                bond.setType(MolBond.DOUBLE);
                            }
                        }
                    }
                }
            }
        }
    }

    public boolean isOH(MolAtom atom, int atno) {
        // Matches the element with one implicit hydrogen or charge -1.
        return atom.getAtno() == atno && (Util.getImplicitHcount(atom) == 1 || atom.getCharge() == -1);
    }

    public MolAtom getNeighbourOH(MolAtom center, int atno) {
        // Ligands are scanned from last to first, so the last matching neighbour wins.
        int i = center.getBondCount();
        while (--i >= 0) {
            MolAtom atom = center.getLigand(i);
            if (isOH(atom, atno)) {
                return atom;
            }
        }
        return null;
    }

    public MolAtom getNeighbourOHorCOH(MolAtom center, int atno) {
        // Looks at each neighbour, and if it does not match, at that neighbour's neighbours.
        int i = center.getBondCount();
        while (--i >= 0) {
            MolAtom atom = center.getLigand(i);
            if (isOH(atom, atno)) {
                return atom;
            }
            atom = getNeighbourOH(atom, atno);
            if (atom != null) {
                return atom;
            }
        }
        return null;
    }

    public MolAtom getOHOrNeighbourOH(MolAtom center) {
        // The centre itself is returned when it qualifies as an oxygen OH.
        if (isOH(center, 8)) {
            return center;
        }
        int i = center.getBondCount();
        while (--i >= 0) {
            MolAtom atom = center.getLigand(i);
            if (isOH(atom, 8)) {
                return atom;
            }
        }
        return null;
    }

    public MolAtom getNeighbourOxo(MolAtom center) {
        int i = center.getBondCount();
        while (--i >= 0) {
            MolAtom atom = center.getLigand(i);
            if (atom.getAtno() == 8 && center.getBondTo(atom).getType() == MolBond.DOUBLE) {
                return atom;
            }
        }
        return null;
    }

    private void checkingMerge(MolAtom suffixAtom, MolAtom parentAtom) {
        // Merging atoms of different elements is an error; the merged mark lets remove(Suffix)
        // skip the atom.
        if (parentAtom.getAtno() != suffixAtom.getAtno()) {
            throw new RuntimeException("Heterogeneous merge");
        }
        suffixAtom.putProperty("merged", Boolean.TRUE);
        mergeAtoms(suffixAtom, parentAtom);
        // A radical on the merged atom makes the parent atom the bonding point when no radical
        // suffix is set.
        if (suffixAtom.getRadical() > 0) {
            if (radical == null) {
                setRadical(parentAtom, 1);
            }
        }
    }

    public void mergeAtoms(MolAtom mergedAtom, MolAtom parentAtom) {
        Molecule parentMol = getParentMol();
        // Bonds are copied to the kept atom with the same flags, then the merged atom is removed.
        for (int i = mergedAtom.getBondCount(); --i >= 0; ) {
            MolBond bond = mergedAtom.getBond(i);
            MolBond newbond = new MolBond(bond.getOtherAtom(mergedAtom), parentAtom, bond.getFlags());
            Util.addBond(parentMol, newbond);
        }
        parentMol.removeAtom(mergedAtom);
        // Only existing keys are reassigned, so the HashMap is not structurally changed during the
        // key iteration.
        if (_locantMap != null) {
            for (String l : _locantMap.keySet()) {
                if (_locantMap.get(l) == mergedAtom) {
                    registerLocant(parentAtom, l);
                }
            }
        }
    }

    boolean hydrogenize(MolAtom atom, int multiplicity) {
        // With multiplicity 2, an atom that already has two implicit hydrogens is left alone;
        // terminal atoms are never changed.
        if (multiplicity == 2) {
            if (Util.getImplicitHcount(atom) >= multiplicity) {
                return false;
            }
        }
        if (atom.getBondCount() == 1) {
            return false;
        }
        boolean result = false;
        // Bonds to terminal neighbours keep their order; returns whether any bond was reduced.
        for (int i = atom.getBondCount(); --i >= 0; ) {
            MolBond bond = atom.getBond(i);
            if (bond.getOtherAtom(atom).getBondCount() == 1) {
                continue;
            }
            if (bond.getType() == MolBond.AROMATIC || bond.getType() == MolBond.DOUBLE) {
                bond.setType(MolBond.SINGLE);
                result = true;
            }
        }
        return result;
    }

    private MolAtom[] getConnectionPoint(LocantList commonLocants, boolean spaceSeparated, boolean explicitSingle) {
        return getConnectionPoint(commonLocants, spaceSeparated, explicitSingle, null);
    }

    private MolAtom[] getConnectionPoint(LocantList commonLocants, boolean spaceSeparated, boolean explicitSingle, Str neighbor) {
        // Without locants a space-separated piece goes to the ester point, plus a second one from
        // duplicateEsterConnection unless explicitSingle is set.
        if (commonLocants == null || commonLocants.getLocantsList() == null) {
            if (spaceSeparated) {
                MolAtom esterPoint = getEsterificationPoint();
                if (esterPoint != null) {
                    removeEsterificationPoint(esterPoint);
                    if (!explicitSingle) {
                        MolAtom duplicate = duplicateEsterConnection(esterPoint);
                        if (duplicate != null) {
                            removeEsterificationPoint(duplicate);
                            return new MolAtom[]{esterPoint, duplicate};
                        }
                    }
                    return new MolAtom[]{esterPoint};
                }
            }
            if (is("prop") && substituentCount() == 1 && neighbor.isChain()) {
                return new MolAtom[]{getAtom(SimpleLocant.Two)};
            }
            // The default point is dropped for a space-separated non-acid substituent when it came
            // from a saved locant; an unusable point is replaced by a unique equivalent one.
            MolAtom atom = findDefaultConnectionPoint();
            if (atom != null) {
                if (atom.getProperty(Str.SAVED_LOCANT) != null) {
                    if (spaceSeparated) {
                        if (neighbor != null && !neighbor.isAcid()) {
                            atom = null;
                        }
                    }
                }
            }
            if (!canSubstitute(atom, false)) {
                atom = getSomeConnectionPoint();
            }
            if (atom != null) {
                return new MolAtom[]{atom};
            }
            return null;
        }
        // Located connections resolve every locant, throwing when one is missing.
        return getAllAtoms(commonLocants);
    }

    boolean canSubstitute(MolAtom atom, boolean avoidEster) {
        return canSubstitute(atom, avoidEster, false);
    }

    /**
     * With avoidEster set, atoms carrying any ester keyword are refused. A valence below the maximum
     * (standard with stdValence) or a complex metal qualifies. Otherwise an implicit hydrogen is
     * needed.
     */
    boolean canSubstitute(MolAtom atom, boolean avoidEster, boolean stdValence) {
        if (atom == null) {
            return false;
        }
        if (avoidEster) {
            if (hasKeyword(atom, "ester") || hasKeyword(atom, "defEster") || hasKeyword(atom, "ESTERIFIED")) {
                return false;
            }
        }
        // Atoms with noCon or accepted by isAP are never substituted.
        if (atom.containsPropertyKey("noCon")) {
            return false;
        }
        if (isAP(atom)) {
            return false;
        }
        int valence = stdValence ? Chem.standardValence(atom.getAtno()) : Chem.maxValence(atom.getAtno());
        if (atom.getValence() < valence) {
            return true;
        }
        if (ElementStr.isComplexMetal(atom)) {
            return true;
        }
        if (Util.getImplicitHcount(atom) == 0) {
            return false;
        }
        return true;
    }

    protected MolAtom duplicateEsterConnection(MolAtom esterPoint) {
        // A second point is offered only for one space-separated substituent on a piece other than
        // glycol or sulfate, when exactly one other ester point of the same element remains.
        // Example: two ester oxygens give the chosen one and the other.
        if (spaceSeparatedSubstituents().size() != 1) {
            return null;
        }
        if (name.endsWith("glycol")) {
            return null;
        }
        if (is("sulfate")) {
            return null;
        }
        MolAtom[] parentPoints = getParentEsterificationPoints();
        if (parentPoints.length != 1) {
            return null;
        }
        MolAtom altPoint = parentPoints[0];
        if (esterPoint.getAtno() != altPoint.getAtno()) {
            return null;
        }
        return altPoint;
    }

    private ArrayList<Str> spaceSeparatedSubstituents() {
        ArrayList<Str> list = new ArrayList<Str>();
        if (substituents == null) {
            return list;
        }
        for (Str subst : substituents) {
            if (subst.spaceSeparated) {
                list.add(subst);
            }
        }
        return list;
    }

    private MolAtom getSomeConnectionPoint() {
        // Returns the first point when all are equivalent, else null.
        List<MolAtom> points = getPossibleConnectionPoints();
        if (allEquivalent(points)) {
            return points.get(0);
        }
        return null;
	}

    private boolean allEquivalent(List<MolAtom> points) {
        if (points.size() == 1) {
            return true;
        }
        Molecule mol = getParentMol();
        // For a piece with a parent, any candidate equal to the radical atom makes the set
        // unusable.
        if (hasParent()) {
            setRadical();
            MolAtom radical = getRadical(getParentMol());
            for (MolAtom atom : points) {
                if (atom == radical) {
                    return false;
                }
            }
        }
        return allEquivalent(mol, points);
    }

    static boolean allEquivalent(Molecule mol, List<MolAtom> points) {
        // Empty gives false; otherwise every point needs the same graph invariant. Example:
        // invariants 5, 5, 7 give false.
        if (points.size() == 0) {
            return false;
        }
        if (points.size() == 1) {
            return true;
        }
        int[] invariants = Util.getGraphInvariants(mol);
        int compareTo = -1;
        for (MolAtom atom : points) {
            int invariant = invariants[mol.indexOf(atom)];
            if (compareTo == -1) {
                compareTo = invariant;
            } else {
                if (invariant != compareTo) {
                    return false;
                }
            }
        }
        return true;
    }

    private List<MolAtom> getPossibleConnectionPoints() {
        List<MolAtom> result = new ArrayList<MolAtom>();
        for (MolAtom atom : parentAtoms()) {
            // Ester atoms are excluded.
            if (canSubstitute(atom, true)) {
                result.add(atom);
            }
        }
        return result;
    }

    private MolAtom betterConnectionPoint(MolAtom atom1, MolAtom atom2) {
        if (atom2 == null) {
            return atom1;
        }
        if (atom1 == null) {
            return atom2;
        }
        if (Util.getImplicitHcount(atom1) > Util.getImplicitHcount(atom2)) {
            return atom1;
        }
        return atom2;
    }

    MolAtom[] getAllAtoms(LocantList commonLocants, int atomCount) {
        // Without locants the whole skeleton is returned only when atomCount matches it, otherwise
        // null.
        if (commonLocants != null && commonLocants.hasLocant()) {
            return getAllAtoms(commonLocants);
        }
        if (atomCount == getParentMol().getAtomCount()) {
            return getParentMol().getAtomArray();
        } else {
            return null;
        }
    }

    MolAtom[] getAllAtoms(LocantList commonLocants) {
        // A per locant returns every atom of the generated molecule.
        if (commonLocants.is(SimpleLocant.Per)) {
            return getAllAtoms();
        }
        MolAtom[] points = new MolAtom[commonLocants.getLocantsList().size()];
        int i = 0;
        for (Locant locant : commonLocants.getLocantsList()) {
            MolAtom point = getAtom(locant);
            if (point == null) {
                throw new RuntimeException("Could not find locant " + locant + " in " + this);
            }
            // The resolved Locant is saved on each atom for checkLocant and getConnectionPoint.
            point.putProperty(Str.SAVED_LOCANT, locant);
            points[i++] = point;
        }
        return points;
    }

    private MolAtom findDefaultConnectionPoint() {
        // defCon first, defConA only when default locants are allowed, then def.
        MolAtom result = getLocantMap().get("defCon");
        if (result != null) {
            return result;
        }
        result = getLocantMap().get("defConA");
        if (result != null) {
            if (Ambiguity.defaultLocant.allow()) {
                return result;
            }
        }
        result = getLocantMap().get("def");
        if (result != null) {
            return result;
        }
        return null;
    }

    public HashMap<String, MolAtom> getLocantMap() {
        // Atoms are registered from last to first, so for a repeated key the lowest-index atom
        // wins; a one-atom molecule gets defCon.
        if (_locantMap == null) {
            _locantMap = new HashMap<String, MolAtom>();
            Molecule mol = getParentMol();
            if (mol.getAtomCount() == 1) {
                _locantMap.put("defCon", mol.getAtom(0));
            }
            for (int i = mol.getAtomCount(); --i >= 0; ) {
                MolAtom atom = mol.getAtom(i);
                registerLocants(atom);
            }
            // addDefaultLocantsFrom calls getLocantMap again, which returns the map already being
            // filled.
            addDefaultLocantsFrom(mol, false);
        }
        return _locantMap;
    }

    void registerLocants(MolAtom atom) {
        String locant = getLocant(atom);
        // Unaliased atoms are skipped, except an OH analog of a COOH in an acid-named piece, which
        // gets the ester alias.
        if (locant == null) {
            if (!(name.endsWith(" acid") || name.endsWith("ic")) || !Util.isOHOrAnalogInCOOH(atom)) {
                return;
            }
            setLocant(atom, "ester");
            locant = "ester";
        }
        for (String key : TextUtils.split(locant, ',')) {
            registerLocant(atom, key);
        }
    }

    void registerLocant(MolAtom atom, String key) {
        _locantMap.put(key, atom);
    }

    public void addDefaultLocantsFrom(Molecule mol, boolean forRadical) {
        // A lone unaliased atom gets alias def, except for radicals.
        if (mol.getAtomCount() == 1) {
            if (!forRadical) {
                MolAtom atom = mol.getAtom(0);
                if (getLocant(atom) == null) {
                    setLocant(atom, "def");
                }
            }
        }
        int nitrogenCount = 0;
        for (int i = mol.getAtomCount(); --i >= 0; ) {
            MolAtom atom = mol.getAtom(i);
            if (atom.getAtno() == 7) {
                nitrogenCount++;
            }
        }
        for (int i = mol.getAtomCount(); --i >= 0; ) {
            MolAtom atom = mol.getAtom(i);
            String locant = getLocant(atom);
            // Ester aliases map to ester; radicals also map defaultRadical and put multiRadical
            // with a null value, which setRadical checks by containsKey.
            if ("ester".equals(locant)) {
                getLocantMap().put("ester", atom);
            }
            if (forRadical && hasKeyword(atom, "defaultRadical")) {
                getLocantMap().put("defaultRadical", atom);
            }
            if (forRadical && hasKeyword(atom, "multiRadical")) {
                getLocantMap().put("multiRadical", null);
            }
            // For a radical with several nitrogens, aliased atoms are skipped; every other
            // nitrogen gets a primed N key. Example: two unaliased nitrogens get "N" and "N'" from
            // last to first.
            if (forRadical && locant != null && nitrogenCount > 1) {
                continue;
            }
            if (atom.getAtno() == 7 && (forRadical || nitrogenCount == 1)) {
                String nitrogenKey = "N" + Nprimes;
                if (forRadical) {
                    Nprimes = Nprimes + "'";
                }
                getLocantMap().put(nitrogenKey, atom);
            }
        }
    }

    public static String getLocant(MolAtom atom) {
        return atom.getAliasstr();
    }

    public String[] getLocants(MolAtom atom) {
        return TextUtils.split(getLocant(atom), ',');
    }

    public void setLocant(MolAtom atom, String str) {
        // With a built map, entries for this atom are dropped and its new alias keys registered.
        atom.setAliasstr(str);
        if (_locantMap != null) {
            for (Iterator<Map.Entry<String, MolAtom>> it = _locantMap.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, MolAtom> entry = it.next();
                if (entry.getValue() == atom) {
                    it.remove();
                }
            }
            registerLocants(atom);
        }
    }

    public void addLocant(MolAtom atom, String locant) {
        // Appends with a comma. Example: "2" plus "ester" gives "2,ester".
        String s = getLocant(atom);
        if (s != null) {
            locant = s + "," + locant;
        }
        setLocant(atom, locant);
    }

    public MolAtom[] getAtoms(LocantList locants) {
        // Entries may be null where a locant does not resolve.
        MolAtom[] result = new MolAtom[locants.size()];
        int i = 0;
        for (Locant locant : locants.getLocantsList()) {
            result[i++] = getAtom(locant);
        }
        return result;
    }

    protected MolAtom getAtom(LocantList locants) {
        // More than one locant is an error.
        if (locants.size() > 1) {
            throw new RuntimeException("Multiple locants unexpected");
        }
        return getAtom(locants.getSingleLocant());
    }

    public boolean hasLocantForSubstituent(Locant locant) {
        return hasLocant(locant, true);
    }

    @Override
    public final boolean hasLocant(Locant locant) {
        return hasLocant(locant, true);
    }

    public boolean hasLocant(Locant locant, boolean forSubstituent) {
        return getAtom(locant, forSubstituent, true) != null;
    }

    public MolAtom getAtom(StereoNumber stereo) {
        // An empty descriptor takes the skeleton atoms at chirality 3: none gives null, equivalent
        // ones give the first, otherwise the ambiguous sentinel.
        if (!stereo.empty) {
            return getAtom(stereo.getBasicLocant());
        }
        List<MolAtom> stereocenters = new ArrayList<MolAtom>();
        for (MolAtom atom : parentAtoms()) {
            if (!canBecomeChiral(atom)) {
                continue;
            }
            stereocenters.add(atom);
        }
        if (stereocenters.size() == 0) {
            return null;
        }
        if (allEquivalent(getParentMol(), stereocenters)) {
            return stereocenters.get(0);
        }
        return ambiguous;
    }

    private boolean canBecomeChiral(MolAtom atom) {
        // Forces generation, since chirality is read from the full molecule.
        Molecule mol = getMol();
        return mol.getChirality(mol.indexOf(atom)) == 3;
    }

    private boolean canBeCT(MolBond bond) {
        // Only a double bond whose atoms both have valence above 2 can carry cis/trans.
        if (bond.getType() != MolBond.DOUBLE) {
            return false;
        }
        if (bond.getAtom1().getValence() <= 2) {
            return false;
        }
        if (bond.getAtom2().getValence() <= 2) {
            return false;
        }
        return true;
    }

    public final MolAtom getAtom(Locant locant) {
        return getAtom(locant, false, false);
    }

    public MolAtom getAtom(Locant locant, boolean forSubstituent, boolean check) {
        // Tried in order: the core locant, suffixes, the locant's own search, Greek numbering
        // here, then Greek numbering of the parent.
        MolAtom result = getAtomInCore(locant);
        if (result != null) {
            return result;
        }
        if (suffixes != null) {
            for (Suffix suffix : suffixes) {
                result = suffix.getLocantFromParent(locant);
                if (result != null) {
                    return result;
                }
            }
        }
        if (locant != null) {
            MolAtom atom = locant.getAtomHarder(this);
            if (atom != null) {
                return atom;
            }
        }
        result = getAtomGreek(locant, forSubstituent, check);
        if (result != null) {
            return result;
        }
        if (parent != null) {
            result = parent.getAtomGreek(locant, forSubstituent, check);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    // --- Greek numbering

    private MolAtom getAtomGreek(Locant locant, boolean forSubstituent, boolean check) {
        // Primed Greek locants are not handled, nor Greek locants for substituents of cyclic
        // pieces.
        if (locant == null || !locant.isGreekLetter()) {
            return null;
        }
        if (locant.getPrimes() != 0) {
            return null;
        }
        if (forSubstituent) {
            if (isCyclic()) {
                return null;
            }
        }
        // If the letter maps to n, the lookup is n, or n+1 when shiftGreekLocants holds.
        Locant clone = new SimpleLocant(UtilLegacy.greekLetterToNumbering(locant.getValue()));
        clone.setPrimes(locant.getPrimes());
        if (shiftGreekLocants()) {
            clone.setValue(clone.getValue() + 1);
        }
        return getAtom(clone, false, check);
    }

    boolean shiftGreekLocants() {
        // Among cyclic pieces only piperidine and pyridine shift; acids, oyl, ionyl, nitrile,
        // aldehyde and al pieces shift, as does any piece whose atom 1 has no hydrogen.
        if (isCyclic()) {
            if (is("piperidine") || is("pyridine")) {
                return true;
            }
            return false;
        } else if (isAcid()) {
            return true;
        } else if (getSuffix("oyl") != null) {
            return true;
        } else if (getSuffix("ionyl") != null) {
            return true;
        } else if (getSuffix("nitrile") != null) {
            return true;
        } else if (hasSuffixName("aldehyde")) {
            return true;
        } else if (hasSuffixName("al")) {
            return true;
        } else {
            MolAtom c1 = getAtom(SimpleLocant.One);
            if (c1 != null) {
                if (Util.getImplicitHcount(c1) == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public MolAtom getAtomInCore(Locant locant) {
        // Without a locant, the defaultRadical key then locant "1" are used.
        if (locant != null) {
            return locant.getAtom(this);
        }
        MolAtom result = getLocantMap().get("defaultRadical");
        if (result != null) {
            return result;
        }
        result = getLocantMap().get("1");
        if (result != null) {
            return result;
        }
        return null;
    }

    public void setRadical() {
        // Runs once per molecule; a radical suffix sets the bond, and its located atom must belong
        // to this molecule.
        Molecule mol = getMol();
        if (getRadical(mol) != null) {
            return;
        }
        if (radical != null) {
            mol.properties().setObject(RADICAL_BOND, radical.getRadical());
            if (radical.hasLocant()) {
                MolAtom atom = getAtom(radical.getLocant());
                if (atom.getParent() != mol) {
                    throw new RuntimeException("Radical not in own structure");
                }
                mol.properties().setObject(RADICAL_ATOM, atom);
                return;
            }
        }
        // An ylene needs a parent; it bonds with order 2 at its locant.
        Suffix ylene = getSuffix("ylene");
        if (ylene != null) {
            if (parent == null) {
                throw new RuntimeException("Ethylene and such not yet implemented");
            } else {
                mol.properties().setObject(RADICAL_BOND, 2);
                if (ylene.hasLocant()) {
                    mol.properties().setObject(RADICAL_ATOM, getAtom(ylene.getLocant()));
                    return;
                }
            }
        }
        // A locant before the name gives the atom, with bond order 1 unless already set.
        if (locantsBefore != null) {
            if (locantsBefore.hasLocant()) {
                mol.properties().setObject(RADICAL_ATOM, getAtom(locantsBefore));
                if (mol.properties().getObject(RADICAL_BOND) == null) {
                    mol.properties().setObject(RADICAL_BOND, 1);
                }
                return;
            }
        }
        // Falls back to defaultRadical, an isAP neighbour (removing that atom), def, atom 1, then
        // defCon; a multiRadical key without defaultRadical leaves the point unset.
        MolAtom atom = getLocantMap().get("defaultRadical");
        if (atom == null) {
            if (getLocantMap().containsKey("multiRadical")) {
                return;
            }
        }
        if (atom == null) {
            for (MolAtom candidate : mol.getAtomArray()) {
                if (isAP(candidate)) {
                    atom = candidate.getLigand(0);
                    mol.removeAtom(candidate);
                    break;
                }
            }
        }
        if (atom == null) {
            atom = getLocantMap().get("def");
        }
        if (atom == null) {
            atom = getAtom(SimpleLocant.One);
        }
        if (atom == null) {
            atom = getLocantMap().get("defCon");
        }
        mol.properties().setObject(RADICAL_ATOM, atom);
        if (mol.properties().getObject(RADICAL_BOND) == null) {
            int radicalBond;
            // Radical value 6 gives bond order 2 and 3 gives 3, both clearing the radical;
            // otherwise order 1.
            if (atom != null && atom.getRadical() == 6) {
                radicalBond = 2;
                atom.setRadical(0);
                atom.setValenceProp(-1);
            } else if (atom != null && atom.getRadical() == 3) {
                radicalBond = 3;
                atom.setRadical(0);
                atom.setValenceProp(-1);
            } else { //default connection
                radicalBond = 1;
            }
            mol.properties().setObject(RADICAL_BOND, radicalBond);
        }
    }

    public void setRadical(MolAtom atom, int radicalBond) {
        // Overrides setRadical's choice directly.
        getParentMol().properties().setObject(RADICAL_ATOM, atom);
        getParentMol().properties().setObject(RADICAL_BOND, radicalBond);
    }

    public void setRadicalBond(int radicalBond) {
        getMol().properties().setObject(RADICAL_BOND, radicalBond);
    }

    int getRadicalBond() {
        return (Integer) getMol().properties().getObject(RADICAL_BOND);
    }

    private void connect(Molecule substitutientMol) {
        getMol().fuse(substitutientMol);
    }

    public void replaceKeyword(MolAtom atom, String from, String to) {
        // Substring replacement on the alias; the whole map is then dropped and rebuilt on next
        // use.
        String s = getLocant(atom);
        if (s == null || !s.contains(from)) {
            return;
        }
        setLocant(atom, getLocant(atom).replace(from, to));
        _locantMap = null;// because locantMap is hash with values of atoms
    }

    public static boolean hasKeyword(MolAtom atom, String locant) {
        // Entries must match exactly. Example: "2,ester" has "ester" but not "est".
        if (atom == null) {
            return false;
        }
        String s = getLocant(atom);
        if (s == null) {
            return false;
        }
        for (String entry : TextUtils.split(s, ',')) {
            if (entry.equals(locant)) {
                return true;
            }
        }
        return false;
    }

    public String toStringWithStructure() {
        // Debug text with CXSMILES, "[]" before the molecule exists, "[exn]" if conversion fails.
        String smiles;
        if (_mol == null) {
            smiles = "[]";
        } else {
            try {
                smiles = _mol.toFormat("cxsmiles");
            } catch (Exception exn) {
                smiles = "[exn]";
            }
        }
        return super.toString() + " " + smiles;
    }

    public boolean isAcetate() {
        return getName().endsWith("ate");
    }

    public Str getParent() {
        return parent;
    }

    public void setParent(Str parent) {
        this.parent = parent;
    }

    public boolean hasParent() {
        return parent != null;
    }

    public LocantList getLocantInParent() {
        return locantInParent;
    }

    public int hydroCount() {
        return getHydros().size();
    }

    public List<Hydro> getHydros() {
        return modifiers.getAll(Hydro.class);
    }

    public void removeLocant(int i) {
        locantInParent.removeLocant(i);
    }

    public boolean isSeparate() {
        return false;
    }

    public boolean isSeparateFragment() {
        // Hemihydrate and perchlorate are fused without a bond and cannot be parents.
        if (is("hemihydrate") || is("perchlorate")) {
            return true;
        }
        return false;
    }

    @Override
    public boolean cannotBeParent() {
        if (isSeparateFragment()) {
            return true;
        }
        return false;
    }

    protected void changeAtom(MolAtom atom, int atno) {
        // Implicit hydrogens are set to zero along with the new element.
        atom.setAtno(atno);
        atom.setImplicitHcount(0);
    }

    protected void changeAtom(MolAtom atom, HeteroAtomStr str) {
        changeAtom(atom, str.getAtno());
        if (str.getCharge() != 0) {
            atom.setCharge(str.getCharge());
        }
    }

    public boolean consumeAtom(Str str, boolean asEster) {
        // Only one-character values can be consumed, and only as an ester into an existing ol
        // suffix. Example: "thi" with value "S" renames it to "thiol".
        String aliasstr = str.getValue();
        if (aliasstr.length() != 1) {
            return false;
        }
        if (asEster) {
            Suffix ol = getSuffix("ol");
            if (ol != null) {
                ol.setName(str.getName() + "ol");
                ol.setValue(aliasstr);
                return true;
            }
        }
        return false;
    }

    public boolean consume(LocantList list, int multiplier) {
        return false;
    }

    public void markAsModified() {
        modified = true;
    }

    public boolean isModified() {
        // Any substituent or suffix list counts as modified.
        if (substituents == null) {
            if (suffixes == null) {
                return modified;
            }
        }
        return true;
    }

    public boolean isSimpleEther() {
        return false;
    }

    public MolBond getSingleDoubleBond() {
        // Scans the whole current molecule; getSingleDoubleBondParent looks only at skeleton
        // bonds. Both give null for zero or several.
        MolBond result = null;
        for (MolBond bond : getParentMol().getBondArray()) {
            if (bond.getType() != MolBond.DOUBLE) {
                continue;
            }
            if (result != null) {
                return null;
            }
            result = bond;
        }
        return result;
    }

    public MolBond getSingleDoubleBondParent() {
        MolBond result = null;
        for (MolBond bond : parentBonds()) {
            if (bond.getType() != MolBond.DOUBLE) {
                continue;
            }
            if (result == null) {
                result = bond;
            } else {
                return null;
            }
        }
        return result;
    }

    /**
     * Suffixes and substituents count by multiplicity; a suffix with nothing to generate, such as
     * the "ane" of a ring, connects nothing. So 1,2-dimethylcyclohexane and cyclohexane-1,4-diol
     * both give 2.
     */
    int getConnectionCount() {
        int result = 0;
        if (suffixes != null) {
            for (Suffix suffix : suffixes) {
                if (!suffix.nothingToGenerate()) {
                    result += suffix.getMultiplicity();
                }
            }
        }
        if (substituents != null) {
            for (Str subs : substituents) {
                result += subs.multiplicity;
            }
        }
        return result;
    }

    int getDefaultStereo() {
        return 0;
    }

    public boolean isMultipliedStructure() {
        return endsWith("bis");
    }

    @Override
    public Str toStructure() {
        return this;
    }

    @Override
    public Str getStructureMaybeInBrackets() {
        return this;
    }

    public boolean isDetachedSubstituent() {
        return false;
    }

    public boolean isSubstituentOrSeparate() {
        return false;
    }

    public boolean connectsTwiceToParent() {
        // True when this piece resolves the end2 locant.
        return hasLocant(SpecialLocant.end2);
    }

    public MolAtom getSingleSubsituable(int atno) {
        // The unique atom of that element substitutable at standard valence and free of ester
        // keys; two give null.
        MolAtom result = null;
        for (MolAtom atom : getAllAtoms()) {
            if (atom.getAtno() == atno) {
                if (canSubstitute(atom, true, true)) {
                    if (result != null) {
                        return null;
                    }
                    result = atom;
                }
            }
        }
        return result;
    }

}
