/*
 * Token for the hydro and dehydro prefixes and for indicated hydrogen written as a locant followed
 * by H. toString prints the locant before the name unless the locant prints as "0".
 */
package beldetia.marvin.io.formats.name.nameimport.lex.data;

import beldetia.marvin.io.formats.name.nameimport.lex.LocantLexer;

public class Hydro extends Token {

    public static final int HYDRO = 0;
    public static final int DEHYDRO = 1;
    private int type;
    private SimpleLocant locant;

    public Hydro(SimpleLocant locant) {
        this.locant = locant;
        this.name = "H";
    }

    public Hydro(int val) {
        this(val, 0);
    }

    public Hydro(int val, int parent) {
        locant = new SimpleLocant(val, parent);
        this.name = "H";
    }

    /**
     * For other names, data ending in h or H sets the name "H", and its locant is parsed from the
     * text before that letter. For the data "H" that text is empty.
     */
    public Hydro(String name, String data) {
        if (name.equalsIgnoreCase("hydro")) {
            this.name = name;
            type = HYDRO;
            locant = null;
        } else if (name.equalsIgnoreCase("dehydro")) {
            this.name = name;
            type = DEHYDRO;
            locant = null;
        } else if (data.endsWith("h") || data.endsWith("H")) {
            this.name = "H";
            type = HYDRO;
            locant = LocantLexer.parseSimpleLocant(data.substring(0, data.length() - 1));
        }
    }

    public SimpleLocant getLocant() {
        return locant;
    }

    public void setLocant(SimpleLocant locant) {
        this.locant = locant;
    }

    @Override
    public int getType() {
        return type;
    }

    /**
     * true selects HYDRO and false selects DEHYDRO.
     */
    public void setType(boolean t) {
        if (t) {
            type = HYDRO;
        } else {
            type = DEHYDRO;
        }
    }

    @Override
    public String toString() {
        if (locant == null) {
            return name;
        }
        // A locant that prints "0" is hidden, so Hydro(0) prints "H".
        return locant.toString().equals("0") ? name : locant.toString() + name;
    }

    @Override
    public String getValue() {
        return toString();
    }

    @Override
    public String getTypeInString() {
        String text;
        switch (type) {
            case HYDRO:
                text = "HYDRO";
                break;
            case DEHYDRO:
                text = "DEHYDRO";
                break;
            default:
                text = "ERROR " + type;
        }
        return text;
    }

    /**
     * The constructor call sets the name. The locant reference is then shared rather than copied,
     * so changes to it show in both tokens.
     */
    public Hydro cloneToken() {
        Hydro h = new Hydro(name, "H");
        h.locant = locant;
        h.type = type;
        return h;
    }
}
