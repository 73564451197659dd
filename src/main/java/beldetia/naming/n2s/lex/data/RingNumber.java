/*
 * Ring locant holding a value plus up to two optional superscript numbers, with -1 marking an
 * unset superscript.
 */
package beldetia.naming.n2s.lex.data;

public class RingNumber extends Locant {
    private int first = -1;
    private int second = -1;

    public RingNumber(int value) {
        this(value, -1, -1);
    }

    public RingNumber(int value, int first) {
        this(value, first, -1);
    }

    public RingNumber(int value, int first, int second) {
        this.value = value;
        this.first = first;
        this.second = second;
    }

    /**
     * An unset (-1) superscript reads as 0.
     */
    public int getFirst() {
        return Math.max(first, 0);
    }

    public void setFirst(int first) {
        this.first = first;
    }

    /**
     * Only a positive value counts, so 0 is printed by toString but not reported here.
     */
    public boolean hasFirst() {
        return first > 0;
    }

    public int getSecond() {
        return Math.max(second, 0);
    }

    public void setSecond(int second) {
        this.second = second;
    }

    public boolean hasSecond() {
        return second > 0;
    }

    @Override
    public String toString() {
        String s = Integer.toString(value);

        // E.g. value 3 with first 1 and second 2 prints "3^(1,2)"; a second without a first is not
        // printed.
        if (first > -1) {
            s += "^(" + Integer.toString(first);
            if (second > -1) {
                s += "," + Integer.toString(second);
            }
            s += ")";
        }

        return s;
    }

    public boolean equals(Object o) {
        if (!(o instanceof RingNumber)) {
            return false;
        }
        RingNumber rn = (RingNumber) o;

        // Superscripts must match exactly, unset ones included, before the base Locant comparison
        // runs.
        return first == rn.first && second == rn.second && super.equals(o);
    }
}
