// Stand-in for the maker's toolkit, written for this project (the toolkit itself cannot be had).
package beldetia.formats;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;

public final class MFileFormatUtil {

	private MFileFormatUtil() {
	}

	/** Export module for "smiles" or "cxsmiles", optionally followed by ":options". */
	public static MolExportModule createExportModule(String format) throws MolExportException {
		String base = format.split(":", 2)[0].trim().toLowerCase();
		if (!base.equals("smiles") && !base.equals("cxsmiles")) {
			throw new MolExportException("Unsupported export format: " + format);
		}
		return new MolExportModule(format);
	}
}
