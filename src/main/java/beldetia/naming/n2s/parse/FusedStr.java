/*
 * Builds one fused ring molecule from a left and a right ring component plus a fusion descriptor.
 * createParentMolecule first moves the left component's hydrogens and non-hetero substituents onto
 * this object. It then copies the right molecule and, for each descriptor entry, clones the left
 * component and merges two of its atoms onto the ends of a lettered bond of the right ring.
 * Finally it renumbers the result through NamingCentral. getLocantInParent and
 * getSubstructureSubstituents share tmpLocants: a multi-locant list is set aside there and later
 * handed out to the moved substituents one by one.
 */
package beldetia.naming.n2s.parse;

import beldetia.marvin.io.formats.name.nameexport.NamingCentral;
import beldetia.naming.n2s.NameImportException;
import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.UtilLegacy;
import beldetia.naming.n2s.lex.data.FusionDescriptor;
import beldetia.naming.n2s.lex.data.Hydro;
import beldetia.naming.n2s.lex.data.Locant;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.SimpleLocant;
import beldetia.naming.n2s.lex.data.SingleFusion;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.naming.n2s.lex.data.StructureToken;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;

public class FusedStr extends Str {

    Str leftStructure;
    Str rightStructure;
    FusionDescriptor numbering;
    Molecule leftMolecule;
    LocantList tmpLocants;

    /**
     * A left side that is already fused is rejected with a RuntimeException, so only one level of
     * fusion is built here; both parts are re-parented to this object.
     */
    public FusedStr(Str lt, Str rt, FusionDescriptor descr) {
        if (lt instanceof FusedStr)
            throw new RuntimeException("Complex Fused");
        name = "FusedStr";
        leftStructure = lt;
        rightStructure = rt;
        numbering = descr;
        leftStructure.setParent(this);
        rightStructure.setParent(this);
    }

    @Override
    public boolean isCyclic() {
        return true;
    }

    /**
     * Hydrogens and substituents must be pulled off the left component before any clone of it is
     * made, so the clones carry only the bare ring. leftMolecule is built once and kept; it is
     * only the target of the stereo step, not of the fusion.
     */
    @Override
    public Molecule createParentMolecule() {
        getSubstructureHydrogens(leftStructure);
        getSubstructureSubstituents(leftStructure);

        if (leftMolecule == null) {
            leftMolecule = leftStructure.getMolPublic();
        }

        Molecule right = rightStructure.getMolPublic();

        Molecule fused = Util.newMolecule();
        fused.fuse(right);

        // Each fusion merges a fresh clone of the left ring into fused, so a descriptor with two
        // entries adds two copies of the left ring.
        for (int i = 0; i < numbering.size(); i++) {
            fuseAtoms(fused, numbering.getFusion(i));
        }

        // The component locants are cleared and replaced by labels from a numbering of the whole
        // fused molecule.
        clearNumbering(fused);
        setAtomMap(fused, NamingCentral.getNumbering(fused, true));
        if (stereoDataNeedToAdd(leftStructure))
            addDefaultStereoData(leftMolecule);
        return fused;
    }

    /**
     * A list with more than one locant is moved into tmpLocants and replaced by an empty list, so
     * the superclass sees no locants and the stored ones are given out later by
     * getSubstructureSubstituents.
     */
    @Override
    public LocantList getLocantInParent() {
        if (locantInParent != null && locantInParent.size() > 1) {
            tmpLocants = locantInParent;
            locantInParent = new LocantList();
        }
        return super.getLocantInParent();
    }

    /**
     * Turns a fusion letter into a bond of the right ring: 'a' (or 'α') is index 0, 'b' (or 'β')
     * is 1, and so on. The bond joins the i-th and (i+1)-th atoms in sorted locant order, and the
     * last letter wraps to the first atom. For example, with 6 locants, 'f' gives i=5, and because
     * 5 is not below 5, j=0, so the bond is from the 6th atom to the 1st.
     */
    private void getFusedAtoms(char c, Str rightStr, MolAtom[] atoms) {
        switch (c) {
            case 'α':
                c = 'a';
                break;
            case 'β':
                c = 'b';
                break;
        }
        int i = c - 'a';
        ArrayList<Locant> rightSideLocants = getRelevantLocants(rightStr);
        int j = 0;
        if (i < rightSideLocants.size() - 1)
            j = i + 1;
        atoms[2] = rightStructure.getAtom(rightSideLocants.get(i));
        atoms[3] = rightStructure.getAtom(rightSideLocants.get(j));
    }

    /**
     * For each atom, only the part of its locant label before the first comma is parsed, and the
     * results are sorted, so the list order defines the letter order.
     */
    private ArrayList<Locant> getRelevantLocants(Str str) {
        ArrayList<Locant> locants = new ArrayList<Locant>();
        MolAtom[] atoms = str.getParentMol().getAtomArray();
        for (MolAtom atom : atoms) {
            String locant = getLocant(atom);
            if (locant.contains(",")) {
                locant = locant.substring(0, locant.indexOf(','));
            }
            locants.add(StructureToken.parseLocant(locant));
        }
        LocantList.sort(locants);
        return locants;
    }

