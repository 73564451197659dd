/*
 * The "nor" operation, which deletes the located atom from the parent. It needs a single locant,
 * and the atom must have exactly one bond; otherwise it throws. It never builds a molecule of its
 * own.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class Nor extends Str
{

    Nor() 
    {
        super("nor");
    }

    @Override
    protected void connectToParent(Str str)
    {

        // Without exactly one locant, getSingleLocant yields null and the operation is refused.
        Locant loc = locantInParent.getSingleLocant();
        if (loc == null ) {
            throw new RuntimeException("Unlocanted nor not supported yet");
        }
        MolAtom a = str.getAtom( loc );
        if (a.getBondCount() != 1) {
            throw new RuntimeException("Expecting a single bond on the nor atom");
        }
        str.getMol().removeAtom(a);
    }
    
    public Str clone() 
    {
        // Returns this same instance, so all users share one object.
        return this;
    }
    
    public Molecule createParentMolecule() 
    {
        throw new RuntimeException("nor should not be generated");
    }

}
