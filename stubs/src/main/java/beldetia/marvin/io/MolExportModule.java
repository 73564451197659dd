// Stand-in for the maker's toolkit, written for this project (the toolkit itself cannot be had).
package beldetia.marvin.io;

import beldetia.struc.CdkBridge;
import beldetia.struc.Molecule;

/** Writes molecules in the format (with its ":options") given to open. */
public class MolExportModule {

	private String format;

	public MolExportModule(String format) {
		this.format = format;
	}

	public void open(String format) {
		this.format = format;
	}

	public Object convert(Molecule mol) throws MolExportException {
		return CdkBridge.write(mol, format);
	}
}
