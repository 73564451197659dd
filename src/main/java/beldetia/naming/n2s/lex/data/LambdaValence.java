/*
 * A locant written as the Greek letter lambda followed by a valence number. It always resolves to
 * atom 0 of the parent molecule and stores a valence property there, adjusted for that atom's
 * charge.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.struc.MolAtom;

public class LambdaValence extends Locant {

    private final int valence;

    public LambdaValence(int valence) {
        this.valence = valence;
    }

    @Override
    public MolAtom getAtom(Str struc) {
        return struc.getParentMol().getAtom(0);
    }

    @Override
    public boolean applyToParent(Str mol) {
        applyTo(mol.getAtom(this));
        return true;
    }

    @Override
    public void applyTo(MolAtom atom) {
        applyTo(valence, atom);
    }

    /**
     * The stored value is valence minus charge, e.g. λ5 on an atom with charge +1 stores 4.
     */
    static void applyTo(int valence, MolAtom atom) {
        int charge = atom.getCharge();
        atom.setValenceProp(valence - charge);
    }

    @Override
    public String toString() {
        return "\u03bb" + valence;
    }
}
