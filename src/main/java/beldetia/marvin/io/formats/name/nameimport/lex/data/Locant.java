/*
 * Base of all locants: an integer value plus a parent (prime) count. Equality needs the exact
 * class and the same value and parent, and the hash combines the fields as 100*value+parent. The
 * boolean predicates default to false for subclasses to override. stringToInt parses locant text.
 */
package beldetia.marvin.io.formats.name.nameimport.lex.data;

public abstract class Locant {

    protected int value = 0;
    protected int parent = 0;
    public static final Locant One = new SimpleLocant(1);
    /**
     * Built the same as One; the static block gives it parent 1, a single prime.
     */
    public static final Locant OnePrime = new SimpleLocant(1);

    static {
        OnePrime.setParent(1);
    }

    public int getValue() {
        return value;
    }

    public void setValue(int svalue) {
        value = svalue;
    }

    public int getParent() {
        return parent;
    }

    public int getMaxParent() {
        return parent;
    }

    public void setParent(int p) {
        parent = p;
    }

    public boolean isGreekLetter() {
        return false;
    }

    /**
     * Digits are added up as a decimal number, and other chars are skipped. The first lowercase
     * letter ends the parse and returns the number times 100 plus the letter's position, counting
     * a as 1. So "12b" gives 1202, "3'" gives 3 and empty text gives 0.
     */
    protected static int stringToInt(String text) {
        int i = 0;
        char[] c = text.toCharArray();
        char stripLetter = 'a';
        for (int j = 0; j < c.length; j++) {
            if (Character.isDigit(c[j])) {
                i = i * 10 + Character.getNumericValue(c[j]);
            } else {
                if (Character.isLowerCase(c[j])) {
                    int addLetter = (c[j] - stripLetter + 1);
                    return i * 100 + addLetter;
                }
            }
        }
        return i;
    }

    @Override
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }
        // Requires the exact same class, so a subclass never equals its parent type.
        if (object.getClass() != getClass()) {
            return false;
        }
        Locant other = (Locant) object;
        return getValue() == other.getValue() && getParent() == other.getParent();
    }

    @Override
    public int hashCode() {
        // For example, value 3 with parent 1 hashes to 301.
        return 100 * value + parent;
    }

    boolean isNumbered() {
        return false;
    }

    boolean isLettered() {
        return false;
    }

    public boolean isOrthoMetaPara() {
        return false;
    }

    public boolean isEmpty() {
        return false;
    }

    public boolean isNumGreekLocant() {
        return false;
    }
}
