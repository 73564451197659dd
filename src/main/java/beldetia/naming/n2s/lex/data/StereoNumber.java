/*
 * Stereo descriptor tied to a locant. The inherited value field holds an integer code (R, S, E, Z,
 * endo/exo, D/L and others), while getValue and setValue work on the locant's number instead.
 * Constructors map a character or qualifier word to a code and set the bond stereo and cis/trans
 * flags; an unknown character or word throws NameImportException.Failure. The empty flag marks a
 * descriptor written without a locant: it holds locant 1 but prints none. Codes are turned into
 * atom chirality bits by getChirality and setChirality, and into bond flags by getStereoFlag.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.naming.n2s.N2S;
import beldetia.naming.n2s.NameImportException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class StereoNumber extends Locant {
    /**
     * Built through the word constructor without a locant, so each holds locant 1 marked empty.
     */
    public static final StereoNumber cis = new StereoNumber("cis");
    public static final StereoNumber trans = new StereoNumber("trans");
    public static final StereoNumber endo = new StereoNumber("endo");
    public static final StereoNumber exo = new StereoNumber("exo");

    /**
     * A null locant makes these hold locant 1 marked empty.
     */
    public static final StereoNumber R = new StereoNumber(null, 'R');
    public static final StereoNumber S = new StereoNumber(null, 'S');

    public static final int STEREO_NOT_SET = -1;
    public static final int STEREO_R = 8;
    public static final int STEREO_S = 16;
    public static final int STEREO_RS = -42;
    public static final int STEREO_EZ = -43;

    public static final int STEREO_RS_CHAR = 63;
    public static final int STEREO_EZ_CHAR = 8253;
    public static final int STEREO_r = 32;
    public static final int STEREO_s = 64;
    /**
     * E shares its code with lowercase s; the bondstereo flag tells them apart in toString and
     * isChiral.
     */
    public static final int STEREO_E = 64;
    public static final int STEREO_Z = 128;
    public static final int ENDO = 1;
    public static final int EXO = 2;
    public static final int STEREO_L = 3;
    public static final int STEREO_D = 4;
    public static final int STEREO_DL = 5;

    private Locant locant;
    /**
     * Set for E, Z, cis and trans, i.e. descriptors of a double bond rather than an atom.
     */
    private boolean bondstereo = false;
    /**
     * Set only by the word constructor for cis and trans, which store the Z and E codes
     * respectively.
     */
    private boolean cisTrans = false;
    /**
     * Adds bit 1 to the result of getChirality.
     */
    public final boolean relative;
    /**
     * True when no locant was written; hasLocant and toString then ignore the stored locant.
     */
    boolean empty;
    /**
     * Once set, these append "-cis" or "-trans" in toString.
     */
    private boolean extraCis;
    private boolean extraTrans;

    /**
     * @return <code>true</code> for 'D', 'L', or 'DL' configuration descriptors.
     */
    public boolean isDLconfiguration() {
        switch (getStereoData()) {
            case StereoNumber.STEREO_D:
            case StereoNumber.STEREO_L:
            case StereoNumber.STEREO_DL:
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean isEmpty() {
        return empty;
    }

    /**
     * construct for empty locant, rel = false
     *
     * <pre>
     * Takes the Locant parameters passed in and sets the associated
     * instance variables.
     *
     * StereoNumber.STEREO_NOT_SET = -1
     * StereoNumber.STEREO_R = 8;
     * StereoNumber.STEREO_S = 16;
     * StereoNumber.STEREO_RS = -42;
     * StereoNumber.STEREO_EZ = -43;
     * StereoNumber.STEREO_r = 32;
     * StereoNumber.STEREO_s = 64;
     * StereoNumber.STEREO_E = 64;
     * StereoNumber.STEREO_Z = 128;
     * StereoNumber.ENDO = 1;
     * StereoNumber.EXO = 2;
     * StereoNumber.STEREO_L = 3;
     * StereoNumber.STEREO_D = 4;
     * StereoNumber.STEREO_DL = 5;
     *
     * </pre>
     *
     * @param num StereoNumber.STEREO_* value
     */
    public StereoNumber(int num) {
        this.locant = new SimpleLocant(1);
        this.value = num;
        relative = false;
        empty = true;
    }

    /**
     * Stores the code directly; the bond and cis/trans flags stay false whatever the code.
     */
    public StereoNumber(Locant l, int value) {
        this.locant = l;
        this.value = value;
        relative = false;
        empty = false;
    }

    public StereoNumber(Locant l, char value) {
        // A null locant becomes SimpleLocant.One with empty set, so the descriptor prints as a
        // bare letter.
        this(l == null ? SimpleLocant.One : l, value, false, l == null);
    }

    public StereoNumber(int locant, char value, boolean relative, boolean empty) {
        this(new SimpleLocant(locant), value, relative, empty);
    }

    public StereoNumber(Locant locant, char value, boolean relative) {
        this(locant, value, relative, false);
    }

    /**
     * @param locant
     * @param value      ? - undefined stereo
     * @param relative
     * @param setLocants
     */
    public StereoNumber(Locant locant, char value, boolean relative, boolean setLocants) {
        this.locant = locant;
        this.relative = relative;
        // The last flag goes straight into empty, so true means the locant is not printed.
        empty = setLocants;
        // Case matters only for R/S versus r/s; E and Z accept either case.
        switch (value) {
            case 'e':
            case 'E':
                this.value = STEREO_E;
                bondstereo = true;
                break;
            case 'z':
            case 'Z':
                this.value = STEREO_Z;
                bondstereo = true;
                break;
            case 'r':
                this.value = STEREO_r;
                break;
            case 's':
                this.value = STEREO_s;
                break;
            case 'R':
                this.value = STEREO_R;
                break;
            case 'S':
                this.value = STEREO_S;
                break;
            // The two character codes select the combined RS and EZ descriptors.
            case (char) STEREO_RS_CHAR:
                this.value = STEREO_RS;
                break;
            case (char) STEREO_EZ_CHAR:
                this.value = STEREO_EZ;
                break;
            default:
                throw new NameImportException.Failure("Unknown stereo: " + value);
        }
    }

    public StereoNumber(String type) {
        this(StereoNumber.STEREO_NOT_SET, type);
    }

    public StereoNumber(int locant, String type) {
        // A negative locant, such as the STEREO_NOT_SET passed by the one-argument word
        // constructor, means none was given: locant 1 is stored and marked empty.
        if (locant < 0) {
            locant = 1;
            empty = true;
        } else {
            empty = false;
        }
        this.locant = new SimpleLocant(locant);
        this.relative = false;
        // cis stores Z and trans stores E with cisTrans set, so toString prints the word back
        // instead of the letter.
        if (type == "cis") {
            value = STEREO_Z;
            bondstereo = true;
            cisTrans = true;
        } else if (type == "trans") {
            value = STEREO_E;
            bondstereo = true;
            cisTrans = true;
        } else if (type == "endo") {
            value = ENDO;
        } else if (type == "exo") {
            value = EXO;
        } else {
            throw new NameImportException.Failure("Unknown stereo qualifier: " + type);
        }
    }

    public Locant getLocant() {
        return locant;
    }

    /**
     * Setting a locant clears empty, so the locant will be printed.
     */
    public void setLocant(SimpleLocant locant) {
        this.locant = locant;
        empty = false;
    }

    /**
     * False both without a locant and for a descriptor marked empty.
     */
    public boolean hasLocant() {
        return locant != null && !empty;
    }

    /**
     * Sets the locant on the result of clone() rather than on this instance.
     */
    public StereoNumber withLocant(SimpleLocant sl) {
        StereoNumber copy = (StereoNumber) clone();
        copy.setLocant(sl);
        return copy;
    }

    public void setParent(int parent) {
        locant.setParent(parent);
    }

    public int getStereoData() {
        return value;
    }

    public void setStereoData(int value) {
        // Values outside the range of the codes, STEREO_EZ to STEREO_Z, become STEREO_NOT_SET.
        if (value < STEREO_EZ || value > STEREO_Z) {
            value = STEREO_NOT_SET;
        }
        this.value = value;
    }

    /**
     * Gives the locant's number, not the stereo code (see getStereoData); with no locant it
     * returns STEREO_NOT_SET.
     */
    public int getValue() {
        if (locant == null) {
            return STEREO_NOT_SET;
        }
        return locant.getValue();
    }

    public void setValue(int value) {
        if (locant == null) {
            // With no locant, a new one with zero primes is created; SimpleLocant throws unless
            // the value is positive.
            locant = new SimpleLocant(value, 0);
        } else {
            locant.setValue(value);
        }
    }

    public String toString() {
        String s = null;

        // E.g. locant 2 with code R prints "2R", an empty descriptor prints just "R", and a trans
        // word descriptor at locant 3 prints "3trans".
        switch (value) {
            case STEREO_NOT_SET:
                break;
            case STEREO_R:
                s = "R";
                break;
            case STEREO_S:
                s = "S";
                break;
            case STEREO_RS:
                s = "RS";
                break;
            case STEREO_EZ:
                s = "EZ";
                break;
            case STEREO_r:
                s = "r";
                break;
            case STEREO_s:
                // The shared code prints as trans, E or s depending on the two flags.
                s = bondstereo ? (cisTrans ? "trans" : "E") : "s";
                break;
            case STEREO_Z:
                s = cisTrans ? "cis" : "Z";
                break;
            case ENDO:
                s = "endo";
                break;
            case EXO:
                s = "exo";
                break;
            case STEREO_L:
                s = "L";
                break;
            case STEREO_D:
                s = "D";
                break;
            case STEREO_DL:
                s = "DL";
                break;
        }

        // A locant that prints as "0" is also left out.
        String loc = (locant != null && !isEmpty()) ? locant.toString() : "";

        if (extraCis) {
            s += "-cis";
        }
        if (extraTrans) {
            s += "-trans";
        }

        if (loc.equals("0")) {
            return s;
        } else {
            return loc + s;
        }
    }

    public boolean isBondStereo() {
        return bondstereo;
    }

    public boolean isEZStereo() {
        return !cisTrans && bondstereo;
    }

    /**
     * Bond descriptors are excluded first because E shares its code with s.
     */
    public boolean isChiral() {
        if (isBondStereo()) {
            return false;
        }
        return value == STEREO_R || value == STEREO_S || value == STEREO_RS || value == STEREO_r || value == STEREO_s;
    }

    /**
     * 1 for bond stereo, STEREO_NOT_SET when no code is set, and 0 for any other descriptor.
     */
    public int getStereoType() {
        if (bondstereo) {
            return 1;
        }
        return value == STEREO_NOT_SET ? STEREO_NOT_SET : 0; // Skeletal
    }

    public boolean equals(Object o) {
        if (!(o instanceof StereoNumber)) {
            return false;
        }
        StereoNumber sn = (StereoNumber) o;
        // Compares locant, bond flag and code only; the cis/trans, relative, empty and extra flags
        // do not affect equality.
        return locant.equals(sn.locant) && bondstereo == sn.bondstereo && value == sn.value;
    }

    /**
     * Returns true if the substring is a stereo descriptor, else return false.
     *
     * @param descriptor Substring
     * @return boolean
     */
    protected static boolean isStereoDescriptor(String descriptor) {
        // Any string ending in cis or trans counts, e.g. "2-cis".
        return isVonBaeyerDescriptor(descriptor) || isLDconfigDescriptor(descriptor) || descriptor.endsWith("cis") || descriptor.endsWith("trans");
    }

    /**
     * Returns true if the substring, without a trailing closing bracket, ends with exo or endo.
     *
     * @param descriptor Substring
     * @return boolean
     */
    protected static boolean isVonBaeyerDescriptor(String descriptor) {
        // Drops one trailing closing bracket first, so "(2-endo)" is checked as "(2-endo" and
        // matches.
        if (")]}".indexOf(descriptor.charAt(descriptor.length() - 1)) > -1) {
            descriptor = descriptor.substring(0, descriptor.length() - 1);
        }
        if (!(descriptor.endsWith("exo") || descriptor.endsWith("endo"))) {
            return false;
        }
        return true;
    }

    /**
     * Returns true if the substring is a D- or L-configuration descriptor, else return false.
     *
     * @param descriptor Substring
     * @return boolean
     */
    protected static boolean isLDconfigDescriptor(String descriptor) {
        // Accepts exactly "L" or "D"; longer strings such as "DL" are rejected.
        if (descriptor == null || descriptor.length() != 1) {
            return false;
        }
        return descriptor.equals("L") || descriptor.equals("D");
    }

    /**
     * cis is the Z code with the word flag, so a plain Z descriptor is not cis.
     */
    boolean isCis() {
        return cisTrans && value == STEREO_Z;
    }

    boolean isTrans() {
        return cisTrans && value == STEREO_E;
    }

    boolean isCisOrTrans() {
        return cisTrans;
    }

    @Override
    public Locant getBasicLocant() {
        return locant;
    }

    /**
     * Relative descriptors add bit 1 to the code, e.g. relative S gives 16 | 1 = 17; codes other
     * than R, S, r and s throw.
     */
    public int getChirality() {
        final int mask = relative ? 1 : 0;
        switch (getStereoData()) {
            case STEREO_R:
                return mask | 8;
            case STEREO_S:
                return mask | 16;
            case STEREO_r:
                return mask | 32;
            case STEREO_s:
                return mask | 64;
        }
        throw new RuntimeException("Stereo: " + getStereoData());
    }

    /**
     * E maps to 64 and Z to 128; any other code throws.
     */
    public int getStereoFlag() {
        switch (getStereoData()) {
            case STEREO_E:
                return 64;
            case STEREO_Z:
                return 128;
        }
        throw new RuntimeException("Stereo: " + getStereoData());
    }

    public void setExtraCis() {
        this.extraCis = true;
    }

    public void setExtraTrans() {
        this.extraTrans = true;
    }

    /**
     * Bit 1 is split off before the atom's chirality is set, e.g. 17 sets 16 with the relative
     * flag on; grouping happens only if setting succeeded.
     */
    public static boolean setChirality(Molecule mol, MolAtom a, int chirality) {
        // lowest bit marks relative stereo
        boolean relativeFlag = (chirality & 1) != 0;
        boolean set = mol.setChirality(mol.indexOf(a), chirality & ~1);

        // group it if relative state OR relative flag provided
        if (set && (N2S.getState().rel || relativeFlag)) {
            a.setStereoGroupType(2);
            a.setStereoGroupNumber(1);
        }
        return set;
    }
}
