package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public class MultipliedSystemStr extends Str {
    private Str system;
    private int count;
    private LocantList locants;
    private final int bondOrder; 

    public MultipliedSystemStr(int count, Str system, LocantList locants) {
        name = "MultipliedSystemStr";
        this.count = count;
        this.system = system;
        system.setParent(this);
        if (system.radical == null) {
            bondOrder = 1;
        } else {
            radical = system.radical;
            // The system's radical moves to this node and its count sets the linking bond order;
            // without a radical the link is a single bond.
            bondOrder = system.radical.getRadical();
            system.remove(radical);
            system.radical = null;
        }
        this.locants = locants;
    }
    
    @Override
    public boolean isCyclic() {
        return true;
    }

    @Override
    public Str clone() {
        return null;
    }    
    
    @Override
    public Molecule createParentMolecule() {
        Molecule systemMol = system.getMolPublic();
        Molecule mol = systemMol.cloneMolecule();

        // Copy i gets i primes, so with count 3 the parent holds the unprimed system plus copies
        // with ' and '' locants.
        for (int i = 1; i < count; i++) {
            mol.fuse(copyWithPrimes(systemMol, i));
        }
        return mol;
    }

    @Override
    public void generate() {
        if (locants != null) {
            if (locants.size() != 2) {
                throw new RuntimeException("Not implemented");
            }
            MolAtom begin = getAtom(locants.getLocant(0));
            MolAtom end = getAtom(locants.getLocant(1));
            // Equal atoms mean both locants resolved to one atom, so no link can be made.
            if (begin == end) {
                throw new RuntimeException("Wrong primes in multiplied system");
            } else {
                Util.addBond(getParentMol(), new MolBond(begin, end, bondOrder));
            }
        }
        super.generate();
    }

    private Molecule copyWithPrimes(Molecule mol, int primeNumber) {
        String primes = "";
        for (;primeNumber-- > 0;) {
            primes += "'"; 
        }
        // Work on a clone so the system's molecule keeps its unprimed locants.
        mol = mol.cloneMolecule();
        for (MolAtom atom : mol.getAtomArray()) {            
            String[] locantArray = getLocants(atom);
            if (locantArray != null) {
                setLocant(atom, null);
                for (String loc : locantArray) {
                    // With primeNumber 2, locant "1" becomes "1''".
                    addLocant(atom, loc + primes);
                }
            }
        }
        return mol;
    }
}
