/*
 * Builds a ring assembly from one ring Str repeated multiplier times. The parent molecule is a
 * clone of the single ring followed by copies whose locants carry one more prime each. generate
 * then bonds the two locant atoms with the assembly's bond order. A radical on the single ring is
 * moved to the assembly and sets that bond order.
 */
package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.lex.data.Locant;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Represents ring multiplication, i.e. ring assemblies of identical rings joined by bonds
 *
 */
public class RingAssemblyStr extends Str {
	
	private Str single;
	private int multiplier;
	private LocantList locants;
	private final int bondOrder;
	
	public RingAssemblyStr(int multiplier, Str single, LocantList locants) {
		name = "MultipliedSystemStr";
		this.multiplier = multiplier;
		this.single = single;
		single.setParent(this);
		// Without a radical the rings are joined by single bonds; otherwise the single ring's
		// radical count becomes the bond order, and the radical is detached from the ring.
		if(single.radical == null)
			this.bondOrder = 1;
		else {
			this.radical = single.radical;
			bondOrder = single.radical.getRadical();
			single.remove(this.radical);
			single.radical = null;
		}
		this.locants = locants;
	}

	public boolean isCyclic() {
		return true;
	}

	public Str clone() {
		RingAssemblyStr clone = (RingAssemblyStr) super.clone();
		clone.single = single.clone();
		clone.locants = locants.clone();
		return clone;
	}

	public Molecule createParentMolecule() {
		Molecule singlePart = single.getMolPublic();
        Molecule molecule = singlePart.cloneMolecule();
		// Copy i carries i primes, so multiplier 3 yields unprimed, ' and '' locants.
		for(int i=1; i<multiplier; i++) {
			molecule.fuse(createPrimedVersion(singlePart, i));
		}
		return molecule;
	}

    public void generate() {
        if(locants != null) {
            if(locants.size() != 2)
                throw new RuntimeException("Not implemented");
            Locant in = locants.getLocant(0);
            Locant out = locants.getLocant(1);
            // Two locants with equal prime counts would name atoms in the same copy, e.g. 2,2
            // instead of 2,2'.
            if(in.getPrimes() == out.getPrimes())
                throw new RuntimeException("Missing primes in ring assembly");
            MolAtom inA = getAtom(in);
            MolAtom outA = getAtom(out);
            MolBond b = new MolBond(inA, outA, bondOrder);
            Util.addBond(getParentMol(), b);
        }
        super.generate();
    }

    private Molecule createPrimedVersion(Molecule singlePart, int primeNo) {
		String primes = "";
		while(primeNo-- > 0)
			primes += "'";
		
		Molecule priVer = singlePart.cloneMolecule();
		for(MolAtom a : priVer.getAtomArray()) {
			// Every locant of an atom is re-added with the primes, e.g. 3 becomes 3'' for primeNo
			// 2; atoms without locants are left alone.
			String[] locants = this.getLocants(a);
			if(locants != null) {
				setLocant(a, null);
				for(String locant : locants) 
					addLocant(a, locant + primes);
			}
		}
		return priVer;
	}
	
}
