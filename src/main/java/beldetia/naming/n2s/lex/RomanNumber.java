package beldetia.naming.n2s.lex;

import beldetia.naming.n2s.lex.data.Token;

/**
 * A Roman numeral in brackets after an element name: its oxidation state, e.g. "(0)".
 */
public class RomanNumber extends Token {

    public final int value;

    public RomanNumber(int value) {
        super("(" + value + ")");
        this.value = value;
    }

    @Override
    public String getValue() {
        return Integer.toString(value);
    }
}
