// Stand-in for the maker's toolkit class, written for this project: atoms found by a structure check.
package beldetia.checkers.result;

import java.util.List;

import beldetia.struc.MolAtom;

public class StructureCheckerResult {
	private final List<MolAtom> atoms;

	public StructureCheckerResult(List<MolAtom> atoms) {
		this.atoms = atoms;
	}

	public List<MolAtom> getAtoms() {
		return atoms;
	}
}
