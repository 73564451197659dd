package beldetia.naming.n2s.lex;

import java.io.Reader;

/**
 * The text being lexed, with a current position.
 */
public interface TextSource {

    boolean hasMore();

    char read();

    /** @param offset to the current position */
    char peek(int offset);

    void move(int i);

    boolean peek(String str);

    boolean read(String str);

    /** Moves over str only if one of followBy comes after it. */
    boolean read(String str, String... followBy);

    /** Moves over str only if it is exactly the rest of the text. */
    boolean readToEnd(String str);

    boolean read(char ch);

    int remaining();

    String remainder();

    String remainder(int howMany);

    /** Reads the rest of the text without moving the position. */
    Reader getReader();

    Reader getReader(int offset);

    String getReadText();
}
