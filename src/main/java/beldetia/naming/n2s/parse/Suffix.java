package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.AtomLocant;
import beldetia.naming.n2s.lex.data.EndingToken;
import beldetia.naming.n2s.lex.data.Locant;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.SpecialLocant;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.naming.n2s.lex.data.StructureToken;
import beldetia.naming.n2s.lex.data.Token;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class Suffix extends Token {

	public static final int NOT_SET = -1;
	public static final int ACID = 0;
	public static final int AMINE = 1;
	public static final int RADICAL = 2;
	public static final int SALT = 3;
	public static final int ACETATE = 4;
	public static final int AMIDE = 5;
	public static final int POLYRINGSYSTEM = 6;
	public static final int ION = 7;
	
	private int type;
	protected String value; // SMILES
	private Molecule mol;
	protected LocantList locant = new LocantList();
	protected int multiplicity;
	protected boolean locantCalculated = false;
	protected int radical = 1;	// radical number, 0 (radical), 1 (normal), 2 (double), ...
	protected boolean spaceSeparated = false;

	protected static String abstractSuffix = "![ABSTRACT SUFFIX]";

	/**
	 * Factory method for suffixes.
	 *
	 * @param token  suffix token
	 * @param l locants attached to suffix
	 * @param multiplicity number of suffixes
	 * @return the created suffix
	 */
	public static Suffix create(EndingToken token, LocantList l, int multiplicity) {
		String value = token.getValue();
		// A leading "^" routes the token to Radical, with the caret removed from its value.
		if (value.startsWith("^")){
			return new Radical(token.getName(), value.substring(1), l, multiplicity);
		} else {
			if (token.getName().equals("salt")){
				// Only the value passed to the suffix is cleared; getSuffixType still reads the
				// token's own value.
				value = "";     // token value is not stored
			}
			String name = token.getName();
			// Names are matched exactly, in this order; anything unmatched falls through to a
			// plain Suffix typed by getSuffixType.
			if ((name.equals("en") || name.equals("ene"))){
				return new BondSuffix(name, 2, l, multiplicity);
			} else if ((name.equals("yn") || name.equals("yne"))){
				return new BondSuffix(name, 3, l, multiplicity);
			} else if (name.equals("ylen") || name.equals("ylene")){
				return new YleneSuffix(name, value, l, multiplicity);
			}  else if (name.equals("ide") || name.equals("id")){
				return new ChargeSuffix("ide", -1, 0, l, multiplicity);
			} else if (name.equals("ium")){
				return new ChargeSuffix("ium", 1, 0, l, multiplicity);
			} else if (name.equals("onium")){
				return new ChargeSuffix("onium", 1, 0, l, multiplicity);
			} else if (name.equals("ylium")){
				return new ChargeSuffix("ylium", 1, -1, l, multiplicity);
			} else if (name.equals("uide") || name.equals("uid")){
				return new ChargeSuffix("uide", -1, 1, l, multiplicity); 
			} else if (name.equals("oxide")) {
				return new OxideSuffix(name, value, 8, l, multiplicity);
			} else if (name.equals("imine")) {
				return new OxideSuffix(name, value, 7, l, multiplicity);
			} else if (name.equals("sulfide")) {
				return new OxideSuffix(name, value, 16, l, multiplicity);
			}
			int type = getSuffixType(token);
			return new Suffix(name, value, l, multiplicity, type);
		}
	}

	private static int getSuffixType(EndingToken token) {
		// The first matching test wins, so "ate" names never reach the amide or amine tests. The
		// SALT and ACID tests below then override whatever was set here.
		int type = Suffix.NOT_SET;
		if (token.getName().endsWith("ate") && !token.getName().equals("hydrate")){
			type = Suffix.ACETATE;
		} else if (token.getName().indexOf("amid") > -1 || token.getName().indexOf("hydrazide") > -1){
			type = Suffix.AMIDE;                                                                 // ter-phthalamid
		} else if (token.getName().indexOf("imin") > -1 || token.getName().indexOf("amin") > -1){
			type = Suffix.AMINE;
		} else if (token.getValue().startsWith("[POLY_")){
			type = Suffix.POLYRINGSYSTEM;
		} else if (token.getValue().matches("([+|-]h[+|-])|\\+|-") || token.getName().equals("!ION")){
			type = Suffix.ION;
		}
		//here these types are assigned which overwrite ones given earlier
		if (token.getValue().equals("!SALT")){
			type = Suffix.SALT;
		} else if (token.getName().endsWith("acid")){
			type = Suffix.ACID;
		}
		return type;
	}

	/**
	 * Add locant only if it is a simple one.
	 */
	public Suffix(String name, String value, LocantList l, int multiplicity, int type) {
		super(name);
		// The prefixes are stripped in a fixed order: ":" first, then "?" (radical 0), then "="
		// (radical 2). A different order of prefixes leaves the later ones in the value.
		if (value.startsWith(":")) {
			value = value.substring(1);
		}
		if (value.startsWith("?")) {
			radical = 0;
			value = value.substring(1);
		}
		if (value.startsWith("=")) {
			radical = 2;
			value = value.substring(1);
		}
		int i;
		// Only one digit is read after the marker, and the marker and digit are cut out. For
		// example, "CC(=O)Radical:3" gives radical 3 and value "CC(=O)". A marker at index 0 is
		// ignored.
		if ( (i = value.indexOf("Radical:")) > 0) {
			radical = Integer.parseInt(value.substring(i + 8, i + 9));
			value = value.substring(0, i) + value.substring(i+9);
		}
		if ( (i = value.indexOf("\tName:")) > 0) {
			// The name becomes everything after the marker, up to the end of the value.
			setName(value.substring(i + 6));

		}
		// Turns the CXSMILES atom-value block into an atom-label block.
		this.value = value.replace("|$_AV:", "|$");
		if (l != null) {
			locant.tryAddLocant(l);
		}
		this.multiplicity = multiplicity;
		this.type = type;
	}

	protected Suffix(String name) {
		this.name = name;
		// This marker makes connect throw. It is compared by reference, so only this exact
		// constant counts.
		value = abstractSuffix;
	}

	protected Suffix(String name, LocantList l, int multiplicity) {
		this(name);
		if (l != null){
			locant = l;
		}
		this.multiplicity = multiplicity;
	}

  public int getType() {
	  return type;
  }
  
  public void setType(int type) {
	  this.type = type;
  }

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
		mol = null;
	}

	public LocantList getLocant() {
		return locant;
	}

	/**
	 * Sets the locants.
	 * @param locant
	 */
	public void setLocant(LocantList locant) {
		this.locant = locant;
	}

	/**
	 * If there are more locants - and not just from OMP - creates
	 * for each a different suffix.
	 * @param locants
	 * @param parent
	 */
	public void setLocant(LocantList locants, Str parent) {
		// Each locant gets its own clone, inserted where this suffix stood so the order is kept,
		// and then this suffix is removed. Each clone's setLocant(Locant) builds a new list, so
		// the clones share no locant list. Substituent endings keep all their locants.
		if (locants.size() > 1 && !isSubstituentEnding()) {
			int position = parent.suffixes.indexOf(this);
			for (Locant l : locants.getLocantsList()) {
				Suffix s = this.clone();
				s.setLocant(l);
				parent.suffixes.add(position, s);
				position++;
			}
			parent.suffixes.remove(this);
		} else {
			setLocant(locants);
		}
	}

	/**
	 * Evaluates chunk on OMP, if locant result set
	 * equals to expected locant count, sets as
	 * suffix locants.
	 *
	 * see e.g. cyclohexane-de(thi)ol
	 */
	public boolean setLocantIfExpectedSize(LocantList l) {
		// The expanded locants are accepted only if their count matches the current one; otherwise
		// the locants are left unchanged.
		LocantList expanded = l.expandOMP(locant.size());
		if (expanded.size() == locant.size()){
			locant = expanded;
			return true;
		}
		return false;
	}

	public void setLocant(Locant l) {
		locant = new LocantList();
		locant.addLocant(l);
	}

	/**
	 * Adds the Locant, coming from the locant stack, to this suffix.
	 * The type of the stack item is checked here.
	 *
	 * @param l locant
	 */
	public void addLocant(Locant l) {
		locant.tryAddLocant(l);
	}

	public boolean mono() {
		return multiplicity == 1;
	}

	public int getMultiplicity() {
		// An unset multiplicity of -1 counts as 1 here, but mono() still returns false for it.
		return multiplicity == -1 ? 1 : multiplicity;
	}

	public void setMultiplicity(int multiplicity) {
		this.multiplicity = multiplicity;
	}

	public boolean isLocantCalculated() {
		return locantCalculated;
	}

	public void setLocantCalculated(boolean locantCalculated) {
		this.locantCalculated = locantCalculated;
	}

	public boolean is(String name, int locantCount) {
		return is(name) && multiplicity == locantCount;
	}
	
	/**
	 * whether can be terminal member of substituent 
	 */
	public boolean isSubstituentEnding(){
		if (is("ylene")){
			return true;
		}
		if (getName().endsWith("yl")){
			return true;
		}
		return false;
	}

  /**
   * Radical of suffix.
   * @return radical number
   */
	public int getRadical(Str str){
		return getRadical();
	}

	public int getRadical() {
		return radical;
	}

	public void setRadical(int radical) {
		this.radical = radical;
	}

	public boolean isSpaceSeparated() {
		return spaceSeparated;
	}

	public void setSpaceSeparated(boolean spaceSeparated) {
		this.spaceSeparated = spaceSeparated;
	}

	public Suffix clone(){
		return (Suffix) super.clone();
	}

	public boolean hasLocant(){
		return getLocant() != null && getLocant().size() != 0;
	}

	/**
	 * Returns locant count. If null locant element, 0 is returned.
	 */
	public int getLocantCount() {
		if (getLocant() == null) {
			return 0;
		}
		return getLocant().size();
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (multiplicity > 1) {
			sb.append(multiplicity).append("× ");
		}
		sb.append(locant).append(" ");
		sb.append(name);
		// A reference comparison, matching the one in connect.
		if (value != abstractSuffix) {
			sb.append(" ");
			sb.append(value);
		}
		return sb.toString();

	}

	public boolean nothingToGenerate() {
		// A null, empty or "#" value produces no molecule, and neither does a "!" value (see
		// buildMol).
		return value == null || value.equals("") || value.equals("#");
	}

	void resetMol(){
		mol = null;
	}
	
	public Molecule getMol() {
		if (mol != null) {
			return mol;
		}
		// The molecule is cached until setValue or resetMol clears it.
		mol = buildMol();
		return mol;
	}

	protected Molecule buildMol(){
		if (nothingToGenerate()) {
			return null;
		}
		if (value.startsWith("!")) { // values starting with '!' are not generated
			return null;
		}
		// A parse failure is rethrown as an unchecked exception; the atom labels become locants.
		Molecule m = StructureLegacy.readMol(value);
		if (name.endsWith("ate")){
			for (MolAtom at : m.getAtomArray()){
				StructureToken.changeAsPartOfAteStructure(at, at.getAliasstr());
			}
		}
		return m;
	}

	public Molecule getCompleteStructure() {
		// Forces a rebuild even when a cached molecule exists.
		resetMol();
		mol = getMol();
		return mol;
	}

	public MolAtom getRadicalAtom() {		
		if (getMol() == null) {
			return null;
		}
		// The first atom of the suffix molecule is taken as its radical atom.
		return mol.getAtom(0);
	}
	
	/**
	 * @param wanted
	 * @return the atom that has this locant
	 */
	public MolAtom getLocantFromParent(Locant wanted) {
		if (wanted == SpecialLocant.n) {
			wanted = AtomLocant.N;
		}

		if (wanted instanceof AtomLocant) {
			AtomLocant locant = (AtomLocant) wanted;
			// An indexed atom locant matches only when its index equals this suffix's simple
			// locant value.
			if (locant.getLocantIndex() > 0 && locant.getLocantIndex() != this.locant.getSimpleLocantValue()){
				return null;
			}
			if (getMol() == null) {
				return null;
			}
			String keyword = wanted.toString();
			// A keyword match is tried first, and the element match is used only if no atom
			// carries the keyword. Both searches scan from the last atom backwards.
			for (int i = getMol().getAtomCount(); --i >= 0;) {
				MolAtom atom = getMol().getAtom(i);
				if (Str.hasKeyword(atom, keyword)) {
					return atom;
				}
			}
			for (int i = getMol().getAtomCount(); --i >= 0;) {
				MolAtom atom = getMol().getAtom(i);
				if (atom.getAtno() == locant.getAtno()) {
					return atom;
				}
			}
		}
		if (wanted != null && wanted.isGreekLetter()) {
			if (getMol() == null) {
				return null;
			}
			String keyword = wanted.toString();
			for (MolAtom a : getMol().getAtomArray()) {
				if (Str.hasKeyword(a, keyword)) {
					return a;
				}
			}
		}
		return null;
	}

	public boolean isSeparateFragment() {
		if (is("hydrate")){
			return true;
		}
		return false;
	}

	/**
	 * Generates connection between this suffix and the rest of the structure extended by this suffix.
	 * @param str
	 * @return
	 */
	public boolean connect(Str str) {
		if (value == abstractSuffix) {
			throw new RuntimeException("Abstract: " + this);
		}
		return str.connect(this);
	}

	/**
	 * Adds the suffix with its connecting point to the structure extended by this suffix.
	 * @param str
	 * @param at
	 */
	public void connect(Str str, MolAtom at) {
		str.connectSuffix(this, at);
	}

	/**
	 * Returns the generated atoms.
	 * @return
	 */
	public MolAtom[] getGeneratedAtoms() {
		return getMol().getAtomArray();
	}

	public boolean consumeAtom(Str str){
		return false;
	}

	public boolean addAsModifier(Str str){
		return false;
	}
	
	public boolean includesRadical(){
		return (value.indexOf('^') != -1) || (value.indexOf("_AP") != -1);
	}

	public boolean wantsLocants(Str str, LocantList l){
		return false;
	}
	
	/**
	 * Returns the MolAtom expected to be the default suffixpoint.
	 */
	public MolAtom getDefaultSuffixPoint(Str str) {
		// For a chain of at least three atoms, "one" defaults to locant 2 instead of the chain's
		// own default point.
		if (is("one") && str.isChain() && str.getNumParentAtoms() >= 3){
			return str.getLocantMap().get("2");
		}
		return str.getDefaultSuffixPoint();
	}
}
