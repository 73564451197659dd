package beldetia.naming.n2s.lex.data;

public class IonNumber extends Locant {

    int charge;

    public IonNumber(int value) {
        this.value = value;
        // charge holds only the sign of value: 1, -1 or 0.
        charge = value > 0 ? 1 : value < 0 ? -1 : 0;
    }

    @Override
    public String toString() {
        // value carries the sign, so 2 gives "+2" and -2 gives "-2".
        String s = charge > 0 ? "+" : "-";
        s += Integer.toString(Math.abs(value));
        return s;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof IonNumber)) {
            return false;
        }
        IonNumber other = (IonNumber) object;
        // Adds charge to the base value-and-parent comparison.
        return super.equals(object) && charge == other.charge;
    }
}
