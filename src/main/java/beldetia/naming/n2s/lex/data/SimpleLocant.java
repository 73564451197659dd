/*
 * Plain numeric locant with optional primes, a Greek letter mark or an ortho/meta/para form, plus
 * shared constants for common values. Greek letter locants alpha to gamma are stored just below
 * Integer.MAX_VALUE, and Integer.MAX_VALUE itself prints as omega. Values above 100 carry a letter
 * in their last two digits. The string built by toString(boolean) is the key used to find the atom
 * in a structure's locant map.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.naming.n2s.UtilLegacy;
import beldetia.struc.MolAtom;

/**
 * Default Locant, just a value.
 */
public class SimpleLocant extends Locant {
    public static final Locant One = new SimpleLocant(1);
    public static final Locant OnePrime = new SimpleLocant(1, 1);
    public static final Locant Two = new SimpleLocant(2);
    public static final Locant Three = new SimpleLocant(3);
    /**
     * Stored near the top of the int range, so these sort after any ordinary locant.
     */
    public static final Locant Alpha = new SimpleLocant(Integer.MAX_VALUE - 3);
    public static final Locant Beta = new SimpleLocant(Integer.MAX_VALUE - 2);
    public static final Locant Gamma = new SimpleLocant(Integer.MAX_VALUE - 1);
    /**
     * Locant with no number that prints as "per"; Pers wraps it in a simple list.
     */
    public static final Locant Per = new Locant() {
        @Override
        public String toString() {
            return "per";
        }
    };
    public static final LocantList Pers = LocantList.simpleList(Per);

    /**
     * Greek locant. Can be 'a','b' or value > 0. (Default:'\0')
     */
    public char greekLetter = '\0';
    /**
     * When set, values 2, 3 and 4 print as o, m and p.
     */
    private boolean isOrthoMetaPara = false;

    public SimpleLocant(int value) {
        // Zero and negative values throw, so every locant from these constructors is at least 1.
        if (value <= 0) {
            throw new RuntimeException("Invalid locant value: " + value);
        }
        this.value = value;
    }

    public SimpleLocant(int value, char greek) {
        this(value);
        this.greekLetter = greek;
    }

    public SimpleLocant(int value, int primes) {
        this(value);
        this.primes = primes;
    }

    public SimpleLocant(int value, boolean isOrthoMetaPara) {
        this(value);
        this.isOrthoMetaPara = isOrthoMetaPara;
    }

    public boolean isSimpleNumber() {
        // True only for a plain number below 1000 with no Greek mark and no ortho/meta/para form.
        return greekLetter == 0 && !isOrthoMetaPara && value < 1000;
    }

    public boolean isOne() {
        return getValue() == 1;
    }

    public boolean isOrthoMetaPara() {
        return isOrthoMetaPara;
    }

    public boolean isGreekLetter() {
        return UtilLegacy.isGreekLetter(value);
    }

    /**
     * Only Alpha and Beta map to letters; Gamma and every other value give 0.
     */
    public char getAsGreekLetter() {
        switch (value) {
            case Integer.MAX_VALUE - 3:
                return 'a';
            case Integer.MAX_VALUE - 2:
                return 'b';
        }
        return 0;
    }

    public boolean isNumGreekLocant() {
        return greekLetter != 0;
    }

    /**
     * Values below 100 are scaled by 100 so a plain number sorts before its lettered forms: 5
     * gives 500, 5a (stored as 501) keeps 501, and 6 gives 600.
     */
    protected int getSortOrder() {
        if (value < 100) {
            return value * 100;
        }
        return value;
    }

    /**
     * Looks up the printed form first, e.g. "o"; on a cyclic structure a miss for an
     * ortho/meta/para locant is retried with the plain number, e.g. "2".
     */
    public MolAtom getAtom(Str s) {
        MolAtom a = s.getLocantMap().get(toString(false));
        if (a == null && s.isCyclic() && isOrthoMetaPara) {
            a = s.getLocantMap().get(toString(true));
        }
        return a;
    }

    @Override
    public String getBasicLocantString() {
        return toString(true);
    }

    /**
     * Adds one apostrophe per prime, e.g. 1 with one prime gives 1'.
     */
    private String toString(boolean noOMP) {
        String s = getRootString(noOMP);

        for (int k = 0; k < primes; k++) {
            s += "'";
        }

        return s;
    }

    private String getRootString(boolean noOMP) {
        int v = value;

        if (v == Integer.MAX_VALUE - 3) {
            return "alpha";
        }
        if (v == Integer.MAX_VALUE - 2) {
            return "beta";
        }
        if (v == Integer.MAX_VALUE - 1) {
            return "gamma";
        }
        if (v == Integer.MAX_VALUE) {
            return "omega";
        }
        char letter = 0;
        // The last two digits encode a letter: 102 gives 'b' (2 + 96) and root 1, so the result is
        // "1b".
        if (v > 100) {
            letter = (char) (v % 100 + 96);
            v = v / 100;
        }
        String s = Integer.toString(v);

        // Only 2, 3 and 4 have ortho/meta/para forms; any other value marked that way throws.
        if (!noOMP && isOrthoMetaPara) {
            switch (value) {
                case 2:
                    s = "o";
                    break;
                case 3:
                    s = "m";
                    break;
                case 4:
                    s = "p";
                    break;
                default:
                    throw new RuntimeException("Wrong OMP: " + value);
            }
        }

        if (letter != 0) {
            s += letter;
        }

        return s;
    }

    @Override
    public String toString() {
        String s = toString(false);
        if (greekLetter != 0) {
            s += " greek(" + greekLetter + ")";
        }
        return s;
    }

}
