/*
 * Token for a name ending. The two-argument constructor strips every trailing dot and derives the
 * type and the structural flag from the data. The three-argument constructor strips only one dot
 * and takes the given type. equalsName compares names while allowing a missing final "e".
 */
package beldetia.marvin.io.formats.name.nameimport.lex.data;

public class EndingToken extends Token {

    public static final int NOT_SET = 0;
    public static final int SALT_ENDING = 1;
    public static final int ACID_ENDING = 2;
    public static final int ION_ENDING = 3;
    public static final int AMINE_ENDING = 4;
    public static final int RADICAL_ENDING = 5;
    public static final int BOND_ENDING = 6;
    /**
     * Upper bound used by setType; out-of-range values become NOT_SET.
     */
    private static final int MAXTYPE = 6;
    private String data;
    private int type = NOT_SET;
    /**
     * True by default; cleared by the empty constructor and by classify for pure bond or radical
     * marks and for ion patterns.
     */
    private boolean structural = true;

    public EndingToken() {
        this.name = "";
        this.data = "";
        type = NOT_SET;
        structural = false;
    }

    public EndingToken(String name, String data) {
        this.name = name;
        // Removes every trailing dot, so "x.." is stored as "x".
        while (data.endsWith(".")) {
            data = data.substring(0, data.length() - 1);
        }
        this.data = data;
        classify(data);
    }

    public EndingToken(String name, String data, int type) {
        this.name = name;
        if (data.endsWith(".")) {
            data = data.substring(0, data.length() - 1);
        }
        this.data = data;
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    @Override
    public int getType() {
        return type;
    }

    public void setType(int t) {
        if (t < 0 || t > MAXTYPE) {
            t = NOT_SET;
        }
        type = t;
    }

    @Override
    public String getValue() {
        return data;
    }

    @Override
    public void setValue(String value) {
        data = value;
    }

    @Override
    public String getTypeInString() {
        String text;
        switch (type) {
            case NOT_SET:
                text = "NOT_SET";
                break;
            case SALT_ENDING:
                text = "SALT_ENDING";
                break;
            case ACID_ENDING:
                text = "ACID_ENDING";
                break;
            case ION_ENDING:
                text = "ION_ENDING";
                break;
            case AMINE_ENDING:
                text = "AMINE_ENDING";
                break;
            case RADICAL_ENDING:
                text = "RADICAL_ENDING";
                break;
            case BOND_ENDING:
                text = "BOND_ENDING";
                break;
            default:
                text = "ERROR " + type;
        }
        return text;
    }

    /**
     * Empty data keeps NOT_SET and stays structural. Otherwise leading '=', '#' and '|' are
     * stripped, and any '|' marks a radical. Nothing left means not structural, and BOND_ENDING
     * unless it is a radical. Later checks override earlier ones, and a name ending in "acid" wins
     * over all. For example, "=|" ends as RADICAL_ENDING and not structural.
     */
    private void classify(String data) {
        // determine the type substring if any
        if (data.length() < 1) {
            return;
        }
        type = data.startsWith("|") ? RADICAL_ENDING : NOT_SET;
        while (data.startsWith("=") || data.startsWith("#") || data.startsWith("|")) {
            if (data.startsWith("|")) {
                type = RADICAL_ENDING;
            }
            data = data.substring(1);
        }
        if (data.length() == 0) {
            structural = false;
            if (type != RADICAL_ENDING) {
                type = BOND_ENDING;
            }
        }
        // Each class "[+|-]" matches '+', '|' or '-', so "-h+" is an ion ending.
        if (data.matches("[+|-]h[+|-]")) {
            structural = false;
            type = ION_ENDING;
        }
        if (data.equals("[SALT]")) {
            type = SALT_ENDING;
        }
        if (name.endsWith("acid")) {
            type = ACID_ENDING;
        }
    }

    public boolean isStructural() {
        return structural;
    }

    /**
     * Case-insensitive name comparison that ignores a missing trailing 'e'
     * on either name.
     */
    public boolean equalsName(String other) {
        // The name that ends in "e" is passed first, so "propane" against "propan" compares
        // "propane" with "propan"+"e" and returns true.
        if (name.endsWith("e")) {
            return equalsIgnoringE(name, other);
        } else if (other.endsWith("e")) {
            return equalsIgnoringE(other, name);
        }
        return name.equalsIgnoreCase(other);
    }

    private boolean equalsIgnoringE(String s1, String s2) {
        if (s2.endsWith("e")) {
            return s1.equalsIgnoreCase(s2);
        } else {
            return s1.equalsIgnoreCase(s2.concat("e"));
        }
    }
}
