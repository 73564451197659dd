/*
 * Splits a character stream into words separated by whitespace or end of stream, and remembers
 * where the latest word began. Callers read a word with readWord, then its position with
 * getWordStart.
 */
package beldetia.marvin.io.formats.name.nameimport.document;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Reads words from an Input stream.
 * Provides the offset of the recent read word
 */
public class WordReader {

    private BufferedReader reader;

    /**
     * Counts every read call made so far, including reads that hit end of stream.
     */
    private int charCount = 0;

    /**
     * readWord sets this to charCount at a word's first character, so it is 1-based: a word
     * starting at the stream's first character gives 1.
     */
    private int wordStart = - 1;

    public WordReader(Reader reader) {
        this.reader = new BufferedReader(reader);
    }

    public int getWordStart() {
        return wordStart;
    }

    int readChar() throws IOException {
        charCount++;
        return reader.read();
    }

    /**
     * Leading separators are skipped, and the separator ending a word is consumed. Null comes only
     * when end of stream is reached with no characters collected.
     */
    public String readWord() throws IOException {
        StringBuffer b = null;
        while (true) {
            int r = readChar();
            if (isSeparator(r)) {
                if (b != null) {
                    return b.toString();
                }
                else if (r == - 1) {
                    return null;
                }
            }
            else {
                if (b == null) {
                    b = new StringBuffer();
                    wordStart = charCount;
                }
                b.append((char) r);
            }
        }
    }

    /** End of stream and whitespace characters separate words. */
    boolean isSeparator(int c) {
        return (
                   (c == - 1) || (c == ' ') || (c == '\r') || (c == '\n') || (c == '\t') || (c == '\f'));
    }

}
