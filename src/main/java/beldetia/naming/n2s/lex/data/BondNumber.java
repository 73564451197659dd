package beldetia.naming.n2s.lex.data;

/**
 * a bond locant: C3=C4, or 2(1)-2(1)
 *
 */
public class BondNumber extends Locant {

    /**
     * second is null when built from a single locant; toString and equals both allow for that.
     */
    private SimpleLocant first;
    private SimpleLocant second;

    public BondNumber(SimpleLocant l1) {
        first = l1;
        second = null;
    }

    public BondNumber(SimpleLocant l1, SimpleLocant l2) {
        first = l1;
        second = l2;
    }

    public SimpleLocant getFirstLocant() {
        return first;
    }

    public SimpleLocant getSecondLocant() {
        return second;
    }

    @Override
    public int getValue() {
        return first.getValue();
    }

    @Override
    public void setValue(int value) {
        first.setValue(value);
    }

    /**
     * The bond is found from its first atom, like its value.
     */
    @Override
    public Locant getBasicLocant() {
        return first;
    }

    @Override
    public String toString() {
        String ret = first.toString();
        if (second != null) {
            ret += "(" + second.toString() + ")";
        }
        return ret;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof BondNumber)) {
            return false;
        }
        BondNumber other = (BondNumber) object;
        return first.equals(other.first)
                && ((second == null && other.second == null)
                || (second != null && second.equals(other.second)));
    }
}