    /**
     * atoms[0] and atoms[1] are the left clone's atoms, and atoms[2] and atoms[3] are the right
     * ring's atoms. The right-side bond between the two target atoms is removed before the left
     * atoms are merged onto them; if those atoms are not bonded, the letter does not name a ring
     * bond and a NameImportException is thrown.
     */
    private void fuseAtoms(Molecule fused, SingleFusion fusion) {
        Str clone = leftStructure.clone();
        MolAtom[] atoms = getFusedAtoms(fusion, clone);
        fuseCleared(fused, clone.getParentMol());
        if (atoms[2].isBoundTo(atoms[3])) {
            fused.removeBond(atoms[2].getBondTo(atoms[3]));
            Util.mergeAtoms(fused, atoms[0], atoms[2]);
            Util.mergeAtoms(fused, atoms[1], atoms[3]);
        } else {
            throw new NameImportException("Invalid fused numbering: " + numbering);
        }
    }

    private MolAtom[] getFusedAtoms(SingleFusion sf, Str clone) {
        MolAtom[] atoms = new MolAtom[4];
        atoms[0] = clone.getAtom(new SimpleLocant(sf.getFirst()));
        atoms[1] = clone.getAtom(new SimpleLocant(sf.getSecond()));
        getFusedAtoms(sf.getLetter(), rightStructure, atoms);
        return atoms;
    }

    /**
     * map[i] is the locant number for atom i of fused; a null map leaves the labels unchanged.
     */
    private void setAtomMap(Molecule fused, int[] map) {
        if (map == null) {
            return;
        }
        for (int i = 0; i < map.length; i++) {
            int locant = map[i];
            String label = beldetia.marvin.io.formats.name.nameexport.Util.locant(locant);
            setLocant(fused.getAtom(i), label);
        }
    }

    private int getLocant(int value) {
        if (value > 100) {
            int fugg = value / 100 % 10;
            int primary = value / 10000;
            if (fugg == 0) {
                primary /= 100;
            }
            value = primary + fugg;
        }
        return value;
    }

    private void getSubstructureHydrogens(Str str) {
        for (Hydro hydro : str.getHydros()) {
            addHydro(hydro);
        }
    }

    /**
     * Each non-hetero substituent is moved from str to this object, and i is stepped back because
     * removeSubstituent shifts the next entry into slot i. A moved substituent with no locant
     * first takes the next entry from tmpLocants. Once one has been taken, done blocks the
     * fallback to this object's own first locant.
     */
    private void getSubstructureSubstituents(Str str) {
        boolean done = false;
        for (int i = 0; i < str.substituentCount(); i++) {
            Str c = str.substituents.get(i);
            if (!UtilLegacy.isHetero(c)) {
                addSubstituent(c);
                c.setParent(this);
                str.removeSubstituent(i);
                if (c.getLocantInParent() == null) {
                    if (tmpLocants != null && tmpLocants.size() > 0) {
                        c.setLocantInParent(tmpLocants.getLocant(0));
                        tmpLocants.removeLocant(0);
                        done = true;
                    } else if (getLocantInParent() != null && !done) {
                        c.setLocantInParent(getLocantInParent().getLocant(0));
                        removeLocant(0);
                    }
                }
                i--;
            }
        }
    }

    private boolean needToDeleteHydrogens(Str leftStructure) {
        if (leftStructure.is("inden")||(leftStructure.is("pyrazol"))) {
            return true;
        }
        return false;
    }
    /**
     * True only for an aromatic VonBaeyerStr whose known atom count minus 2 is not a multiple of
     * 4; for example, a count of 10 gives 8 and returns false, while 8 gives 6 and returns true.
     */
    private boolean stereoDataNeedToAdd(Str leftStructure){
        if (!(leftStructure instanceof VonBaeyerStr))
            return false;
        if(!((VonBaeyerStr)leftStructure).aromatic)
            return false;
        if(((leftStructure.getAtomCountIfKnown()-2)%4)==0)
            return false;
        return true;
    }
    /**
     * For each double bond whose calcStereo2() is 128, each end atom takes the neighbour on its
     * first bond that is not this bond (index 1 if bond 0 is the double bond, otherwise index 0),
     * and the bond's stereo flags are set to 128 against those two neighbours.
     */
    private void addDefaultStereoData(Molecule mol){
        for(int i=0;i<mol.getBondCount();i++){
            MolBond bond =mol.getBond(i);
            if(bond.getType()==MolBond.DOUBLE
                    && bond.calcStereo2()==128){
                MolAtom a1 = bond.getAtom1();
                MolAtom a2 =bond.getAtom2();
                int i1 = a1.getBond(0)==bond?1:0;
                int i2 = a2.getBond(0)==bond?1:0;
                
                bond.setStereo2Flags(a1.getBond(i1).getOtherAtom(a1),
                        a2.getBond(i2).getOtherAtom(a2), 128);
            }
        }         
    }

    /**
     * Compares by equals against the two direct components only; null gives false.
     */
    public boolean hasSubSystem(Str str) {
        if (str == null)
            return false;
        return str.equals(leftStructure) || str.equals(rightStructure);
    }

    private void dbg(String mes) {
        System.out.println(mes);
    }
    private static final boolean dbg = false;
}
