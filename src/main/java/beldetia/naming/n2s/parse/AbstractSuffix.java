/*
 * Base for suffixes that add no atoms: they find no parent atom for any locant and generate an
 * empty atom array. The abstractSuffix kind is passed up to Suffix.
 */
package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.Locant;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.struc.MolAtom;

/**
 * Syntaxtree representation of an abstract suffix
 */
public abstract class AbstractSuffix extends Suffix {
	
	public AbstractSuffix(String name, LocantList locants, int multiplicity, int type) {
		super(name, abstractSuffix, locants, multiplicity, type);
	}

	@Override
	public MolAtom getLocantFromParent(Locant locant) { return null;}
	@Override
	public MolAtom[] getGeneratedAtoms() { return new MolAtom[0];}
}
