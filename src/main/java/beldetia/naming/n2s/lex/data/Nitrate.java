/*
 * Attaches a nitrate to its parent structure. When the parent has hydroxy atoms, a connectable
 * fragment is fused in and bonded to the first hydroxy; otherwise a complete separate nitrate ion
 * is fused without any bond. Both templates are parsed once in the static block and cloned on each
 * use.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.formats.MolFormatException;
import beldetia.naming.n2s.util.Formats;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.List;

class Nitrate extends StructureToken
{

    private final static Molecule connectableNitrate;

    private final static Molecule separatedNitrate;

    static {
        // A parse failure here makes class initialization fail with a RuntimeException.
        try {
            connectableNitrate = Formats.importCxSmiles("[N+](=O)[O-]");
            separatedNitrate =   Formats.importCxSmiles("[N+](=O)([O-])[O-]");
        }
        catch(MolFormatException mfe) {
            throw new RuntimeException(mfe);
        }
    }

    public Nitrate(String structure)
    {
        super("nitrate", structure);
    }

    public boolean isEsterParent(boolean suffixOnly)
    {
        return false;
    }

    public boolean isDetachedSubstituent()
    {
        return true;
    }

    protected void connectToParent(Str parent)
    {
        List<MolAtom> hydroxys = parent.getHydroxys();
        if (hydroxys.size() == 0) {
            addSeparated(parent);
            return;
        }

        // Cloned so that fusing never changes the shared template.
        Molecule nitrateClone = connectableNitrate.cloneMolecule();
        fuseCleared(parent.getParentMol(), nitrateClone);
        MolAtom oxo = nitrateClone.getAtom(0);
        // Only the first hydroxy is esterified, even when the parent has several.
        parent.addBond(hydroxys.get(0), oxo, MolBond.SINGLE, this);
    }

    private void addSeparated(Str parent)
    {
        Molecule nitrateClone = separatedNitrate.cloneMolecule();
        fuseCleared(parent.getParentMol(), nitrateClone);
    }

}
