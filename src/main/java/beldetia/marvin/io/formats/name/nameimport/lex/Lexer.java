/*
 * A character cursor over a name string, shared by subclasses through the index field. Any read or
 * peek past the end returns '\0' instead of throwing, so callers test for that sentinel rather
 * than checking bounds. Matching methods advance the cursor only when they succeed.
 */
package beldetia.marvin.io.formats.name.nameimport.lex;

import beldetia.marvin.io.formats.name.nameexport.Util;
import beldetia.marvin.io.formats.name.nameimport.NameImportException;

public class Lexer {

    final String source;
    final int length;
    private final char[] chars;

    /**
     * Position of the next unread character. move adjusts it without bounds checks.
     */
    protected int index = 0;

    Lexer(String s) {
        source = s;
        length = s.length();
        chars = s.toCharArray();
    }

    protected boolean hasMore() {
        return index < length;
    }

    protected char read() {
        return index >= length ? '\0' : chars[index++];
    }

    protected char peek() {
        return peek(0);
    }

    protected char next() {
        return peek(1);
    }

    protected char peek(int look) {
        return index + look >= length ? '\0' : chars[index + look];
    }

    /**
     * True when the position look characters ahead lies past the end.
     */
    protected boolean eol(int look) {
        return peek(look) == '\0';
    }

    protected char prev() {
        return index == 0 ? '\0' : chars[index - 1];
    }


    public void move(int look) {
        index += look;
    }

    /**
     * Builds the value from ordinary digits and from Unicode superscript digits decoded by Util,
     * and returns -1 when no digit is read. The first non-digit is pushed back so it stays unread:
     * on "12a" it returns 12, with the cursor left on 'a'.
     */
    protected int readOptionalInt() {
        int res = -1;
        while (true) {
            char ch = read();
            if (ch == '\0') {
                return res;
            }

            int d;
            if (Character.isDigit(ch)) {
                d = Character.getNumericValue(ch);
            } else {
                d = Util.unicodeSuperscriptNumberValue(ch);

                if (d < 0) {
                    index--;
                    return res;
                }
            }
            if (res == -1) {
                res = 0;
            }
            res = res * 10 + d;
        }
    }

    protected int readInt() {
        int res = readOptionalInt();
        if (res == -1) {
            throw new NameImportException("Number expected at " + remainder());
        }
        return res;
    }

    void skipSpaces() {
        while (peek() == ' ') {
            read();
        }
    }

    /**
     * Tests the remaining text for a prefix, and advances only on a match.
     */
    protected boolean read(String s) {
        if (!source.substring(index).startsWith(s)) {
            return false;
        }
        index += s.length();
        return true;
    }



    /**
     * Succeeds only when s is exactly all of the remaining text, so after a match nothing is left
     * to read.
     */
    protected boolean readToEnd(String s) {
        if (!source.substring(index).equals(s)) {
            return false;
        }
        index += s.length();
        return true;
    }

    protected boolean read(char ch) {
        if (peek() != ch) {
            return false;
        }
        index++;
        return true;
    }

    protected void mustRead(char ch) {
        if (read(ch)) {
            return;
        }
        throw new NameImportException("Expected: " + ch);
    }

    public String alreadyLexed() {
        return source.substring(0, index);
    }

    public String remainder() {
        return source.substring(index);
    }


    @Override
    public String toString() {
        return "Lexer { remaining: " + remainder() + " }";
    }
}
