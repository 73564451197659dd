/*
 * Holds a hydro or dehydro prefix, or a locant followed by h or H such as "2H", together with its
 * locants, and applies it to a Str as a modifier. Construction records the kind in type and the
 * positions in locants. apply either turns listed single bonds into double bonds (dehydro) or adds
 * hydrogen to the listed atoms. When exactly two atoms are named, it first tries to saturate the
 * double bond between them. toString rebuilds the text as the locants followed by the name.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.naming.n2s.lex.LocantLexer;
import beldetia.naming.n2s.parse.Modifier;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.util.ArrayList;

public class Hydro extends Token implements Modifier<Str> {

    public static final int HYDRO = 0;
    public static final int DEHYDRO = 1;
    /**
     * Stays at its default 0, which equals HYDRO, in the constructors that take only locants.
     */
    private int type;

    private LocantList locants;

    public Hydro(LocantList locants) {
        this.locants = locants;
        this.name = "H";
    }

    public Hydro(int locant) {
        this(locant, 0);
    }

    public Hydro(int locant, int primes) {
        this.locants = LocantList.simpleList(
                new SimpleLocant(locant, primes));
        this.name = "H";
    }

    /**
     * hydroStr is checked first, ignoring case. The word forms leave locants null, so apply does
     * nothing until setLocants is called. Only when neither word matches is hStr read: "2H" drops
     * its last character and parses "2" as a single simple locant. If no branch matches, this
     * constructor sets no field.
     */
    public Hydro(String hydroStr, String hStr) {
        if (hydroStr.equalsIgnoreCase("hydro")) {
            name = hydroStr;
            type = HYDRO;
            locants = null;
        } else if (hydroStr.equalsIgnoreCase("dehydro")) {
            name = hydroStr;
            type = DEHYDRO;
            locants = null;
        } else if (hStr.endsWith("h") || hStr.endsWith("H")) {
            name = "H";
            type = HYDRO;
            locants = LocantList.simpleList(
                    LocantLexer.parseSimpleLocant(
                    hStr.substring(0, hStr.length() - 1)));
        }
    }

    public LocantList getLocants() {
        return locants;
    }

    public void setLocants(LocantList locants) {
        this.locants = locants;
    }

    @Override
    public int getType() {
        return type;
    }

    /**
     * true selects HYDRO and false selects DEHYDRO.
     */
    public void setType(boolean isAdded) {
        if (isAdded) {
            type = HYDRO;
        } else {
            type = DEHYDRO;
        }
    }

    /**
     * A locant list that prints as "0" counts as no locant, so only the name is returned.
     * Otherwise the locants come first, e.g. locant 2 with name "H" gives "2H".
     */
    public String toString() {
        if (locants == null) {
            return name;
        }
        String string = locants.toString();
        if (string.equals("0")) {
            return name;
        }
        return string + name;
    }

    @Override
    public String getValue() {
        return toString();
    }

    @Override
    public String getTypeInString() {
        switch (type) {
            case HYDRO:
                return "HYDRO";
            case DEHYDRO:
                return "DEHYDRO";
        }
        return "ERROR " + type;
    }

    /**
     * The constructor call only seeds name. locants and type are then overwritten, so the copy
     * refers to the same LocantList object as this token.
     */
    public Hydro cloneToken() {
        Hydro hydro = new Hydro(name, "H");
        hydro.locants = locants;
        hydro.type = type;
        return hydro;
    }

    public SimpleLocant getLocant() {
        throw new RuntimeException();
    }

    public void setLocant(SimpleLocant newLocant) {
        throw new RuntimeException();
    }

    @Override
    public boolean apply(Str str, int seqIndex) {
        // With no locants nothing can be changed, and false tells the caller that the modifier was
        // not applied.
        if (locants == null) {
            return false;
        }
        // Dehydro locants are read in pairs, so "1,2,3,4" pairs atoms 1-2 and 3-4. Each pair must
        // already share a single bond, which becomes double.
        if (getType() == DEHYDRO) {
            ArrayList<Locant> locantsList = getLocants().getLocantsList();
            if (locantsList.size() % 2 != 0) {
                throw new RuntimeException(
                        "Even locant list expected: " + this);
            }
            for (int i = 0; i < locantsList.size(); i += 2) {
                MolBond bond = str.getAtom(locantsList.get(i)).getBondTo(
                        str.getAtom(locantsList.get(i + 1)));
                if (bond.getType() != MolBond.SINGLE) {
                    throw new RuntimeException(
                            "Single bond expected: " + this);
                }
                bond.setType(MolBond.DOUBLE);
            }
        } else {
            hydrogenize(str.getAllAtoms(locants), str);
        }
        return true;
    }

    @Override
    public int priority() {
        return 30;
    }

    /**
     * Two atoms joined by a double bond mean saturating that bond: it becomes single and no
     * hydrogen is added. Every other case, including two atoms with no bond or a single bond,
     * passes each atom to str.hydrogenize with a count of one.
     */
    private void hydrogenize(MolAtom[] atoms, Str str) {
        if (atoms.length == 2) {
            MolBond bond = atoms[0].getBondTo(atoms[1]);
            if (bond != null && bond.getType() == MolBond.DOUBLE) {
                bond.setType(MolBond.SINGLE);
                return;
            }
        }
        for (MolAtom atom : atoms) {
            str.hydrogenize(atom, 1);
        }
    }
}
