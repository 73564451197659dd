/*
 * A structure token for a generic (Markush) name; creating one sets the generic flag in the shared
 * N2S state. Through consume it can take carbon atom locants. After the structure is generated,
 * those locants are written as a range note on the first atom under the TEXTNOTES key. toString
 * shows the stored locants in square brackets before the normal text.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.naming.n2s.N2S;
import beldetia.struc.MolAtom;

public class MarkushStr extends StructureToken {

    private LocantList rangeLocants = new LocantList();
    public static final String TEXTNOTES = "TEXTNOTES";

    public MarkushStr(String string, String inchi) {
        super(string, inchi);
        N2S.getState().generic = true;
    }

    @Override
    public boolean isMarkush() {
        return true;
    }

    /**
     * Accepted only when multiplier is -1 and every locant is an AtomLocant with atno 6 and index above
     * 0. On rejection nothing is stored.
     */
    @Override
    public boolean consume(LocantList locantList, int multiplier) {
        if (multiplier != -1) {
            return false;
        }
        for (Locant locant : locantList.getLocantsList()) {
            if (!(locant instanceof AtomLocant)) {
                return false;
            }
            final AtomLocant atomLocant = (AtomLocant) locant;
            if (atomLocant.getAtno() != 6) {
                return false;
            }
            int index = atomLocant.getLocantIndex();
            if (index <= 0) {
                return false;
            }
        }
        // Repeated calls keep appending, and generate later needs exactly two locants in total.
        rangeLocants.tryAddLocant(locantList);
        return true;
    }

    @Override
    public void generate() {
        super.generate();
        MolAtom atom = getMol().getAtom(0);
        // With no stored locants, the generated structure is left as it is.
        if (rangeLocants.size() == 0) {
            return;
        }
        // Two locants produce "C" plus the second index, a dash and the first index, so indexes 1
        // then 4 give "C4-1". Any other non-zero count throws.
        if (rangeLocants.size() == 2) {
            final AtomLocant l1 = (AtomLocant) rangeLocants.getLocant(0);
            final AtomLocant l2 = (AtomLocant) rangeLocants.getLocant(1);
            atom.putProperty(TEXTNOTES,
                    "C" + l2.getLocantIndex() + "-" + l1.getLocantIndex());
        } else {
            throw new RuntimeException("Unexpected number of range locants in " + this);
        }
    }

    @Override
    public String toString() {
        if (rangeLocants.hasLocant()) {
            return "[" + rangeLocants + "]" + super.toString();
        }
        return super.toString();
    }
}
