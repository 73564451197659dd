package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Attaches one space-separated oxo-bearing ligand by a double bond to atom 0 of this molecule
 * before the normal ligand pass runs.
 */
public class Hydrazone extends SimpleStructure {

    public Hydrazone(String linkerType, String value, LocantList locantList) {
        super(linkerType, value, locantList);
    }

    @Override
    protected void addLigands() {
        int carbonIndex = -1;
        Structure substituent = null;
        for (int i = 0; i < substituentCount(); i++) {
            substituent = getSubstituent(i);
            if (substituent.isSpaceSeparated()) {
                Molecule ligandMol = substituent.getMolecule();
                // Only a substituent without a locant qualifies, and only if its molecule has a
                // carbon carrying a single double-bonded oxygen; carbonIndex stays -1 otherwise.
                if (!substituent.hasLocant() && (carbonIndex = findDoubleBondedCarbon(ligandMol)) >= 0) {
                    molecule.fuse(ligandMol);
                    molecule.add(new MolBond(molecule.getAtom(0), ligandMol.getAtom(carbonIndex), MolBond.DOUBLE));
                    // Removed so that super.addLigands does not attach it a second time.
                    removeSubstituent(i);
                    break;
                }
            }
        }

        super.addLigands();

        // Put back after the base pass so the substituent list keeps its original members.
        if (carbonIndex > -1) {
            addSubstituent(substituent);
        }
    }

    /**
     * Returns the index in mol of a carbon whose oxygen has exactly one bond and that bond is
     * double, or -1. The oxygen is tagged with alias "toremove".
     */
    private int findDoubleBondedCarbon(Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom oxygen = mol.getAtom(i);
            MolAtom carbon = oxygen.getBondCount() == 1 ? oxygen.getBond(0).getOtherAtom(oxygen) : null;
            if (oxygen.getAtno() == 8 && oxygen.getBondCount() == 1
                    && oxygen.getBond(0).getType() == MolBond.DOUBLE && carbon.getAtno() == 6) {
                oxygen.setAliasstr("toremove");
                return mol.indexOf(carbon);
            }
        }
        return -1;
    }

}
