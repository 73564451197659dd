/*
 * Gives code outside this package access to the registered converter list and to the
 * package-private token array of a NameFormatException, which setTokens fills by copying a list
 * into an array.
 */
package beldetia.naming;

import beldetia.naming.n2s.lex.data.Token;

import java.util.ArrayList;

/** NOT PART of public API. */
public class Bridge
{
    private Bridge()
    {
    }

    public static final ArrayList<NameConverter> getNameConverters()
    {
        return NameConverters.getNameConverters();
    }

    public static void setTokens(NameFormatException nffx, ArrayList<Token> tokens)
    {
        nffx.tokens = tokens.toArray(new Token[tokens.size()]);
    }

    public static Token[] getTokens(NameFormatException nffx)
    {
        return nffx.tokens;
    }
}
