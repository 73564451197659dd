/*
 * An ordered list of locants for one name token, whose type is fixed by the first locant accepted.
 * That type then guards later additions: tryAddLocant accepts only locants of the same type, while
 * addLocant first converts between simple, bond and stereo forms. The list also remembers whether
 * its first simple locant was ortho/meta/para and which brackets enclosed it, for printing and
 * expansion. Factory methods build lists from locants or integers. clone and withoutPrimes return
 * new lists, and expandOMP returns one only when it adds a locant.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.naming.n2s.NameImportException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LocantList extends Token {

    public static final int NOT_SET = -1;
    public static final int RING_NUMBERING = 0;
    public static final int BOND_NUMBERING = 1;
    public static final int SIMPLE_LOCANTS = 12;
    public static final int COMPLEX_LOCANTS = 3;
    public static final int ION_NUMBERING = 4;
    /**
     * NOT_SET until the first locant is accepted; it returns to NOT_SET only when removeLocant
     * takes out the last element.
     */
    private int type = NOT_SET;
    private ArrayList<Locant> locantList;
    /**
     * Copied from the first SimpleLocant added to an empty list, or from another list appended
     * while this one is empty.
     */
    boolean isOrthoMetaPara = false;
    /**
     * '\0' means unbracketed; toString and isUnbracketed test for it.
     */
    private char openBracket = '\0';
    private char closeBracket = '\0';

    public boolean isStereo() {
        return getLocant(0) instanceof StereoNumber;
    }

    public boolean isStereoDL() {
        return isStereo() && (((StereoNumber) getLocant(0)).isDLconfiguration());
    }

    /**
     * True for a leading StereoNumber that is not cis/trans or has no locant. Any other first
     * element, or an empty list, gives false.
     */
    public boolean isNotSubstituentLocant() {
        Locant locant = getLocant(0);
        if (locant instanceof StereoNumber) {
            StereoNumber stereoNumber = (StereoNumber) locant;
            return !stereoNumber.isCisOrTrans() || !stereoNumber.hasLocant();
        }
        return false;
    }

    public boolean isGreek() {
        SimpleLocant sl = getSimpleLocant();
        return sl != null && sl.isGreekLetter();
    }

    public boolean isOrthoMetaPara() {
        return isOrthoMetaPara;
    }

    /**
     * Applies only for atno 2 and a single ortho/meta/para locant: a clone gains locant 1 at the
     * front, so a lone locant n becomes "1,n". Otherwise this same list is returned.
     */
    public LocantList expandOMP(int atno) {
        if (atno != 2) {
            return this;
        }
        if (isOrthoMetaPara() && size() == 1) {
            LocantList list = this.clone();
            list.locantList.add(0, new SimpleLocant(1));
            return list;
        } else {
            return this;
        }
    }

    public LocantList() {
        super("[LocantList]");
        this.type = NOT_SET;
        locantList = new ArrayList<Locant>();
    }

    @Override
    public LocantList clone() {
        LocantList list = new LocantList();
        for (Locant l : locantList) {
            list.tryAddLocant(l.clone());
        }
        return list;
    }

    public boolean hasLocant() {
        return locantList.size() > 0;
    }

    @Override
    public int getType() {
        return type;
    }

    public ArrayList<Locant> getLocantsList() {
        return locantList;
    }

    public Locant getLocant(int index) {
        if (locantList.size() > index) {
            return locantList.get(index);
        }
        return null;
    }

    /**
     * An out-of-range index returns null and changes nothing. Removing the only locant resets
     * type, so a later locant of another kind can be accepted.
     */
    public Locant removeLocant(int index) {
        if (locantList.size() > index) {
            if (locantList.size() == 1) {
                type = NOT_SET;
            }
            return locantList.remove(index);
        }
        return null;
    }

    /**
     * The conversions run in order before the type check. A simple locant entering a bond list
     * becomes a BondNumber. A BondNumber entering a simple list switches the list to bond
     * numbering and wraps each existing element, each of which must be a SimpleLocant. In a simple
     * list led by a stereo number, the new locant becomes a stereo number when it can. A stereo
     * number entering a simple list converts the existing elements when all of them can.
     */
    public void addLocant(Locant locant) {
        setOrthoMetaPara(locant);
        if (getType() == BOND_NUMBERING && locant instanceof SimpleLocant) {
            locant = new BondNumber((SimpleLocant) locant);
        }
        if (getType() == SIMPLE_LOCANTS && locant instanceof BondNumber) {
            type = BOND_NUMBERING;
            ArrayList<Locant> oldlist = locantList;
            locantList = new ArrayList<Locant>();
            for (Locant l : oldlist) {
                locantList.add(new BondNumber((SimpleLocant) l));
            }
        }
        if (getType() == SIMPLE_LOCANTS
                && isStereo()) {
            Locant newlocant = locant.toStereoNumber();
            if (newlocant != null) {
                locant = newlocant;
            }
        } else if (getType() == SIMPLE_LOCANTS && locant instanceof StereoNumber) {
            convertToStereo();
        }
        // One simple locant followed by a stereo number collapses into a single StereoNumber whose
        // locant is a ComplexLocant of both. For example, "2" followed by a stereo number on "3"
        // leaves one stereo number over 2 and 3.
        if (locantList.size() == 1 && locant instanceof StereoNumber
                && locantList.get(0) instanceof SimpleLocant) {
            StereoNumber stereo = (StereoNumber) locant;
            SimpleLocant locant0 = (SimpleLocant) locantList.get(0);
            ComplexLocant cl = new ComplexLocant(locant0, (SimpleLocant) stereo.getLocant());
            // stereo data 1 and 2 are the endo/exo descriptors
            if (stereo.getStereoData() == StereoNumber.ENDO
                    || stereo.getStereoData() == StereoNumber.EXO) {
                throw new RuntimeException("Unsupported endo/exo case");
            }
            locantList.clear();
            locant = new StereoNumber(cl, stereo.getStereoData());
        }
        // A type that still differs from the list's type throws here, whereas tryAddLocant only
        // reports it.
        if (!tryAddLocant(locant)) {
            throw new NameImportException("Invalid locant: " + locant);
        }
    }

    /**
     * All or nothing: elements are replaced only after each one has shown it can become a
     * StereoNumber, so a false result leaves the list unchanged.
     */
    private boolean convertToStereo() {
        for (Locant loc : getLocantsList()) {
            if (loc.toStereoNumber() == null) {
                return false;
            }
        }
        for (int i = 0; i < size(); ++i) {
            locantList.set(i, locantList.get(i).toStereoNumber());
        }
        return true;
    }

    /**
     * The first locant decides the type. A locant kind that getLocantType does not recognise
     * yields NOT_SET and is never added, because NOT_SET fails the second test.
     */
    public boolean tryAddLocant(Locant locant) {
        int locantType = getLocantType(locant);
        setOrthoMetaPara(locant);
        if (type == NOT_SET) {
            type = locantType;
        }
        if (type != NOT_SET && type == locantType) {
            locantList.add(locant);
            return true;
        } else {
            return false;
        }
    }

    /**
     * null counts as success with nothing added. An unset list takes the other list's type;
     * otherwise the types must match, so a typed list refuses an empty, unset other list. The
     * ortho/meta/para flag is taken over only while this list is empty.
     */
    public boolean tryAddLocant(LocantList locants) {
        if (locants == null) {
            return true;
        }
        if (locantList.isEmpty()) {
            isOrthoMetaPara = locants.isOrthoMetaPara;
        }
        if (type == NOT_SET) {
            type = locants.type;
        }
        if (type != locants.type) {
            return false;
        }
        locantList.addAll(locants.locantList);
        return true;
    }

    /**
     * Inserts at the front without a type check or an ortho/meta/para update.
     */
    public void addFirstLocant(Locant locant) {
        locantList.add(0, locant);
    }

    private void setOrthoMetaPara(Locant locant) {
        if (locantList.isEmpty() && locant instanceof SimpleLocant) {
            isOrthoMetaPara = ((SimpleLocant) locant).isOrthoMetaPara();
        }
    }

    public void setParentIndex(int parent) {
        for (int i = 0; i < locantList.size(); ++i) {
            locantList.get(i).setParent(parent);
        }
    }

    /**
     * The exact-class tests for RingNumber and BondNumber come before the broader instanceof
     * SimpleLocant test, so those two classes get their own types even where the broader test
     * would also match. StereoNumber, LambdaValence and several other kinds share SIMPLE_LOCANTS.
     */
    private static int getLocantType(Locant locant) {
        if (locant.getClass() == RingNumber.class) {
            return RING_NUMBERING;
        } else if (locant.getClass() == BondNumber.class) {
            return BOND_NUMBERING;
        } else if (locant instanceof SimpleLocant) {
            return SIMPLE_LOCANTS;
        } else if (locant instanceof AtomLocant
                || locant instanceof LambdaValence
                || locant == SimpleLocant.Per
                || locant instanceof SpecialLocant
                || locant instanceof StereoNumber) {
            return SIMPLE_LOCANTS;
        } else if (locant.getClass() == ComplexLocant.class) {
            return COMPLEX_LOCANTS;
        } else if (locant.getClass() == IonNumber.class) {
            return ION_NUMBERING;
        }
        return NOT_SET;
    }

    public int size() {
        return locantList == null ? 0 : locantList.size();
    }

    public void setBrackets(char openBracket, char closeBracket) {
        this.openBracket = openBracket;
        this.closeBracket = closeBracket;
    }

    public boolean isUnbracketed() {
        return openBracket == '\0';
    }

    /**
     * The separator follows the type: '.' for ring numbering, ':' for complex locants, and ','
     * otherwise, including ion numbering. Ring locants 1 and 2 print as "1.2", or "(1.2)" with
     * brackets '(' and ')'. An unset type prints "" even when brackets are set.
     */
    public String toString() {
        String str = "";
        int separator = ',';
        switch (type) {
            case NOT_SET:
                return "";
            case RING_NUMBERING:
                separator = '.';
                break;
            case SIMPLE_LOCANTS:
            case BOND_NUMBERING:
                separator = ',';
                break;
            case COMPLEX_LOCANTS:
                separator = ':';
                break;
        }
        for (int i = 0; i < locantList.size(); ++i) {
            if (i > 0) {
                str += (char) separator;
            }
            str += locantList.get(i).toString();
        }
        if (openBracket != '\0') {
            str = openBracket + str + closeBracket;
        }
        return str;
    }

    @Override
    public String getValue() {
        return toString();
    }

    @Override
    public String getTypeInString() {
        switch (type) {
            case NOT_SET:
                return "NOT_SET";
            case RING_NUMBERING:
                return "RING_NUMBERING";
            case BOND_NUMBERING:
                return "BOND_NUMBERING";
            case COMPLEX_LOCANTS:
                return "COMPLEX_LOCANTS";
            case ION_NUMBERING:
                return "ION_NUMBERING";
            case SIMPLE_LOCANTS:
                return "SIMPLE_LOCANTS";
        }
        return "ERROR " + type;
    }

    public boolean contains(Locant locant) {
        return locantList.contains(locant);
    }

    public boolean containsAll(LocantList other) {
        return locantList.containsAll(other.locantList);
    }

    /**
     * True only for a single simple-type locant equal to the constant; the beta and gamma checks
     * below follow the same rule.
     */
    public boolean isAlpha() {
        if (type == SIMPLE_LOCANTS && size() == 1) {
            return getLocant(0).equals(SimpleLocant.Alpha);
        }
        return false;
    }

    public boolean isBeta() {
        if (type == SIMPLE_LOCANTS && size() == 1) {
            return getLocant(0).equals(SimpleLocant.Beta);
        }
        return false;
    }

    public boolean isGamma() {
        if (type == SIMPLE_LOCANTS && size() == 1) {
            return getLocant(0).equals(SimpleLocant.Gamma);
        }
        return false;
    }

    public boolean hasCis() {
        for (Locant locant : locantList) {
            if (locant.isCis()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasTrans() {
        for (Locant locant : locantList) {
            if (locant.isTrans()) {
                return true;
            }
        }
        return false;
    }

    /**
     * An ortho/meta/para list does not count as single even when it holds one element.
     */
    public boolean isSingleLocant() {
        return locantList.size() == 1 && !isOrthoMetaPara;
    }

    /**
     * -42 is returned when the list does not hold exactly one SimpleLocant.
     */
    public int getSimpleLocantValue() {
        SimpleLocant locant = getSimpleLocant();
        if (locant != null) {
            return locant.getValue();
        }
        return -42;
    }

    public Locant getSingleLocant() {
        if (locantList.size() != 1) {
            return null;
        }
        return locantList.get(0);
    }

    public SimpleLocant getSimpleLocant() {
        Locant locant = getSingleLocant();
        if (locant instanceof SimpleLocant) {
            return (SimpleLocant) locant;
        }
        return null;
    }

    /**
     * Locants that tryAddLocant refuses are dropped silently, e.g. a RingNumber following a
     * SimpleLocant.
     */
    public static LocantList create(Locant... locants) {
        LocantList list = new LocantList();
        for (Locant locant : locants) {
            list.tryAddLocant(locant);
        }
        return list;
    }

    public static LocantList simpleList(int... locants) {
        LocantList list = new LocantList();
        for (int locant : locants) {
            list.tryAddLocant(new SimpleLocant(locant));
        }
        return list;
    }

    public static LocantList simpleList(Locant locant) {
        LocantList list = new LocantList();
        list.tryAddLocant(locant);
        return list;
    }

    public boolean isAllNumGreek() {
        for (Locant locant : locantList) {
            if (!locant.isNumGreekLocant()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Orders by getSortOrder, which throws for locant kinds that do not override it.
     */
    public static void sort(ArrayList<Locant> locants) {
        Collections.sort(locants, new Comparator<Locant>() {
            public int compare(Locant o1, Locant o2) {
                return o1.getSortOrder() - o2.getSortOrder();
            }
        });
    }

    /**
     * When the list does not hold exactly one locant, the comparison is made against null.
     */
    public boolean is(Locant locant) {
        return locant.equals(getSingleLocant());
    }

    /**
     * Requires a non-empty list; the replacement is not type-checked.
     */
    public void changeLastLocant(Locant locant) {
        locantList.set(locantList.size() - 1, locant);

    }

    /**
     * All checks run before any change, so a false result leaves the list untouched. Each own
     * element must be a StereoNumber with no locant, and the other list must hold the same number
     * of SimpleLocants. Elements pair by index: element i receives locant i.
     */
    public boolean addLocantsToStereo(LocantList locants) {
        if (locants.size() != size()) {
            return false;
        }
        for (Locant locant : this.getLocantsList()) {
            if (!((StereoNumber) locant).isEmpty()) {
                return false;
            }
        }
        for (Locant locant : locants.getLocantsList()) {
            if (!(locant instanceof SimpleLocant)) {
                return false;
            }
        }
        int i = size();
        while (--i >= 0) {
            final StereoNumber stereoNumber = (StereoNumber) getLocant(i);
            locantList.set(i, stereoNumber.withLocant(((SimpleLocant) (locants.getLocant(i)))));
        }
        return true;
    }

    /**
     * Works on a clone, so this list and its locants keep their primes.
     */
    public LocantList withoutPrimes() {
        LocantList copy = this.clone();
        for (Locant l : copy.getLocantsList()) {
            l.removePrimes();
        }
        return copy;
    }

    public boolean hasEmptyLocant() {
        if (size() == 0) {
            return false;
        }
        for (Locant l : getLocantsList()) {
            if (l.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasEZStereo() {
        for (Locant l : getLocantsList()) {
            if (l.isEZStereo()) {
                return true;
            }
        }
        return false;
    }
}
