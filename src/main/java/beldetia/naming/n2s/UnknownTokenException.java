/*
 * Signals a name token the lexer could not recognise, keeping that token for callers and passing
 * the remaining text to the parent exception.
 */
package beldetia.naming.n2s;

import beldetia.naming.NameFormatException;

public class UnknownTokenException extends NameFormatException {
    private final String unknownToken;

    public UnknownTokenException(String token, String remaining) {
        super("Unknown token: " + token + ", prefix=" + remaining, remaining);
        unknownToken = token;
    }

    public final String getUnknownToken() {
        return unknownToken;
    }
}
