package beldetia.naming.n2s.lex.data;

import beldetia.naming.n2s.UtilLegacy;

/**
 * A named part of a name: the base of every token and structure.
 */
public abstract class Part {

    protected String name;

    public Part() {
    }

    public Part(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The name is s, or s without its final "e": a part named "ethan" is "ethane" too.
     */
    public boolean is(String s) {
        return UtilLegacy.isName(name, s);
    }

    /**
     * Only parts with a special value answer true.
     */
    public boolean isVal(String val) {
        return false;
    }

    public boolean endsWith(String s) {
        return name != null && name.endsWith(s);
    }
}
