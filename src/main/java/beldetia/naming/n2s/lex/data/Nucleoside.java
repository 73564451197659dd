/*
 * Adds hydroxy groups at 2', 3' and 5' before normal generation, leaving out 2' for thymidine.
 * Each hydroxy first checks the suffixes: an ACETATE suffix at that locant, or a RADICAL suffix
 * when this nucleoside is a substituent, suppresses it. A deoxy substituent at the same locant
 * cancels both. Other substituents at that locant are moved onto the hydroxy, and acetates first
 * drop their esterification-point atom.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.naming.n2s.parse.Suffix;
import beldetia.struc.MolAtom;

import java.util.ArrayList;
import java.util.List;

public class Nucleoside extends StructureToken
{

    /**
     * 
     * @param name may be nucleoside
     */
    Nucleoside(String name, String structure)
    {
        super(name, structure);
    }
    
    @Override
    public void generate()
    {
        // Hydroxys must be in place before super.generate so that the generated structure includes
        // them.
        addHydroxyGroups();
        super.generate();
    }

    protected void addHydroxyGroups()
    {
        if (!is("thymidine")) {
            StructureToken hydroxy = new StructureToken("hydroxy", "O |$1$|");
            // SimpleLocant(2, 1) is locant 2 with one prime, that is 2'.
            hydroxy.setLocantInParent(new SimpleLocant(2, 1));

            addHydroxyGroup(hydroxy);
        }

        StructureToken hydroxy = new StructureToken("hydroxy", "O |$1$|");
        hydroxy.setLocantInParent(new SimpleLocant(3, 1));

        addHydroxyGroup(hydroxy);

        hydroxy = new StructureToken("hydroxy", "O |$1$|");
        hydroxy.setLocantInParent(new SimpleLocant(5, 1));

        addHydroxyGroup(hydroxy);
    }

    /**
     * Adds the hydroxy group unless a suffix makes it ignored.
     */
    protected void addHydroxyGroup(StructureToken hydroxy)
    {
        if (ignoredBySuffix(hydroxy)) {
            return;
        }

        List<Str> deoxy = new ArrayList<Str>();
        Locant loc = hydroxy.locantInParent.getLocant(0);

        // Scans by index so the deoxy can be removed at its position. Finding it ends the method
        // at once, without adding the hydroxy.
        for (int index = 0; index < substituentCount(); index++) {
            Str subst = substituents.get(index);
            if (refersTo(subst.getLocantInParent(), loc)) {
                if (subst.is("deoxy")) {
                    // Only a bare deoxy is handled; a deoxy with its own substituents throws.
                    if (subst.substituents != null) {
                        throw new RuntimeException("TODO: use general deoxy");
                    }
                    removeSubstituent(index);
                    return;
                }
                deoxy.add(subst);
            }
        }
        // Each substituent at this locant is re-attached at position 1 of the hydroxy and taken
        // off the nucleoside.
        while (!deoxy.isEmpty()) {
            Str subst = deoxy.remove(0);
            if (subst.isAcetate()) {
                setOxyToAttach(subst);
            }
            hydroxy.addSubstituent(SimpleLocant.One, subst);
            removeSubstituent(subst);
        }
        
        // The hydroxy joins the substituent list only after the matching substituents have moved
        // onto it.
        addSubstituent(null, hydroxy, true);
    }

    /**
     * True only for a one-entry locant list. That entry must be a SimpleLocant with the same
     * parent (compared by identity) and value, or an AtomLocant whose index equals that value
     * under the same parent.
     */
    private boolean refersTo(LocantList substituentLocant, Locant hydroxyLocant)
    {
        boolean res = false;
        
        if (substituentLocant != null && substituentLocant.size() == 1) {
            Locant loc = substituentLocant.getLocant(0);
            if ((loc instanceof SimpleLocant) 
                    && (loc.getParent() == hydroxyLocant.getParent())
                    && loc.getValue() == hydroxyLocant.getValue()) {
               res = true;
            }
            if (loc instanceof AtomLocant) {
                AtomLocant aloc = (AtomLocant) loc;
                if ((aloc.getLocantIndex() == hydroxyLocant.getValue()) && (aloc.getParent() == hydroxyLocant.getParent())) {
                    res = true;
                }
            }
        }
        return res;
    }

    protected boolean ignoredBySuffix(StructureToken hydroxy)
    {
        Locant loc = hydroxy.locantInParent.getLocant(0);
        for (int i = 0; i < suffixCount(); i++) {
            Suffix suff = getSuffix(i);
            if (suff.hasLocant()) {
                Locant suffLoc = suff.getLocant().getLocant(0);
                // Only suffixes whose first locant is a SimpleLocant are compared.
                if (!(suffLoc instanceof SimpleLocant)) {
                    continue;
                }
                if ((suffLoc.getParent() == loc.getParent())
                        && suffLoc.getValue() == loc.getValue()) {
                    // An ACETATE suffix always wins here. A RADICAL suffix wins only when this
                    // nucleoside is itself a substituent.
                    if (suff.getType() == Suffix.ACETATE) {
                        return true;
                    }
                    if (suff.getType() == Suffix.RADICAL && isSubstituent()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void setOxyToAttach(Str acetateSubstituent)
    {
        // Nothing is removed when the acetate has no esterification point or is space-separated.
        // Otherwise that atom is deleted so the acetate can bond to the hydroxy instead.
        MolAtom esterificationPoint = acetateSubstituent.getEsterificationPoint();
        if (esterificationPoint == null || acetateSubstituent.spaceSeparated) {
            return;
            
        }
        acetateSubstituent.removeEsterificationPoint(esterificationPoint);
        acetateSubstituent.getParentMol().removeAtom(esterificationPoint);
    }

}
