/*
 * Checks that preParseName trims the name, closes the "2 -" gap, and rewrites iso-propyl,
 * sulphanyl and amido before lexing.
 */
package beldetia.naming.n2s.lex;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class PreLexerToolTest {

    @Test
    public void rewritesSpellingsBeforeLexing() {
        assertEquals("2-isopropylsulfanylbenzoylamino", PreLexer.preParseName(" 2 -iso-propylsulphanylbenzoylamido "));
    }
}
