package beldetia.naming.n2s.parse;

import beldetia.formats.MolFormatException;
import beldetia.naming.n2s.util.Formats;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Molecule reading for the parent structures that build their own SMILES.
 */
class StructureLegacy {

	/**
	 * @param smiles SMILES with the locants as CXSMILES atom labels
	 * @throws RuntimeException if the SMILES cannot be read
	 */
	static Molecule readMol(String smiles) {
		Molecule m;
		try {
			m = Formats.importCxSmiles(smiles);
		} catch (MolFormatException e) {
			throw new RuntimeException(e);
		}
		// The labels are read as locants (alias strings), like in StructureToken.
		for (MolAtom a : m.getAtomArray()) {
			if (a.getAliasstr() == null) {
				a.setAliasstr(a.getExtraLabel());
			}
		}
		return m;
	}
}
