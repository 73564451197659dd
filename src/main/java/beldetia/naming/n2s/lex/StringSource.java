package beldetia.naming.n2s.lex;

import java.io.CharArrayReader;
import java.io.Reader;

/**
 * In-memory TextSource. Reads and peeks outside the text return '\0' instead of throwing.
 */
public class StringSource implements TextSource {

    private final String name;
    private final int len;
    private final char[] chars;
    protected int index = 0;

    StringSource(String name) {
        this.name = name;
        this.len = name.length();
        this.chars = name.toCharArray();
    }

    @Override
    public boolean hasMore() {
        return index < len;
    }

    @Override
    public char read() {
        if (index >= len) {
            // At the end, returns 0 without advancing.
            return (char) 0;
        }
        return chars[index++];
    }

    /**
     * @param offset to current pos
     */
    @Override
    public char peek(int offset) {
        final int k = index + offset;
        if (k < 0 || k >= len) {
            return (char) 0;
        }
        return chars[k];
    }

    @Override
    public void move(int i) {
        // Not clamped. peek and read tolerate any index, but the substring-based methods need 0 <=
        // index <= len.
        index += i;
    }

    /**
     * Returns whether the actual-position starts with given string.
     */
    @Override
    public boolean peek(String str) {
        // Copies the rest of the text on every call.
        return name.substring(index).startsWith(str);
    }

    /**
     * Moves over given string if actual position-text starts with it & returns
     * true.
     */
    @Override
    public boolean read(String str) {
        if (!peek(str)) {
            return false;
        }
        move(str.length());
        return true;
    }

    /**
     * Moves over the string only if it is followed by one of the given
     * strings.
     */
    @Override
    public boolean read(String str, String... followBy) {
        if (!name.substring(index).startsWith(str)) {
            return false;
        }
        // Advances only past str. The matching follower is left unread. With no followers given,
        // the result is always false.
        String from = name.substring(index + str.length());
        for (String fol : followBy) {
            if (from.startsWith(fol)) {
                index += str.length();
                return true;
            }
        }
        return false;
    }

    /**
     * Moves over the given string if it is exactly the rest of the text.
     */
    @Override
    public boolean readToEnd(String str) {
        if (!name.substring(index).equals(str)) {
            return false;
        }
        index += str.length();
        return true;
    }

    @Override
    public boolean read(char ch) {
        if (peek(0) != ch) {
            return false;
        }
        ++index;
        return true;
    }

    @Override
    public int remaining() {
        return name.length() - index;
    }

    /**
     * Returns the substring of original string which starts at the
     * current position.
     */
    @Override
    public String remainder() {
        return name.substring(index);
    }

    /**
     * Returns the given number of characters of the original string from the
     * current position.
     */
    @Override
    public String remainder(int howMany) {
        // Throws if fewer than howMany chars remain.
        return name.substring(index, index + howMany);
    }

    @Override
    public Reader getReader() {
        // Reads the rest of the shared array. Using the reader does not move index.
        return new CharArrayReader(chars, this.index, this.chars.length - this.index);
    }

    @Override
    public Reader getReader(int offset) {
        return new CharArrayReader(chars, this.index + offset, this.chars.length - this.index - offset);
    }

    @Override
    public String toString() {
        return "StringSource { remaining: " + remainder() + " }";
    }

    @Override
    public String getReadText() {
        return name.substring(0, index);
    }
}
