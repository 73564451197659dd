/*
 * Locant for a charge number. charge is set once at construction to the sign of value. toString
 * adds "+" only for a positive charge, while a negative value prints its own minus sign.
 */
package beldetia.marvin.io.formats.name.nameimport.lex.data;

public class IonNumber extends Locant {

    int charge;

    public IonNumber(int value) {
        this.value = value;
        charge = value > 0 ? 1 : value < 0 ? -1 : 0;
    }

    public int getCharge() {
        return charge;
    }

    public void setCharge(int charge) {
        this.charge = charge;
    }

    @Override
    public String toString() {
        String s = charge > 0 ? "+" : "";
        s += Integer.toString(value);
        return s;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof IonNumber)) {
            return false;
        }
        IonNumber other = (IonNumber) object;
        // Compares class, value and parent, and also charge.
        return super.equals(object) && charge == other.charge;
    }
}
