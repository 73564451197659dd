/*
 * A suffix whose molecule comes from a whole structure. Changing the value or resetting the
 * molecule clears the cached molecule on both the suffix and that structure, so the next build
 * sees the change.
 */
package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.Molecule;

public abstract class StrSuffix extends Suffix {

	protected Str structure;

	public StrSuffix(Str structure, LocantList l, int multiplicity) {
		super(structure.getName());
		if (l != null){
			locant = l;
		}
		this.structure = structure;
		this.multiplicity = multiplicity;
	}

	@Override
	public boolean nothingToGenerate() {
		return false;
	}

	@Override
	protected Molecule buildMol() {
		return structure.getMolPublic();
	}

	void resetStructure(String value) {
		structure.setValue(value);
		resetMol();
	}
	
	@Override
	void resetMol() {
		super.resetMol();
		structure.resetMol();
	}
	
}
