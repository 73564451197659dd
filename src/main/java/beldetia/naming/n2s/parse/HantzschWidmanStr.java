/*
 * Turns Hantzsch-Widman parts, meaning hetero-atom prefix tokens plus a stem suffix, into a single
 * heteromonocycle. create decides ring size and aromaticity from the suffix, expands special
 * locant words into explicit positions, and returns null for any combination it does not accept.
 * createParentMolecule then places each hetero atom at its locant, fills the other positions with
 * carbon, and closes the ring with single, aromatic or one double bond. It also marks a default
 * connection atom.
 */
package beldetia.naming.n2s.parse;

import beldetia.marvin.io.formats.name.nameexport.Chem;
import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.UtilLegacy;
import beldetia.naming.n2s.lex.data.Locant;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.SimpleLocant;
import beldetia.naming.n2s.lex.data.SpecialLocant;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.Misc;

import java.util.ArrayList;

public class HantzschWidmanStr extends Str {

    private int ringSize;
    private boolean aromatic;
    private boolean oline, iso;
    private ArrayList<HeteroAtomStr> heteroAtoms;

    /**
     * Returns null rather than throwing when the parts do not form a valid name: a single "stann"
     * with suffix "ol", a null suffix (except imid+azo, which is a 5-membered aromatic ring),
     * "ane" with a non-chalcogen, an unknown ring size or saturation, or a "pyr" first atom
     * outside a 5-ring.
     */
    public static HantzschWidmanStr create(LocantList prefixLocants, ArrayList<HeteroAtomStr> atoms, String suffix, boolean iso) {
        if (is(atoms, suffix, "stann", "ol"))
            return null;
        int ringSize;
        Boolean aromatic;
        if (is(atoms, suffix, "imid","azo",null)) {
            ringSize = 5; aromatic = true;
        } else if (suffix == null)
            return null;
        else {
            if (UtilLegacy.isName(suffix, "ane"))
                for (HeteroAtomStr atom : atoms)
                    if (!Chem.isChalcogen(atom.getAtno()))
                        return null;
            ringSize = getRingSize(suffix, atoms.get(atoms.size() - 1));
            if (ringSize == -1)
                return null;
            aromatic = isAromatic(suffix);
            if (aromatic == null)
                return null;
        }
        if(atoms.get(0).getName().startsWith("pyr")&&ringSize!=5)
                return null;
        // Special locant words become explicit positions that depend on ring size and hetero-atom
        // count. For example, sym with 6 ring atoms and 3 hetero atoms gives 1,3,5, and with 4
        // hetero atoms gives 1,2,4,5. Ordinary lists are expanded, and their size must match the
        // hetero-atom count.
        if (prefixLocants != null) {
            if (prefixLocants.is(SpecialLocant.sym)) {
                if (ringSize == 6 && atoms.size() == 3)
                    prefixLocants = LocantList.simpleList(1, 3, 5);
                else if (ringSize == 6 && atoms.size() == 4)
                    prefixLocants = LocantList.simpleList(1, 2, 4, 5);
                else if (ringSize == 5 && atoms.size() == 3)
                    prefixLocants = LocantList.simpleList(1, 2, 4);
                else
                    return null;
            } else if (prefixLocants.is(SpecialLocant.asym)) {
                if ((ringSize != 5 && ringSize != 6) || atoms.size() != 3)
                    return null;
                prefixLocants = LocantList.simpleList(1, 2, 4);
            } else if (prefixLocants.is(SpecialLocant.vicinal)) {
                if ((ringSize != 5 && ringSize != 6) || atoms.size() != 3)
                    return null;
                prefixLocants = LocantList.simpleList(1, 2, 3);
            } else {
                prefixLocants = prefixLocants.expandOMP(atoms.size());
                if (prefixLocants.size() != atoms.size())
                    return null;
            }
        }
        HantzschWidmanStr str = new HantzschWidmanStr(
                ringSize, atoms, aromatic, "oline".equals(suffix),iso);
        if (prefixLocants != null)
            str.locantsBefore = prefixLocants;
        return str;
    }

    /**
     * The last element of what is the expected suffix, and the rest are the expected hetero-atom
     * names in order. For example, ("imid","azo",null) matches exactly two atoms named imid and
     * azo with a null suffix.
     */
    private static boolean is(ArrayList<HeteroAtomStr> atoms, String suffix, String... what) {
        if (!Misc.isEqual(what[what.length - 1], suffix))
            return false;
        if (atoms.size() != what.length - 1)
            return false;
        for (int i = what.length - 1; --i >= 0;)
            if (!what[i].equals(atoms.get(i).getName()))
                return false;
        return true;
    }

