/*
 * Abstract base for all locant kinds, holding a number and a prime count that other code also
 * treats as a parent index. Most queries return a neutral default here (false, null or -1), so
 * subclasses override only what applies to them. Equality compares exact class, value and primes.
 * An atom is found by looking up the basic locant string in the structure's locant map.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.struc.MolAtom;

public abstract class Locant implements Cloneable {

    protected int value = 0;
    /**
     * primes also serves as the parent index: getParent and setParent read and write this same
     * field.
     */
    protected int primes = 0;

    @Override
    public Locant clone() {
        try {
            return (Locant) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    /**
     * LocantList.sort calls this, so any locant kind that does not override it makes that sort
     * throw.
     */
    protected int getSortOrder() {
        throw new RuntimeException("Sorting not handled for this kind of locant");
    }

    public int getParent() {
        return primes;
    }

    public int getPrimes() {
        return primes;
    }

    public void setPrimes(int primes) {
        this.primes = primes;
    }

    public void setParent(int parent) {
        primes = parent;
    }

    public Locant withoutPrimes() {
        Locant copy = clone();
        copy.removePrimes();
        return copy;
    }

    public boolean isGreekLetter() {
        if (isEquivalentToBeta()) {
            return true;
        }
        return false;
    }

    public boolean isEquivalentToBeta() {
        return false;
    }

    /**
     * Digits build a decimal number. The first lowercase letter multiplies that number by 100,
     * adds the letter's position (a=1) and ends the scan; any other character is skipped. For
     * example, "12b" gives 12 and then 12*100+2 = 1202, while "3'" gives 3.
     */
    protected static int stringToInt(String string) {
        int value = 0;
        char[] chars = string.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (Character.isDigit(chars[i])) {
                value *= 10;
                value += Character.getNumericValue(chars[i]);
            } else if (Character.isLowerCase(chars[i])) {
                value *= 100;
                value += chars[i] - 'a' + 1;
                break;
            }
        }
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // The runtime classes must match exactly, so a subclass instance never equals a
        // parent-class instance with the same value.
        if (obj.getClass() != getClass()) {
            return false;
        }
        final Locant other = (Locant) obj;
        if (this.getValue() != other.getValue()) {
            return false;
        }
        if (this.getParent() != other.getParent()) {
            return false;
        }
        return true;
    }

    public boolean isInLocantList(Object obj) {
        if (!(obj instanceof LocantList)) {
            return false;
        }
        for (Locant locant : ((LocantList) obj).getLocantsList()) {
            if (this.equals(locant)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // value 3 with 1 prime hashes to 301.
        return 100 * value + primes;
    }

    public boolean isSimpleNumber() {
        return false;
    }

    boolean isCis() {
        return false;
    }

    boolean isTrans() {
        return false;
    }

    public boolean isOne() {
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

    /**
     * -1 marks any locant that is not a SimpleLocant.
     */
    public int getSimpleValue() {
        if (!(this instanceof SimpleLocant)) {
            return -1;
        }
        return this.getValue();
    }

    public void removePrimes() {
        setParent(0);
    }

    public Locant getBasicLocant() {
        return this;
    }

    public String getBasicLocantString() {
        return getBasicLocant().toString();
    }

    /**
     * The map key is the string of getBasicLocant(), which is this locant itself unless a subclass
     * overrides that method.
     */
    public MolAtom getAtom(Str mol) {
        return mol.getLocantMap().get(getBasicLocantString());
    }

    MolAtom getAtomHarder(Str str) {
        return null;
    }

    /**
     * The default false reports that this locant kind changes nothing on the parent; LambdaValence
     * overrides it to return true.
     */
    public boolean applyToParent(Str mol) {
        return false;
    }

    public void applyTo(MolAtom atom) {
    }

    public int getUnmatchedAtno() {
        return -1;
    }

    public StereoNumber toStereoNumber() {
        return null;
    }

    public boolean isEZStereo() {
        return false;
    }
}
