/*
 * Static helpers that run NameLexer over a bare string to obtain locant objects, for callers that
 * hold locants outside a full name.
 */
package beldetia.marvin.io.formats.name.nameimport.lex;

import beldetia.marvin.io.formats.name.nameimport.NameImportException;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;

import java.util.ArrayList;

public class LocantLexer {

    public static LocantList parseSpaceSeparatedLocants(String s) {
        // Spaces become commas, so "1 2 3" lexes like "1,2,3". Only a result of exactly one
        // LocantList token is accepted; anything else throws NameImportException.
        String replaced = s.replace(' ', ',');
        ArrayList tokens = new ArrayList();
        new NameLexer(replaced).lexLocants(tokens, '\0');

        if (tokens.size() == 1) {
            Token token = (Token) tokens.get(0);
            if (token instanceof LocantList) {
                return (LocantList) token;
            }
        }

        throw new NameImportException("Wrong locant list format: " + s);
    }

    public static SimpleLocant parseSimpleLocant(String s) {
        // The cast throws ClassCastException if the lexer returns some other locant type.
        return (SimpleLocant) new NameLexer(s).lexSingleLocant();
    }
}