    @Override
    public boolean isCyclic() {
        return true;
    }
    /**
     * Only an "oline" ring gets one double bond: at 2 when there are no locants, otherwise at the
     * single given locant, which must be 2 or 4. The locant is removed from the list as it is
     * read, and any other input throws.
     */
    private int getDoubleBondPosition(){
        if(!oline)
            return -1;
        LocantList ll = getLocantsBefore();
        if(ll==null)
            return 2;
        if(ll.size()!=1)
            throw new RuntimeException("imidazoline");
        Locant loc = ll.removeLocant(0);
        if(loc.getValue()==2)
            return 2;
        if(loc.getValue()==4)
            return 4;
        throw new RuntimeException("imidazoline");
    }

    @Override
    public Molecule createParentMolecule() {
        // Locants that useLocantsForSuffixes accepts are dropped. If the number of locants left
        // equals the number of hetero atoms, they are given to the atoms in order; otherwise atoms
        // that still lack a locant get defaults, which are 1,2 for pyr+az or iso names.
        if (locantsBefore != null)
            if (useLocantsForSuffixes(locantsBefore, true))
                locantsBefore = null;
        if (locantsBefore != null && locantsBefore.size() == heteroAtoms.size()) {
            int i = 0;
            for (Locant e :locantsBefore.getLocantsList()){
                heteroAtoms.get(i++).setLocantInParent(e);
            }
            
            locantsBefore = null;
        } else if (heteroAtoms.get(0).getLocantInParent() == null) {
            LocantList list = null;
            if (is(heteroAtoms, null, "pyr","az",null))
                list = LocantList.simpleList(1, 2);
            else if (iso)
                list = LocantList.simpleList(1, 2);
            RevolutionParser.setLocants(heteroAtoms, list, ringSize);
        }
        // An oline ring is built with single bonds plus one double bond, so aromaticity is
        // switched off first.
        final int doubleBond=getDoubleBondPosition();
        if(doubleBond != -1)
            aromatic=false;
        int bond = aromatic ? MolBond.AROMATIC : MolBond.SINGLE;
        String label = "N"; 
        Molecule m = Util.newMolecule();
        // Atom i has locant i+1, and the bond added at step i joins locants i and i+1. For
        // example, doubleBond=2 makes the bond 2-3 double. The ring-closing bond 1-ringSize always
        // uses the base bond type.
        for (int i = 0; i < ringSize; i++) {
            HeteroAtomStr h = getHeteroAt(i + 1);
            int atno;
            if (h == null)
                atno = 6;
            else
                atno = h.getAtno();
            MolAtom atom = new MolAtom(atno);
            if (h != null)
                h.getLocantInParent().getLocant(0).applyTo(atom);
            addLocant(atom, Integer.toString(i + 1));
            // Nitrogens also get labels in ring order: the first "N", the next "N'", then "N''".
            if (atno == 7) {
                addLocant(atom, label);
                label += "'";
            }
            m.add(atom);
            if (i == 0)
                Util.enableDefaultHydro(atom);
            int thisBond;
            if(doubleBond==i)
                thisBond=MolBond.DOUBLE;
            else
                thisBond = bond;
            if (i > 0)
                m.add(new MolBond(m.getAtom(i - 1), atom,thisBond));
            if (i == ringSize - 1)
                m.add(new MolBond(m.getAtom(0), atom, bond));
        }
        MolAtom defAtom = getDefaultConnectionPoint(m);
        if(defAtom!=null){
            addLocant(defAtom,"defCon");
            addLocant(defAtom,"defaultRadical");
        }
        return m;
    }

    /**
     * An imidazole with nitrogens at 1 and 3 connects at ring atom 1. Otherwise valences are
     * checked first, so implicit hydrogen counts are current, and the first ring atom with at
     * least one implicit H is used; null if none has any.
     */
    private MolAtom getDefaultConnectionPoint(Molecule m) {
        if(isImidazole()){
            return m.getAtom(0);
        }
        Util.valenceCheck(m);
        for(int i=0;i<ringSize;i++){
        	MolAtom a = m.getAtom(i);
        	if(a.getImplicitHcount()>0)
            return a;
        }
        return null;
    }

