/*
 * Turns the count of hydrogens a name adds or removes into bond-order and implicit-hydrogen
 * changes on a parsed molecule. To add, the Molecule overload picks atoms by kind, appends them to
 * the caller's list, and the list overload then lowers aromatic bonds to single, lowers one double
 * or triple bond, or drops an implicit hydrogen. To remove, the other Molecule overload gathers
 * atoms that carry implicit hydrogens, checks their number against the requested count, then pairs
 * bonded atoms and raises the bond between each pair. All changes are made in place on the atoms
 * and bonds passed in.
 */
package beldetia.marvin.io.formats.name.nameimport;

import beldetia.marvin.io.formats.name.nameimport.parse.data.BenzoFusedSystem;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;
import beldetia.marvin.io.formats.name.nameimport.parse.data.VonBaeyerSystem;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;

public class Hydrogenizator {

    /**
     * A single-atom list gets its own path: aromatic bonds become single, otherwise one implicit
     * hydrogen is taken away, and only at zero hydrogens is a multiple bond lowered. With several
     * atoms, aromatic bonds are only collected during the loop and set to single afterwards.
     * Setting them earlier would hide them from later atoms in the same ring, which would then
     * wrongly take the multiple-bond path.
     */
    public static void addHydrogens(ArrayList<MolAtom> atoms, Structure s) {
        if (hasSpecialCases(atoms, s)) {
            return;
        }

        if (atoms.size() == 1) {
            MolAtom atom = atoms.get(0);
            ArrayList aromaticBonds = getAromaticBonds(atom);
            if (!aromaticBonds.isEmpty()) {
                setAromBondsToSingle(aromaticBonds);
            } else {
                // For example, an implicit count of 2 becomes 1, and a count of 0 falls through to
                // lowering a bond instead.
                int h = atom.getImplicitHcount();

                if (h > 0) {
                    atom.setImplicitHcount(h - 1);
                } else {
                    decreaseDoubleOrTripleBonds(atom, s);
                }
            }
            return;
        }

        ArrayList allAromaticBonds = new ArrayList();

        for (int i = 0; i < atoms.size(); i++) {
            MolAtom atom = atoms.get(i);
            ArrayList aromaticBonds = getAromaticBonds(atom);
            if (aromaticBonds.isEmpty()) {
                decreaseDoubleOrTripleBonds(atom, s);
            } else {
                allAromaticBonds.addAll(aromaticBonds);
            }
        }

        setAromBondsToSingle(allAromaticBonds);
    }

    /**
     * A bond shared by two listed atoms can appear twice in the list, which is harmless because it
     * is simply set to single again.
     */
    private static void setAromBondsToSingle(ArrayList<MolBond> abs) {
        for (int i = 0; i < abs.size(); i++) {
            MolBond molBond = abs.get(i);
            molBond.setType(1);
        }
    }

    /**
     * Works on a copy, so the caller's list keeps its contents. Each step takes the first
     * remaining atom, raises its bond to the first later atom bonded to it, and removes both. An
     * atom with no bonded partner left is dropped unchanged, so for [A, B, C] with only A–B
     * bonded, that bond is raised and C is untouched.
     */
    public static void remHydrogens(ArrayList<MolAtom> atoms) {
        ArrayList tmpAtoms = new ArrayList();
        tmpAtoms.addAll(atoms);

        while (!tmpAtoms.isEmpty()) {
            MolAtom atom = (MolAtom) tmpAtoms.get(0);
            tmpAtoms.remove(0);
            int i = findNeighbouringAtom(atom, tmpAtoms);
            if (i > -1) {
                MolBond bond = atom.getBondTo((MolAtom) tmpAtoms.get(i));
                increaseBondType(bond);
                tmpAtoms.remove(i);
            }
        }
    }


    /**
     * Besides answering, it makes the change itself: a lone N, P, As, Bi or Sb atom on an aromatic
     * bond gains one implicit hydrogen, and returning true makes addHydrogens stop. Benzo-fused
     * and von Baeyer structures never take this path.
     */
    private static boolean hasSpecialCases(ArrayList<MolAtom> atoms, Structure s) {
        if (s instanceof BenzoFusedSystem || s instanceof VonBaeyerSystem) {
            return false;
        }


        if (atoms.size() == 1) {
            MolAtom atom = atoms.get(0);
            // String.matches needs the whole symbol to match, so "Na" or "Sn" does not qualify.
            if (atom.getSymbol().matches("N|P|As|Bi|Sb") && !getAromaticBonds(atom).isEmpty()) {
                atom.setImplicitHcount(atom.getImplicitHcount() + 1);
                return true;
            }
        }
        return false;
    }

    /**
     * If the atom has any aromatic bonds, all of them become single. Otherwise its highest
     * non-aromatic bond is lowered by one, only when that bond is at least double and the partner
     * atom passes the structure's isBasicAtom check, so a triple bond becomes double.
     */
    private static void decreaseDoubleOrTripleBonds(MolAtom atom, Structure structure) {
        MolBond bondToDecrease = getMaxNonAromaticBond(atom);
        ArrayList aromaticBonds = getAromaticBonds(atom);

        if (!aromaticBonds.isEmpty()) {

            for (int i = 0; i < aromaticBonds.size(); i++) {
                MolBond molBond = (MolBond) aromaticBonds.get(i);
                molBond.setType(1);
            }
        } else if (bondToDecrease != null && aromaticBonds.size() == 0 && bondToDecrease.getType() > 1) { //we only deal with double and triple bonds
            MolAtom otherAtom = bondToDecrease.getOtherAtom(atom);
            if (structure.isBasicAtom(otherAtom)) {
                bondToDecrease.setType(bondToDecrease.getType() - 1);
            }
        }
    }



