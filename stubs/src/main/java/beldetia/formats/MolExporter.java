// Stand-in for the maker's toolkit class, written for this project: writes molecules through CDK.
package beldetia.formats;

import java.io.IOException;

import beldetia.struc.CdkBridge;
import beldetia.struc.Molecule;

public class MolExporter {
	public static String exportToFormat(Molecule mol, String format) throws IOException {
		return CdkBridge.write(mol, format);
	}
}
