package beldetia.naming.n2s;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.formats.name.nameexport.Chem;
import beldetia.naming.n2s.parse.ElementStr;
import beldetia.naming.n2s.util.Formats;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Static helpers for building and inspecting molecules while converting names to structures.
 */
public class Util {
    /**
     * Property name to mark whether the method {@link Molecule#valenceCheck()} shall be
     * explicitly executed. The value "N" is set on newly created molecules.
     */
    public static final String VALENCE_CHECK_MARKER = "ValenceCheck";

    /**
     * A new, empty molecule marked with {@link #VALENCE_CHECK_MARKER} set to "N".
     */
    public static Molecule newMolecule() {
        Molecule mol = new Molecule();
        // Dimension 0 means the molecule starts without coordinates.
        mol.setDim(0);
        mol.setProperty(VALENCE_CHECK_MARKER, "N");
        return mol;
    }

    /**
     * Convenience method of {@link Molecule#mergeAtoms(MolAtom, MolAtom)} to help
     * marking {@code mergeAtoms()} in the code.
     */
    public static void mergeAtoms(Molecule mol, MolAtom a1, MolAtom a2) {
        mol.mergeAtoms(a1, a2);
    }

    /**
     * Upper-cases a specific part of the atom alias.
     */
    public static void disableKeyword(MolAtom atom, String string) {
        // Every occurrence of the string in the alias is replaced; a null alias throws
        // NullPointerException.
        atom.setAliasstr(atom.getAliasstr().replace(string, string.toUpperCase()));
    }

    public static boolean isDefaultHydro(MolAtom atom) {
        return atom.getExtraLabel() != null && atom.getExtraLabel().equals("defHydro");
    }

    /**
     * Marks the atom with the default hydrogen label (see {@link #isDefaultHydro(MolAtom)}).
     */
    public static void enableDefaultHydro(MolAtom atom) {
        atom.setExtraLabel("defHydro");
    }

    public static void disableDefaultHydro(MolAtom atom) {
        // Clears any extra label, not only the default hydrogen marker.
        atom.setExtraLabel(null);
    }

    /**
     * True for an O, S, Se or Te with a single bond to an atom that also has a double bond to an
     * O, S, Se or Te, as in the OH of a carboxylic acid.
     */
    public static boolean isOHOrAnalogInCOOH(MolAtom atom) {
        if (!isOHOrAnalog(atom)) {
            return false;
        }
        // isOHOrAnalog has just checked that there is exactly one bond.
        assert atom.getBondCount() == 1;
        MolAtom lig = atom.getLigand(0);
        return hasKetoneBond(lig);
    }

    private static boolean hasKetoneBond(MolAtom atom) {
        for (MolAtom lig : atom.getLigands()) {
            // The atom reached through the single bond is not double bonded, so a match must be
            // another chalcogen.
            if (isOxygenOrAnalog(lig) && atom.getBondTo(lig).getType() == MolBond.DOUBLE) {
                return true;
            }
        }
        return false;
    }

    public static boolean isOHOrAnalog(MolAtom atom) {
        if (!isOxygenOrAnalog(atom)) {
            return false;
        }
        if (atom.getBondCount() != 1) {
            return false;
        }
        // Charge and hydrogen count are not examined, so a singly bonded anionic oxygen also
        // qualifies.
        return atom.getBond(0).getType() == MolBond.SINGLE;
    }

    public static boolean isOxygenOrAnalog(MolAtom atom) {
        if (atom == null) {
            return false;
        }
        int atno = atom.getAtno();
        return (atno == 8 || atno == 16 || atno == 34 || atno == 52);
    }

    public static boolean isAtom(MolAtom atom, int atno) {
        if (atom == null) {
            return false;
        }
        return atom.getAtno() == atno;
    }

    /**
     * Reports only the first flagged atom; "unknown" when no atom is flagged.
     */
    public static String describeValenceError(Molecule mol) {
        for (MolAtom atom : mol.getAtomArray()) {
            if (atom.hasValenceError()) {
                return atom + ": valence=" + atom.getValence();
            }
        }
        return "unknown";
    }

    /**
     * Returns null, not an empty list, when no atom has an error.
     */
    public static List<MolAtom> findValenceErrors(Molecule mol) {
        List<MolAtom> errors = null;
        for (MolAtom atom : mol.getAtomArray()) {
            if (hasValenceError(atom)) {
                if (errors == null) {
                    errors = new LinkedList<MolAtom>();
                }
                errors.add(atom);
            }
        }
        return errors;
    }

    /**
     * @return true, iff there is a valence error on @p atom. Actually, the {@link
     *         MolAtom#hasValenceError()} returns true for a mess coordinated transition metal
     *         atoms. This method is more detailed than that one.
     */
    public static boolean hasValenceError(MolAtom atom) {
        int atno = atom.getAtno();
        int valence = Chem.getValence(atom);
        int charge = atom.getCharge();
        // Cases without break fall through, so chlorine also accepts valence 5.
        switch (atno) {
        case 8:
            if (valence == 4 && charge == 1) {
                return false;
            }
            break;
        case 17:
            if (valence == 7) {
                return false;
            }
        case 35:
        case 53:
            if (valence == 5 || valence == 7) {
                return false;
            }
        case 52:
            if (valence == 4 && charge == 4) {
                return false;
            }
            break;
        case 34:
            if ((valence == 4 || valence == 6) && charge == 0) {
                return false;
            }
        }
        // Complex metal atoms and query atoms (*) are never reported, whatever their valence.
        if (ElementStr.isComplexMetal(atom) || atno == 134) {
            return false;
        }
        return valence > Chem.maxValence(atno);
    }

