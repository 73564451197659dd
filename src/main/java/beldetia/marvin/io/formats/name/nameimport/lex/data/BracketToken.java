/*
 * Token that wraps the tokens between an open char and a close char. Its name is always open +
 * ".." + close. Its value rebuilds the text from the inner tokens. The accessors unwrap nested
 * brackets that each hold just one bracket.
 */
package beldetia.marvin.io.formats.name.nameimport.lex.data;

import java.util.ArrayList;

public class BracketToken extends Token {

    public final char open;
    public final char close;
    public final ArrayList<Token> inside;

    public BracketToken(char openB, char closeB, ArrayList<Token> list) {
        open = openB;
        close = closeB;
        inside = list;
        name = open + ".." + close;
    }

    @Override
    public String getValue() {
        String tokensAsString = inside.toString();
        // ArrayList.toString gives "[a, b]". Cutting the first and last char leaves "a, b", which
        // is then wrapped in this token's own chars, so '(' and ')' around tokens that print 1 and
        // 2 give "(1, 2)".
        tokensAsString = tokensAsString.substring(1, tokensAsString.length() - 1);
        return open + tokensAsString + close;
    }

    @Override
    public String toString() {
        return getValue();
    }

    public ArrayList<Token> getInside() {
        // Recurses, so "((x))" returns the list inside the innermost bracket.
        if (hasSingleBracketInside()) {
            return ((BracketToken) inside.get(0)).getInside();
        }
        return inside;
    }

    public int getInsideLength() {
        if (getInside() == null) {
            return 0;
        }
        return getInside().size();
    }

    /**
     * Returns the lone element of the unwrapped list only if it is a LocantList; otherwise it
     * returns null.
     */
    public LocantList toNumbering() {
        if (getInside() != null && getInside().size() == 1) {
            if (getInside().get(0) instanceof LocantList) {
                return (LocantList) getInside().get(0);
            }
        }
        return null;
    }

    /**
     * Same rule as toNumbering, but for a lone EndingToken.
     */
    public EndingToken toEnding() {
        if (getInside() != null && getInside().size() == 1) {
            if (getInside().get(0) instanceof EndingToken) {
                return (EndingToken) getInside().get(0);
            }
        }
        return null;
    }

    private boolean hasSingleBracketInside() {
        return inside != null && inside.size() == 1 && inside.get(0) instanceof BracketToken;
    }
}
