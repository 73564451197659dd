/*
 * Builds an acid anhydride by joining acid groups through one shared atom. generate takes the only
 * substituent acid, adopts its molecule, and finds atoms tagged with the "ester" keyword. Two such
 * atoms are merged within the molecule. With one, the molecule is fused with a copy of itself and
 * the copy's matching atom is merged into the original. More than two tagged atoms, or a
 * substituent count other than one, throws.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.naming.n2s.Util;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class Anhyride extends Str
{
    public Anhyride()
    {
        name = "anhydride";
    }
    public Molecule createParentMolecule()
    {
        return Util.newMolecule();
    }
    public void generate()
    {
        if (substituents.size() != 1)
        {
            throw new RuntimeException();
        }
        Str acid = substituents.get(0);
        substituents = null;
        Molecule mol = acid.getMol();
        setMol(mol);
        
        acid.getLocantMap();
        MolAtom a1 = null;
        MolAtom a2 = null;
        for (MolAtom candidate : mol.getAtomArray())
        {
            if (hasKeyword(candidate, "ester"))
            {
                if (a1 == null)
                {
                    a1 = candidate;
                }
                else if (a2 == null)
                {
                    a2 = candidate;
                }
                else
                {
                    throw new RuntimeException("Too many acids in anhydride");
                }
            }
        }
        // Two tagged atoms in one molecule are merged into a single bridging atom inside that
        // molecule.
        if (a2 != null)
        {
            mergeAtoms(a1, a2);
        }
        else
        {
            // The pivot keyword marks a1 so that, after a clone is fused in, the clone's copy of
            // a1 can be found; the first pivot atom other than a1 is merged into it and the method
            // returns.
            String pivot = "anhydride pivot";
            addLocant(a1, pivot);
            mol.fuse(mol.cloneMolecule());
            for (MolAtom candidate : mol.getAtomArray())
            {
                if (hasKeyword(candidate,pivot))
                {
                    if (candidate!=a1)
                    {
                        mergeAtoms(candidate,a1);
                        return;
                    }
                }
            }
        }
    }
    

}
