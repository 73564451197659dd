/*
 * Aza locant in which the inherited fields swap roles: value holds the prime count, and
 * parentIndex holds the number written after N. getParent, setParent, getMaxParent and toString
 * all follow this swap.
 */
package beldetia.marvin.io.formats.name.nameimport.lex.data;

/**
 * e.g. aza locants such as N1, N1'
 *
 */
public class AzaLocant extends AtomLocant {

    private int parentIndex = 0; // N"-ethylamine

    public AzaLocant(String text) {
        parse(text);
    }

    /**
     * Writes the prime count, which getAzaIndex, getMaxParent and toString read.
     */
    @Override
    public void setParent(int p) {
        value = p;
    }

    @Override
    public int getParent() {
        return parentIndex;
    }

    public int getAzaIndex() {
        return value;
    }

    /**
     * If the text does not start with N, the number before '-' becomes parentIndex. The first char
     * is then dropped and the primes are counted into value. If no index is set yet, stringToInt
     * reads the rest while skipping the primes, so "N1'" gives parentIndex 1 and value 1.
     */
    private void parse(String text) {
        value = 0;
        parentIndex = 0;
        if (!text.startsWith("N")) {
            parentIndex = stringToInt(text.substring(0, text.indexOf("-")));
            text = text.substring(text.indexOf("-") + 1);
        }
        text = text.substring(1);
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\'') {
                value++;
            } else if (text.charAt(i) == '"') {
                value += 2;
            }
        }
        if (parentIndex <= 0) {
            parentIndex = stringToInt(text);
        }
    }

    @Override
    public String toString() {
        String name = "N";
        if (parentIndex > 0) {
            name += Integer.toString(parentIndex);
        }
        for (int i = 0; i < value; i++) {
            name += "'";
        }
        return name;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof AzaLocant)) {
            return false;
        }
        AzaLocant other = (AzaLocant) object;
        // The inherited comparison reads getValue and getParent, here the prime count and
        // parentIndex, and also locantIndex.
        return super.equals(object) && parentIndex == other.parentIndex;
    }

    @Override
    public String getAtomSymbol() {
        return "N";
    }

    @Override
    public int getMaxParent() {
        return value;
    }
}
