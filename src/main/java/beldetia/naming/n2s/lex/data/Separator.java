/*
 * Token for one separator character whose type is fixed in the constructor: space and dash get
 * their own codes, and any other character, such as a comma, stays NOT_SET.
 */
package beldetia.naming.n2s.lex.data;

public class Separator extends Token {
    public static final int NOT_SET = -1;
    public static final int DASH = 2;
    public static final int SPACE = 3;

    /**
     * One shared comma instance, while space() and dash() return a new separator on each call.
     */
    public static final Separator comma = new Separator(',');

    public static final Separator space() {
        return new Separator(' ');
    }

    public static final Separator dash() {
        return new Separator('-');
    }

    /**
     * @param name separator character; ' ' and '-' set the type, anything else leaves it unset
     */
    public Separator(char name) {
        this.name = name + "";

        if (name == ' ') {
            type = SPACE;
        } else if (name == '-') {
            type = DASH;
        } else {
            type = NOT_SET;
        }
    }

    public String getData() {
        return name;
    }

    /**
     * Changes only the text; the type chosen by the constructor stays as it was.
     */
    public void setData(String data) {
        name = data;
    }

    public String toString() {
        return name;
    }

    public String getValue() {
        return toString();
    }

    public int getType() {
        return type;
    }

    private int type = NOT_SET;
}
