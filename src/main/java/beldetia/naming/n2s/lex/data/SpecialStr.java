/*
 * Structure token for a special group rather than a skeleton that can be built. It can never be a
 * parent, building a parent molecule from it throws, and it has no core atoms. Its value string,
 * empty by default, drives isVal, the ester case that yields no bracketed structure, and
 * isMonoAtomic for "HWmono".
 */
package beldetia.naming.n2s.lex.data;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class SpecialStr extends Str {
    private String value;

    public SpecialStr(String name) {
        this(name, "");
    }

    public SpecialStr(String name, String value) {
        super(name);
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean isVal(String val) {
        return val.equals(value);
    }

    @Override
    public Str getStructureMaybeInBrackets() {
        if (isVal("ester")) {
            return null;
        }
        return super.getStructureMaybeInBrackets();
    }

    @Override
    public Molecule createParentMolecule() {
        throw new RuntimeException("Special structure: " + name);
    }

    @Override
    public MolAtom getAtomInCore(Locant l) {
        return null;
    }

    @Override
    public boolean cannotBeParent() {
        return true;
    }

    public boolean isMonoAtomic() {
        return value.equals("HWmono");
    }


}