    private boolean isImidazole() {
        return ringSize == 5 && heteroAtoms.size() == 2 
                && heteroAtoms.get(0).getAtno() == 7 && heteroAtoms.get(1).getAtno() == 7 
                && heteroAtoms.get(0).getLocantInParent().is(SimpleLocant.One)
                && heteroAtoms.get(1).getLocantInParent().is(SimpleLocant.Three);
    }

    /**
     * Finds the hetero atom whose simple locant equals i; null means the position is carbon.
     */
    private HeteroAtomStr getHeteroAt(int i) {
        for (HeteroAtomStr str : heteroAtoms) {
            if (str.getLocantInParent().getSimpleLocant().getValue() == i)
                return str;
        }
        return null;
    }

    private HantzschWidmanStr(int ringSize, ArrayList<HeteroAtomStr> heteroAtoms, boolean aromatic, boolean oline, boolean iso) {
        name = "HW";
        this.ringSize = ringSize;
        this.aromatic = aromatic;
        this.oline = oline;
        this.heteroAtoms = heteroAtoms;
        this.iso=iso;
    }

    /**
     * The suffix prefix fixes sizes 3, 4, 5, 7, 8, 9 and 10. Six-membered suffixes also depend on
     * the Hantzsch-Widman group of the last hetero atom: "ane" needs 6A, "inine" 6C, "inane" 6B or
     * 6C, and "ine" 6A, 6B or phosphor. A mismatch gives -1.
     */
    private static int getRingSize(String suffix, HeteroAtomStr lastHeteroAtom) {
        if (suffix.startsWith("ir"))
            return 3;
        if (suffix.startsWith("et"))
            return 4;
        if (suffix.startsWith("ol"))
            return 5;
        if (suffix.startsWith("ep"))
            return 7;
        if (suffix.startsWith("oc"))
            return 8;
        if (suffix.startsWith("on"))
            return 9;
        if (suffix.startsWith("ec"))
            return 10;
        int atno = lastHeteroAtom.getAtno();
        if (UtilLegacy.isName(suffix, "ane")) {
            if (Chem.getHantzschWidmanGroup(atno) != Chem.HantzschWidmanGroup.Group6A)
                return -1;
            return 6;
        }
        if (UtilLegacy.isName(suffix, "inine")) {
            if (Chem.getHantzschWidmanGroup(atno) != Chem.HantzschWidmanGroup.Group6C)
                return -1;
            return 6;
        }
        if (UtilLegacy.isName(suffix, "inane")) {
            Chem.HantzschWidmanGroup g = Chem.getHantzschWidmanGroup(atno);
            if (g != Chem.HantzschWidmanGroup.Group6B 
                    && g != Chem.HantzschWidmanGroup.Group6C)
                return -1;
            return 6;
        }
        if (UtilLegacy.isName(suffix, "ine")) {
            Chem.HantzschWidmanGroup g = Chem.getHantzschWidmanGroup(atno);
            if (g != Chem.HantzschWidmanGroup.Group6A 
                    && g != Chem.HantzschWidmanGroup.Group6B && !lastHeteroAtom.is("phosphor"))
                return -1;
            return 6;
        }
        return -1;
    }

    /**
     * Saturated endings are tested first because "idine" also ends with "ine" and would otherwise
     * count as aromatic. An unknown suffix gives null, which create rejects.
     */
    private static Boolean isAromatic(String suffix) {
        if (suffix.endsWith("ane") || suffix.endsWith("an")||suffix.endsWith("idine")||suffix.endsWith("idin"))
            return false;
        if (suffix.endsWith("ine") || suffix.endsWith("in") || UtilLegacy.isName(suffix, "irene")
                || UtilLegacy.isName(suffix, "ete") || UtilLegacy.isName(suffix, "ole"))
            return true;
        if (suffix.equals("olid"))
            return false;
        return null;
    }

    @Override
    public void addSubstituent(Locant locant, Str union, boolean addLocantToPhrase) {
        if (locant == null && union.is("benz"))
            throw new RuntimeException("Unrecognized benzofused");
        super.addSubstituent(locant, union, addLocantToPhrase);
    }

    @Override
    public void addDefaultLocantsFrom(Molecule str, boolean force) {
        if (force)
            super.addDefaultLocantsFrom(str, true);
    }

    @Override
    public boolean hasLocant(Locant locant, boolean presentInName) {
        if (locant.isGreekLetter())
            return false;
        int i = locant.getSimpleValue();
        if (i >= 1 && i <= ringSize)
            return true;
        return super.hasLocant(locant, presentInName);
    }
}
