/*
 * Parses element locant text such as "2-N''" into an element number (value), an optional leading
 * index (locantIndex) and a prime count (parent). toString rebuilds the text as symbol, then
 * index, then primes. The class also records whether the text was exactly "S", so that it can be
 * turned into a stereo number.
 */
package beldetia.marvin.io.formats.name.nameimport.lex.data;

import beldetia.struc.MolAtom;

/**
 * e.g. element name followed by locants: N, O, S, N' NH
 *
 * @see StereoNumber
 *
 */
public class AtomLocant extends Locant {

    private int locantIndex = 0;
    private boolean sulfur = false;

    public AtomLocant(String text) {
        parse(text);
        sulfur = "S".equals(text);
    }

    /**
     * for children
     */
    protected AtomLocant() {
    }

    public int getLocantIndex() {
        return locantIndex;
    }

    public void setLocantIndex(int locantIndex) {
        this.locantIndex = locantIndex;
    }

    /**
     * Text before the first '-' goes through stringToInt into locantIndex. The leading letters
     * form the element symbol. After the letters, each ' adds 1 to parent and each " adds 2. For
     * example, "2-N''" gives index 2, the atom number of N and parent 2.
     */
    private void parse(String text) {
        value = 0;
        int dash;
        locantIndex = 0;
        if ((dash = text.indexOf('-')) > -1) {//2-
            locantIndex = stringToInt(text.substring(0, dash));
            text = text.substring(dash + 1);
        }
        int index = 0;
        String symbol = "";
        char c;
        while (index < text.length() && Character.isLetter(c = text.charAt(index))) {
            symbol += c;
            index++;
        }
        value = MolAtom.numOf(symbol);
        if (index >= text.length()) {
            return;
        }
        text = text.substring(index);
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\'') {
                parent++;
            } else if (text.charAt(i) == '"') {
                parent += 2;
            }
        }
    }

    @Override
    public String toString() {
        // The index is printed after the symbol, so the input "2-N" comes back as "N2".
        String name = MolAtom.symbolOf(value);
        if (locantIndex > 0) {
            name += Integer.toString(locantIndex);
        }
        for (int i = 0; i < parent; i++) {
            name += "'";
        }
        return name;
    }

    public String getAtomSymbol() {
        return MolAtom.symbolOf(value);
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof AtomLocant)) {
            return false;
        }
        AtomLocant other = (AtomLocant) object;
        // super.equals compares the exact class, value and parent; this override also requires the
        // same locantIndex.
        return super.equals(object) && locantIndex == other.locantIndex;
    }

    boolean isSulfur() {
        return sulfur;
    }

    /**
     * converts an S locant to an S stereocode
     */
    public StereoNumber toStereoNumber() {
        // Only an input of exactly "S" gives a stereo number; every other symbol returns null.
        if (sulfur) {
            return new StereoNumber(16);
        } else {
            return null;
        }
    }
}
