/*
 * Oxime token that converts carbonyl groups of the parent into oximes. getConnectionPointInParent
 * picks the carbonyl carbons. connectToParent removes the template atom mapped as "oximeC", fuses
 * the rest into the parent, and merges the parent's oxo atom with the template atom mapped as
 * "oximeN". is matches only by reference to "oxime", and hasLocant accepts only the O atom locant.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

public class OximeStr extends StructureToken
{

    OximeStr(String name, String smiles)
    {
        super(name, smiles);
    }

    @Override
    public boolean is(String name)
    {
        // Reference comparison, ignoring this token's own name; only an interned "oxime" string
        // matches.
        return name == "oxime";
    }

    /**
     * Merges the oxo atom next to each connection point with the oxime nitrogen.
     */
    @Override
    protected void connectToParent(Str parent)
    {
        MolAtom[] connectionPoints = parent.getConnectionPoints(this);
        for (MolAtom firstCarbon : connectionPoints) {
            MolAtom oxo = getNeighbourOxo(firstCarbon);
            Molecule oxyCarbon = getCompleteStructure();
                    
            MolAtom nitrogen = getLocantMap().get("oximeN");
            MolAtom carbon = getLocantMap().get("oximeC");
    
            // The template carbon is dropped so the parent's carbonyl carbon takes its place.
            oxyCarbon.removeAtom(carbon);
            
            fuseCleared(parent.getParentMol(), oxyCarbon);
            
            // Merging unites the parent oxygen with the oxime nitrogen, so the C=O becomes the C=N
            // link.
            parent.mergeAtoms(oxo, nitrogen);
        }
    }
    
    protected MolAtom[] getConnectionPointInParent(Str str)
    {
        List<MolAtom> carbonylCarbons = getAllCO(str.getParentMol());
        
        if (carbonylCarbons == null) {
            return null;
        }
        // When the number of carbonyls equals the multiplicity, all are used; for example, a dione
        // with "dioxime" converts both.
        if (carbonylCarbons.size() == multiplicity) {
            return carbonylCarbons.toArray(new MolAtom[carbonylCarbons.size()]);
        }
        // With multiplicity 1 and all carbonyls equivalent, "monoxime" or "monooxime" converts the
        // first only, while any other name converts both when there are exactly two. In every
        // other case there is no connection point.
        if (multiplicity == 1 && allEquivalent(str.getParentMol(), carbonylCarbons)) {
            if (name.equals("monoxime") || name.equals("monooxime")) {
                return new MolAtom[] { carbonylCarbons.get(0)};
            }
            if (carbonylCarbons.size() == 2 ) { 
                return carbonylCarbons.toArray(new MolAtom[2]);
            }            
        }
        return null;
    }
    
    
    /**
     * Collects carbons that have a double bond to oxygen, or returns null when there are none. A
     * carbon with two such bonds is added twice.
     */
    private List<MolAtom> getAllCO(Molecule mol)
    {
        List<MolAtom> allOCAtoms = new ArrayList<MolAtom>();
        MolAtom[] atoms = mol.getAtomArray();
        for (MolAtom a : atoms) {
            if (a.getAtno() != 6) {
                continue;
            }
            int i = a.getBondCount();
            while(--i >= 0) {
                MolBond b = a.getBond(i);
                if (b.getType() != MolBond.DOUBLE || b.getOtherAtom(a).getAtno() != 8) {
                    continue;
                }
                allOCAtoms.add(a);
            }            
        }
        if (allOCAtoms.isEmpty()) {
            return null;
        }
        return allOCAtoms;
    }

    @Override
    public boolean hasLocant(Locant loc, boolean fromStdNaming)
    {
        if (loc.equals(AtomLocant.O)) {
            return true;
        }
        return false;
    }
    


}
