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
        int nitrogen2 = -1;
        Structure substituent = null;
        for (int i = 0; i < substituentCount(); i++) {
            substituent = getSubstituent(i);
            if (substituent.isSpaceSeparated()) {
                Molecule ligandMol = substituent.getMolecule();
                // Only a substituent without a locant qualifies, and only if its molecule has a
                // carbon carrying a single double-bonded oxygen; nitrogen2 stays -1 otherwise.
                if (!substituent.hasLocant() && (nitrogen2 = findDoubleBondedCarbon(ligandMol)) >= 0) {
                    molecule.fuse(ligandMol);
                    molecule.add(new MolBond(molecule.getAtom(0), ligandMol.getAtom(nitrogen2), MolBond.DOUBLE));
                    // Removed so that super.addLigands does not attach it a second time.
                    removeSubstituent(i);
                    break;
                }
            }
        }

        super.addLigands();

        // Put back after the base pass so the substituent list keeps its original members.
        if (nitrogen2 > -1) {
            addSubstituent(substituent);
        }
    }

    /**
     * Returns the index in mol of a carbon whose oxygen has exactly one bond and that bond is
     * double, or -1. The oxygen is tagged with alias "toremove".
     */
    private int findDoubleBondedCarbon(Molecule mol) {
        for (int nitrogen2 = 0; nitrogen2 < mol.getAtomCount(); nitrogen2++) {
            MolAtom nitrogen2Atom = mol.getAtom(nitrogen2);
            MolAtom carbon = nitrogen2Atom.getBondCount() == 1 ? nitrogen2Atom.getBond(0).getOtherAtom(nitrogen2Atom) : null;
            if (nitrogen2Atom.getAtno() == 8 && nitrogen2Atom.getBondCount() == 1
                    && nitrogen2Atom.getBond(0).getType() == MolBond.DOUBLE && carbon.getAtno() == 6) {
                nitrogen2Atom.setAliasstr("toremove");
                return mol.indexOf(carbon);
            }
        }
        return -1;
    }

}
