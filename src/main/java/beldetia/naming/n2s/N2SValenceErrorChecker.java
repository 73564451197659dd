package beldetia.naming.n2s;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.naming.n2s.parse.ElementStr;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * The toolkit's valence check, without the complex metals that it flags for their coordination
 * (the same exception as {@link Util#hasValenceError}).
 */
class N2SValenceErrorChecker {

	/**
	 * @return the atoms with a valence error, or null if there is none
	 */
	StructureCheckerResult check(Molecule molecule) {
		Util.valenceCheck(molecule);
		List<MolAtom> atoms = new ArrayList<MolAtom>();
		for (MolAtom atom : molecule.getAtomArray()) {
			if (atom.hasValenceError() && !ElementStr.isComplexMetal(atom)) {
				atoms.add(atom);
			}
		}
		return atoms.isEmpty() ? null : new StructureCheckerResult(atoms);
	}
}
