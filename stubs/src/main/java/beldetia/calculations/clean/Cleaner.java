// Stand-in for the maker's toolkit class, written for this project: 2D layout by CDK's structure diagram generator.
package beldetia.calculations.clean;

import beldetia.struc.CdkBridge;
import beldetia.struc.Molecule;

public class Cleaner {
	/** Lays the molecule out (CDK keeps the coordinates; only the dimension is recorded here). */
	public static void clean(Molecule mol, int dim, String opts) {
		CdkBridge.layout(mol);
		mol.setDim(dim);
	}
}
