// Stand-in for the maker's toolkit, written for this project (the toolkit itself cannot be had).
package beldetia.marvin.io.formats.smiles;

import beldetia.struc.CdkBridge;
import beldetia.struc.Molecule;

import java.io.IOException;

/** Reads SMILES and CXSMILES text. */
public class CxsmilesImport {

	public Molecule createMol() {
		return new Molecule();
	}

	public void readMol(String text, Molecule mol) throws IOException {
		CdkBridge.read(text, "cxsmiles", mol);
	}
}