    /**
     * Attempts to parse the input partly as smiles or as any other format. First, the input is
     * checked whether it has some specific format (xml, inchi), than smiles parser is being tried.
     * <p/>
     * Example input forms: <ul> <li><?xml version ...></li> <li>CC(=O)NOCOOH</li>
     * <li>C\C=C\C{louse}</li> <li>InChI=1/C6H5OH/c7-6-4-2-1-3-5-6/h1-5,7H</li> </ul>
     *
     * @param input the raw input
     * @return the molecule structure of the input
     * @throws MolFormatException if the molecule could not parsed
     */
    public static Molecule parseSmilesOrAny(String input) throws MolFormatException {
        // The order matters: InChI prefix, then XML, then CAS number, and SMILES only as the last
        // resort. An empty input throws at charAt(0).
        if (input.startsWith("InChI=")) {
            return MolImporter.importMol(input, "inchi");
        }
        if (input.charAt(0) == '<') {
            if (!input.startsWith("<?xml")) {
                // A bare structure fragment is wrapped into a complete CML document so the
                // importer can recognise it.
                input = "<?xml version='1.0'?><cml><MDocument><MChemicalStruct>" + input
                        + " </MChemicalStruct></MDocument></cml>";
            }
            return MolImporter.importMol(input);
        }
        if (CASNumberConverter.isCASNumber(input)) {
            return CASNumberConverter.convertCasNumber(input);
        }
        return Formats.importCxSmiles(input);
    }

    /**
     * @return the atom is a ring atom.
     */
    public static boolean isRingAtom(MolAtom atom) {
        try {
            for (int i = atom.getBondCount(); --i >= 0; ) {
                if (atom.getParent().isRingBond(atom.getParent().indexOf(atom.getBond(i)))) {
                    return true;
                }
            }
        } catch (RuntimeException e) {
            // Any runtime failure, for example an atom without a parent, counts as not being in a
            // ring.
            return false;
        }
        return false;
    }

    public static void addBond(MoleculeGraph mol, MolBond bond) {
        // Both checks throw before the bond is added, so the molecule is left unchanged.
        if (bond.getAtom1().getBondTo(bond.getAtom2()) != null) {
            throw new RuntimeException("Duplicate bond");
        }
        if (bond.getAtom1() == bond.getAtom2()) {
            throw new RuntimeException("Invalid bond between the same atom");
        }
        mol.add(bond);
    }

    /**
     * @return the atom that is shared by the two bond (null if they are disjunct)
     */
    public static MolAtom commonAtom(MolBond b1, MolBond b2) {
        MolAtom a11, a12, a21, a22;
        a11 = b1.getAtom1();
        a12 = b1.getAtom2();
        a21 = b2.getAtom1();
        a22 = b2.getAtom2();
        // If both bonds join the same two atoms, the first atom of b1 is returned.
        if (a11 == a21 || a11 == a22) {
            return a11;
        }
        if (a12 == a21 || a12 == a22) {
            return a12;
        }
        return null;
    }

    public static void valenceCheck(Molecule mol) {
        boolean enabled = mol.isValenceCheckEnabled();
        mol.setValenceCheckEnabled(true);
        mol.valenceCheck();
        // Restores the caller's setting, so the forced check leaves the molecule's configuration
        // as it was.
        mol.setValenceCheckEnabled(enabled);
    }

    public static int getImplicitHcount(MolAtom atom) {
        // With checking disabled the stored count may be stale, so it is recomputed first; an atom
        // without a parent uses its stored value.
        if (atom.getParent() != null && !atom.getParent().isValenceCheckEnabled()) {
            atom.valenceCheck();
        }
        return atom.getImplicitHcount();
    }

    /**
     * @return the graph invariants, and performs valence check if necessary.
     */
    public static int[] getGraphInvariants(Molecule mol) {
        int[] grinv = new int[mol.getAtomCount()];
        // The valence check runs before getGrinv only when the molecule does not check on its own.
        if (!mol.isValenceCheckEnabled()) {
            valenceCheck(mol);
        }
        mol.getGrinv(grinv);
        return grinv;
    }

    public static String getProperty(Molecule mol, String key) {
        // Any property value is returned through toString; an absent key gives null.
        Object value = mol.properties().getObject(key);
        if (value == null) {
            return null;
        }
        return value.toString();
    }

    /**
     * Creates a new atom.
     * @param atno the atomic number
     * @throws RuntimeException if {@code atno} is invalid.
     * @return the created atom
     */
    public static MolAtom newMolAtom(int atno) {
        if (!MolAtom.checkAtno(atno)) {
            throw new RuntimeException("Invalid atno: " + atno);
        }
        return new MolAtom(atno);
    }

    public static void setEZ(MolBond bond, int flag) {
        // 1008 equals 0x3f0, the same mask hasEZ tests. The requested flag is stored first, then
        // replaced by the parity the parent computes if the two differ, so the bond always ends
        // with getStereo2's value.
        bond.setFlags(flag, 1008);
        int parity = bond.getParent().getStereo2(bond);
        if (parity != flag) {
            bond.setFlags(parity, 1008);
        }
    }

    public static boolean hasEZ(MolBond bond) {
        return (bond.getFlags() & 0x3f0) != 0;
    }

    /**
     * Returns a new list holding neighbours joined by non-ring bonds; the atom must have a parent
     * molecule.
     */
    public static Iterable<MolAtom> nonCyclicNeighbours(MolAtom atom) {
        MoleculeGraph mol = atom.getParent();
        List<MolAtom> nonCyclicNeighbours = new ArrayList<MolAtom>();
        for (MolBond bond : atom.getBondArray()) {
            if (!mol.isRingBond(mol.indexOf(bond))) {
                nonCyclicNeighbours.add(bond.getOtherAtom(atom));
            }
        }
        return nonCyclicNeighbours;
    }
}
