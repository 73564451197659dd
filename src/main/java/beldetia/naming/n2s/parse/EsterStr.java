/*
 * Builds an ester from the substituent list: the last entry is the structure being esterified, and
 * the earlier entries are the groups attached to it. Normally each earlier group is connected to
 * the last structure as an ester, and the result is that structure's complete molecule. When the
 * only earlier group is an ylene, it instead links two copies of the last structure through its
 * end atoms.
 */
package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public class EsterStr extends Str {
	public EsterStr() {
		name = "Ester";
	}

	@Override
	public String getValue() {
		return "ester";
	}
	
	@Override
	public boolean isVal(String value) {
		return value.equals("ester");
	}
	
	@Override
	public Str getStructureMaybeInBrackets() {
		return null;
	}
	
	@Override
	public Str clone() {
		return null;
	}
	
	@Override
	public void generate() {
		applyStereo();
	}
	
	@Override
	public Molecule createParentMolecule() {
		// The last entry is removed from substituents, so the list must not be empty, and the list
		// is changed by this call; the removed entry's own substituents lose space separation.
		Str last = substituents.remove(substituents.size() - 1);
		if (last.substituents != null) {
			for (Str ss : last.substituents) {
				ss.setSpaceSeparated(false);
			}
		}
		if (substituents.size() == 1 && substituents.get(0).isYlene()) {
			return yleneEster(last, substituents.get(0));
		}
		last.getMolPublic();
		for (Str s : substituents) {
			s.setSpaceSeparated(true);
			s.mustBeEster = true;
			last.connect(s);
			// A group that is still dangling after the connection could not bond, so building
			// fails.
			if (s.isDangling()) {
				throw new RuntimeException("Dangling in ester");
			}
		}
		return last.getCompleteStructure();
	}
	
	private Molecule yleneEster(Str last, Str yl) {
		Str last2 = last.clone();
		Molecule lastMol = last.getMolPublic();
		MolAtom lastAt = last.getEsterificationPoint();
		if (lastAt == null) {
			throw new RuntimeException("Cannot esterify " + last);
		}
		Molecule last2Mol = last2.getMolPublic();
		MolAtom last2At = last2.getEsterificationPoint();
		if (last2At == null) {
			throw new RuntimeException("Cannot esterify " + last);
		}
		
		Molecule ylMol = yl.getCompleteStructure();
		// The ylene's first atom bonds to the first copy's esterification point, and its last atom
		// bonds to the second copy's.
		MolAtom ylAt1 = ylMol.getAtom(0), ylAt2 = ylMol.getAtom(ylMol.getAtomCount() - 1);
		
		fuseCleared(lastMol, ylMol);
		addSimpleBond(lastMol, lastAt, ylAt1, MolBond.SINGLE, false);
		
		fuseCleared(lastMol, last2Mol);
		addSimpleBond(lastMol, last2At, ylAt2, MolBond.SINGLE, false);
		
		return lastMol;
	}
	
}
