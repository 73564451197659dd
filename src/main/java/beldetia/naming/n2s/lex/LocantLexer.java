/*
 * Parses a string on its own as one locant through NameLexer, casting the result to SimpleLocant.
 */
package beldetia.naming.n2s.lex;

import beldetia.naming.n2s.lex.data.SimpleLocant;

public class LocantLexer {

    public static SimpleLocant parseSimpleLocant(String str) {
        NameLexer nl = new NameLexer(str, false);
        return (SimpleLocant) nl.parseLocant();
    }
}
