/*
 * Locant that pairs two simple locants. Reading and writing the value go to the first, and it
 * prints as "first,second".
 */
package beldetia.marvin.io.formats.name.nameimport.lex.data;

public class ComplexLocant extends Locant {

    SimpleLocant first;
    SimpleLocant second;

    public ComplexLocant(SimpleLocant l1, SimpleLocant l2) {
        first = l1;
        second = l2;
    }

    public SimpleLocant getFirstLocant() {
        return first;
    }

    public void setFirstLocant(SimpleLocant l) {
        first = l;
    }

    public SimpleLocant getSecondLocant() {
        return second;
    }

    public void setSecondLocant(SimpleLocant l) {
        second = l;
    }

    @Override
    public int getValue() {
        return first.getValue();
    }

    @Override
    public void setValue(int value) {
        first.setValue(value);
    }

    @Override
    public String toString() {
        // String.valueOf prints a null second locant as "null" instead of throwing.
        return first.toString() + "," + String.valueOf(second);
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof ComplexLocant)) {
            return false;
        }
        ComplexLocant other = (ComplexLocant) object;
        return first.equals(other.first) && second.equals(other.second);
    }

    @Override
    public int getMaxParent() {
        // The larger prime count of the two locants.
        return Math.max(first.getMaxParent(), second.getMaxParent());
    }
}
