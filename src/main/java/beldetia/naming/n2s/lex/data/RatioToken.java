package beldetia.naming.n2s.lex.data;

/**
 * The ratio of the two parts of a compound, e.g. "(1:2)". An unknown second value ("?") is -1.
 */
public class RatioToken extends Token {

    public final int ratio1;
    public final int ratio2;

    public RatioToken(int ratio1, int ratio2) {
        this.ratio1 = ratio1;
        this.ratio2 = ratio2;
    }

    @Override
    public String getValue() {
        return ratio1 + ":" + (ratio2 == -1 ? "?" : Integer.toString(ratio2));
    }
}
