/*
 * Fixed set of named non-numeric locants. The constructor is private, so the constants are the
 * only instances, and equality is identity. Atom lookup first uses the inherited lookup; loc1 and
 * loc2 then fall back to their "loc1A" and "loc2A" keys in the structure's locant map, and n
 * delegates to the N atom locant.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.struc.MolAtom;

/**
 * Not the same as SpecialStr (imest hely vs vegpont)
 */
public class SpecialLocant extends Locant {
    public static final SpecialLocant loc1 = new SpecialLocant("loc1");
    public static final SpecialLocant loc2 = new SpecialLocant("loc2");
    public static final SpecialLocant end1 = new SpecialLocant("end1");
    public static final SpecialLocant end2 = new SpecialLocant("end2");
    public static final SpecialLocant sym = new SpecialLocant("sym");
    public static final SpecialLocant asym = new SpecialLocant("asym");
    /**
     * Printed as "v", not as its field name.
     */
    public static final SpecialLocant vicinal = new SpecialLocant("v");

    public static final SpecialLocant n = new SpecialLocant("n") {
        @Override
        public MolAtom getAtom(Str s) {
            // resolved through the N atom locant
            return AtomLocant.N.getAtom(s);
        }
    };

    private String name;

    private SpecialLocant(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }

    public MolAtom getAtom(Str s) {
        MolAtom a = super.getAtom(s);
        if (a != null) {
            return a;
        }
        if (this == loc1) {
            return s.getLocantMap().get("loc1A");
        }
        if (this == loc2) {
            return s.getLocantMap().get("loc2A");
        }
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj;
    }
}