    /**
     * The strict comparison keeps the earliest bond among equal types. The result is null for an
     * atom with no bonds, or with only bonds whose type is not below MolBond.AROMATIC.
     */
    private static MolBond getMaxNonAromaticBond(MolAtom atom) {
        MolBond res = null;
        int t = -1;

        for (int i = 0; i < atom.getBondCount(); i++) {
            MolBond bond = atom.getBond(i);
            if (bond.getType() > t && bond.getType() < MolBond.AROMATIC) {
                t = bond.getType();
                res = bond;
            }
        }
        return res;
    }

    private static ArrayList<MolBond> getAromaticBonds(MolAtom atom) {
        ArrayList bonds = new ArrayList();

        for (int i = 0; i < atom.getBondCount(); i++) {
            MolBond bond = atom.getBond(i);
            if (bond.getType() == MolBond.AROMATIC) {
                bonds.add(bond);
            }
        }
        return bonds;
    }

    /**
     * Returns the index of the first atom in the list bonded to the given atom, or -1 when there
     * is none.
     */
    private static int findNeighbouringAtom(MolAtom atom, ArrayList<MolAtom> atoms) {
        for (int i = 0; i < atoms.size(); i++) {
            MolAtom molAtom = atoms.get(i);
            if (atom.isBoundTo(molAtom)) {
                return i;
            }
        }
        return -1;
    }


    /**
     * Single becomes double and double becomes triple. An aromatic bond turns every aromatic bond
     * on both of its end atoms, itself included, into a double bond. Any other type is left
     * unchanged.
     */
    private static void increaseBondType(MolBond bond) {
        switch (bond.getType()) {
            case 1:
            case 2:
                bond.setType(bond.getType() + 1);
                break;
            case MolBond.AROMATIC:
                ArrayList aromaticBonds = getAromaticBonds(bond.getAtom1());
                for (int i = 0; i < aromaticBonds.size(); i++) {
                    MolBond b = (MolBond) aromaticBonds.get(i);
                    b.setType(2);
                }
                aromaticBonds = getAromaticBonds(bond.getAtom2());
                for (int i = 0; i < aromaticBonds.size(); i++) {
                    MolBond b = (MolBond) aromaticBonds.get(i);
                    b.setType(2);
                }
                break;

        }
    }

    /**
     * With hNum 0 nothing changes. Otherwise the chosen atoms are appended to turnedOnAtoms, and
     * the whole list is processed, including any atoms it already held. Every path returns true.
     */
    public static boolean addHydrogens(Molecule mol, int hNum, ArrayList<MolAtom> turnedOnAtoms, Structure s) {
        if (hNum == 0) {
            return true;
        }
        turnedOnAtoms.addAll(getAtomsToHydrogenize(mol, hNum));
        addHydrogens(turnedOnAtoms, s);

        return true;
    }

    /**
     * Returns false and changes nothing when the number of atoms with implicit hydrogens differs
     * from hNum. For example, hNum 2 with three such atoms fails.
     */
    public static boolean remHydrogens(Molecule mol, int hNum) {
        if (hNum == 0) {
            return true;
        }
        ArrayList hydroAtoms = getAtomsTodeHydrogenize(mol);
        if (hydroAtoms.size() != hNum) {
            return false;
        }
        remHydrogens(hydroAtoms);
        return true;

    }

    /**
     * Aromatic bonds count here too. An atom with no bonds gives 0.
     */
    private static int getMaxBondType(MolAtom atom) {
        int res = 0;
        for (int i = 0; i < atom.getBondCount(); i++) {
            int type = atom.getBond(i).getType();
            if (type > res) {
                res = type;
            }
        }
        return res;
    }

    /**
     * The checks run in order, so an O, or an N with exactly three bonds, is placed in the second
     * group even when it is aromatic. Aromatic atoms are always returned, and the other group is
     * appended only when both groups together number exactly hNum. With four aromatic and two
     * other atoms, hNum 6 gives all six, while hNum 4 gives only the four aromatic ones.
     */
    private static ArrayList<MolAtom> getAtomsToHydrogenize(Molecule mol, int hNum) {
        ArrayList aromaticAtoms = new ArrayList();
        ArrayList doubleBondAtoms = new ArrayList();

        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            if (a.getSymbol().equals("O") || (a.getSymbol().equals("N") && a.getBondCount() == 3)) {
                doubleBondAtoms.add(a);
            } else if (a.hasAromaticBond()) {
                aromaticAtoms.add(a);
            } else if (getMaxBondType(a) > 1) {
                doubleBondAtoms.add(a);
            }
        }

        if (aromaticAtoms.size() + doubleBondAtoms.size() == hNum) {
            aromaticAtoms.addAll(doubleBondAtoms);
        }
        return aromaticAtoms;
    }

    /**
     * Atoms are returned in molecule order, which sets the pairing order used by remHydrogens.
     */
    private static ArrayList<MolAtom> getAtomsTodeHydrogenize(Molecule mol) {
        ArrayList as = new ArrayList();
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            if (a.getImplicitHcount() > 0) {
                as.add(a);
            }
        }
        return as;
    }
}
