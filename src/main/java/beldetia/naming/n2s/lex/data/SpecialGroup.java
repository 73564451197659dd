/*
 * Token for a spiro or cyclo prefix. The type is picked from the name, ignoring case, while value
 * holds a separate code that isVal and getValue compare against.
 */
package beldetia.naming.n2s.lex.data;

public class SpecialGroup extends Token {

    public static final int NOT_SET = -1;

    public static final int SPIRO = 0;
    public static final int CYCLO = 1;

    private int type;
    private String value;

    public SpecialGroup(String name, String value) {
        super(name);

        this.value = value;

        // Any other name leaves the type NOT_SET, which valid() reports as false.
        if (name.equalsIgnoreCase("spiro")) {
            type = SPIRO;
        } else if (name.equalsIgnoreCase("cyclo")) {
            type = CYCLO;
        } else {
            this.type = NOT_SET;
        }
    }

    public int getType() {
        return type;
    }

    public boolean valid() {
        return type > -1;
    }

    @Override
    public boolean isVal(String val) {
        return val.equals(value);
    }

    public String getValue() {
        return value;
    }

    /**
     * Readable name of the type; codes other than the three constants print as ERROR followed by
     * the number.
     */
    public String getTypeInString() {
        switch (type) {
            case NOT_SET:
                return "NOT_SET";
            case SPIRO:
                return "SPIRO";
            case CYCLO:
                return "CYCLO";
            default:
                return "ERROR " + type;
        }
    }

}
