/*
 * Provides the reading primitives that name lexers build on, delegating character and string reads
 * to a shared TextSource cursor. Reads advance the cursor and peeks do not, and eol treats a '\0'
 * from the source as the end of text. On top of these it parses decimal integers in plain,
 * superscript or OCR-tolerant form, and numbers wrapped in asterisks. It throws
 * NameImportException with the unread remainder when a required number or char is missing.
 */
package beldetia.naming.n2s.lex;

import beldetia.marvin.io.formats.name.nameexport.Util;
import beldetia.naming.n2s.NameImportException;

public class Lexer {

    /**
     * Cursor shared by every read; each read or move changes what later calls see.
     */
    final TextSource source;

    Lexer(TextSource source) {
        this.source = source;
    }

    void optional(boolean b) {}

    boolean read(String substr) {
        return source.read(substr);
    }

    boolean read(char ch) {
        return source.read(ch);
    }

    char read() {
        return source.read();
    }

    char peek() {
        return peek(0);
    }

    /**
     * Char just before the cursor, by peeking at offset -1.
     */
    char prev() {
        return peek(-1);
    }

    char peek(int i) {
        return source.peek(i);
    }

    boolean peek(String substr) {
        return source.peek(substr);
    }

    boolean lookahead(char ch) {
        return peek() == ch;
    }

    String alreadyLexed() {
        return source.getReadText();
    }

    void mustRead(char ch) {
        if (read(ch)) {
            return;
        }
        throw new NameImportException("Expected: " + ch);
    }

    protected char next() {
        return peek(1);
    }

    protected boolean eol() {
        return eol(0); // from the curr pos
    }

    protected boolean eol(int i) {
        return peek(i) == '\0';
    }

    protected int readOptionalInt() {
        return readOptionalInt(true, true, false);
    }

    protected int readOptionalIntOCR() {
        return readOptionalInt(true, true, true);
    }

    /**
     * Reads and returns an integer unless the first char is the start of
     * other tokens, it reads and returns -1 in that case.
     */
    private int readOptionalInt(boolean onNormalLine, boolean onSuscriptLine,
            boolean canBeOCRError) {
        // Stays -1 until the first digit is read, so it doubles as the no-number result.
        int res = -1;
        while (true) {
            char ch = read();
            if (ch == '\0') {
                break;
            }
            int val;
            // The first digit fixes the kind: a plain digit stops superscripts from counting and a
            // superscript stops plain digits, so "1²" without OCR yields 1 and leaves ² unread.
            if (onNormalLine && Character.isDigit(ch)) {
                val = Character.getNumericValue(ch);
                onSuscriptLine = false;
            } else if (onSuscriptLine &&
                    ((val = Util.unicodeSuperscriptNumberValue(ch)) >= 0)) {
                onNormalLine = false;
            } else if (canBeOCRError && ((val = ocrDigit(ch)) >= 0)) {
            } else {
                // Steps back over the char that ended the number so the caller reads it next.
                source.move(-1);
                break;
            }
            if (res == -1) {
                res = 0;
            }
            // Decimal accumulation: "305" gives 3, then 30, then 305.
            res = 10 * res + val;
        }
        return res;
    }

    /**
     * @return the digit a letter commonly misread by OCR stands for, or -1
     */
    int ocrDigit(char ch) {
        switch (ch) {
            case 'l': return 1;
            case 'I': return 1;
            case 'i': return 1;
            case 'O': return 0;
            case 'o': return 0;
        }
        return -1;
    }

    protected int readOptionalSuperscriptInt() {
        return readOptionalInt(false, true, false);
    }

    protected int readInt() {
        final int res = readOptionalInt();
        if (res == -1) {
            throw new NameImportException("Number expected at " + source.remainder());
        }
        return res;
    }

    protected int readIntOCR() {
        final int res = readOptionalIntOCR();
        if (res == -1) {
            throw new NameImportException("Number expected at " + source.remainder());
        }
        return res;
    }

    /**
     * Accepts a plain number or one between asterisks, e.g. "*12*" gives 12; with no closing
     * asterisk it throws without restoring the chars already read.
     */
    protected int readCodedInt() {
        final int res = readOptionalInt();
        if (res != -1) {
            return res;
        }
        if (read('*')) {
            final int val = readInt();
            if (read('*')) {
                return val;
            }
        }
        throw new NameImportException("Number expected at " + source.remainder());
    }

    /**
     * Reads the string only if it is not followed by a lowercase letter.
     */
    boolean readBeforeSymbol(String str) {
        if (!read(str)) {
            return false;
        }
        char ch = peek();
        // Only ASCII lowercase blocks the match; moving back by the string length leaves nothing
        // consumed.
        if (('a' <= ch && ch <= 'z')) {
            source.move(-str.length());
            return false;
        }
        return true;
    }

    void skipSpaces() {
        while (peek(0) == ' ') {
            read();
        }
    }

    boolean read(String str, String... afters) {
        return source.read(str, afters);
    }

    protected boolean readToEnd(String str) {
        return source.readToEnd(str);
    }

    /**
     * The terminator is consumed but not returned; if '\0' comes first the result is null and the
     * chars read stay consumed.
     */
    public String readUntil(char terminator) {
        StringBuilder sb = new StringBuilder();
        char ch;
        while ((ch = read()) != terminator) {
            if (ch == 0) {
                return null;
            }
            sb.append(ch);
        }
        return sb.toString();
    }
}
