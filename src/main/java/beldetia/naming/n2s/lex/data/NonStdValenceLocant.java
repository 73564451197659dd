/*
 * Locant carrying a non-standard (lambda) valence, which it prints in the $l^{...} form and
 * applies to the located atom through LambdaValence.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.struc.MolAtom;

/**
 * Locant with a non-standard valence, written as $l^{<i>valence</i>}.
 */
public class NonStdValenceLocant extends SimpleLocant
{

    private int valence;


    public NonStdValenceLocant(int value, int primes, int valence)
    {
        super(value, primes);
        this.valence = valence;
    }

    public int getValence()
    {
        return valence;
    }

    public void setValence(int valence)
    {
        this.valence = valence;
    }

    /**
     * Value 2 with one prime and valence 5 prints "2'$l^{5}"; value 0 without primes prints only
     * "$l^{4}" for valence 4.
     */
    public String toString()
    {
        String s = Integer.toString(value);
        for (int i = 0; i < primes; i++) {
            s += "'";
        }
        if (s.equals("0")) {
            s = "";
        }
        return s + "$l^{" + Integer.toString(valence) + "}";
    }


    public boolean equals(Object obj)
    {
        if (!(obj instanceof NonStdValenceLocant)) {
            return false;
        }
        NonStdValenceLocant l = (NonStdValenceLocant) obj;
        // Besides the inherited comparison, both locants must carry the same valence.
        return super.equals(l) && this.valence == l.valence;
    }

    @Override
    public boolean applyToParent(Str molWithHeteroAtoms)
    {
        // The atom is resolved from this locant, and the method always reports success.
        MolAtom atom = molWithHeteroAtoms.getAtom(this);
        applyTo(atom);
        return true;
    }


    public void applyTo(MolAtom atom)
    {
        LambdaValence.applyTo(valence, atom);
    }


}
