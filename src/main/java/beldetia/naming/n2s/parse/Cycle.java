/*
 * Builds a ring of a given length from one element, or from two alternating elements, and supplies
 * the ring numbering used for locants. Atoms are numbered 1 to length in ring order, and atom 1
 * also carries the default label. Each atom is bonded to the previous one, and the last atom
 * closes the ring back to the first. A ring that is the left or right part of a fused parent gets
 * aromatic bonds; every other ring gets single bonds.
 */
package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.lex.data.Locant;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.SimpleLocant;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public class Cycle extends Str {
	private int length;
	
	private int atom1;
	private int atom2 = -1;
	
	Cycle(int length, int atom1, int atom2) {
		name = "cycle(" + length + ")";
		this.length = length;
		this.atom1 = atom1;
		this.atom2 = atom2;
		// Lengths of two or less cannot form a ring, so they are rejected with an exception after
		// the fields are set.
		if (length <= 2) {
			throw new RuntimeException("Invalid cycle length: " + length);
		}
	}

	@Override
	public boolean isCyclic() {
		return true;
	}

	@Override
	public boolean needsLocant() {
		// Locants are needed when the ring has an yl suffix or any substituents, or when its
		// suffixes are anything other than a single ene.
		if (hasSuffixName("yl") || substituents != null) {
			return true;
		}
		if (suffixes != null && (suffixes.size() > 1 || !hasSuffixName("ene"))) {
			return true;
		}
		return false;
	}

	@Override
	public Molecule createParentMolecule() {
		Molecule result = Util.newMolecule();
		int bondtype = getBondType();
		for (int i = 0; i < length; i++) {
			int atno;
			// a second atom type alternates with the first one
			if(atom2>0){
				if(i%2==0){
					atno=atom1;
				}else{
					atno=atom2;
				}
			}else{
				atno=atom1;
			}
			MolAtom atom = new MolAtom(atno);
			setLocant(atom, i == 0 ? "def,1" : "" + (i + 1));  // labels for copies (ring assemblies)
			result.add(atom);
			if (i > 0) {
				result.add(new MolBond(result.getAtom(i - 1), atom,bondtype));
			}
			if (i == length - 1) {
				result.add(new MolBond(result.getAtom(0), atom,bondtype));
			}
		}
		return result;
	}
	
	private int getBondType() {
		if (getParent() instanceof FusedStr) {
			FusedStr f = (FusedStr) getParent();
			if (this == f.leftStructure || this == f.rightStructure) {
				return MolBond.AROMATIC;
			}
		}
		return MolBond.SINGLE;
	}
	
	@Override
	public MolAtom getAtomInCore(Locant locant) {
		// A null locant means position 1, and numbers outside 1 to length give null; e.g. locant 3
		// returns the atom at index 2.
		int ln = locant == null ? 1 : locant.getSimpleValue();
		if (!(ln < 1 || ln > length)) {
			return getParentMol().getAtom(ln - 1);
		}
		return null;
	}
	
	@Override
	public boolean acceptsAne() {
		return true;
	}

	@Override
	public void setDefaultBondLocants(LocantList l, int multiplicity) {
		// When the multiplicity is half the length, the bonds alternate: length 6 with
		// multiplicity 3 gives locants 1, 3, 5; so does an odd ring with nothing else to number
		// (cyclopentadiene: 1, 3).
		if (multiplicity * 2 == length || multiplicity * 2 + 1 == length && !needsLocant()) {
			for (int i = 0; i < multiplicity; i++) {
				l.tryAddLocant(new SimpleLocant(2 * i + 1));
			}
		}
		// A single bond suffix without a locant defaults to locant 1.
		if (multiplicity == 1) {
			l.tryAddLocant(SimpleLocant.One);
		}
	}
}
