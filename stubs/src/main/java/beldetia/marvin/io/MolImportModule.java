// Stand-in for the maker's toolkit, written for this project (the toolkit itself cannot be had).
package beldetia.marvin.io;

import beldetia.formats.MolInputStream;
import beldetia.struc.Molecule;

import java.io.IOException;

/** Base of the import modules the importer loads by format name. */
public abstract class MolImportModule {

	public abstract void setOptions(String options);

	public abstract void initMolImport(MolInputStream is) throws IOException;

	/** Reads the next record into mol; false at end of input. */
	public abstract boolean readMol(Molecule mol) throws IOException;

	public abstract Molecule createMol();
}
