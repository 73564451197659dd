package beldetia.naming.n2s.util;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.formats.smiles.CxsmilesImport;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Converts between SMILES text and molecules, reusing per-thread importer and exporter instances.
 */
public class Formats {

	/**
	 * Each thread gets its own importer, which is reused for every later import on that thread.
	 */
	private static final ThreadLocal<CxsmilesImport> cxsmilesImporter=new ThreadLocal<CxsmilesImport>(){
		@Override
		protected CxsmilesImport initialValue() {
			return new CxsmilesImport();
		}
	};

	/**
	 * A per-thread cache of export modules keyed by the exact format string. Each module is opened
	 * once and then reused for later exports in that format.
	 */
	private static final ThreadLocal<Map<String, MolExportModule>> exportModules=new ThreadLocal<Map<String, MolExportModule>>(){
		@Override
		protected java.util.Map<String,MolExportModule> initialValue() {
			return new HashMap<String,MolExportModule>();
		};
	};

	/**
	 * Imports the molecule described by the specified SMILES.
	 * The method makes a simplified molecule out of the imported
	 * SMILES and returns this.
	 *
	 * @param smiles the SMILES of the molecule to be imported.
	 * @return the molecule with the given SMILES.
	 *
	 * @throws MolFormatException if an error occurs during import.
	 */
	public static Molecule importCxSmiles(String smiles) throws MolFormatException {
		CxsmilesImport importer = cxsmilesImporter.get();
		Molecule molecule = importer.createMol();
		try {
			importer.readMol(smiles, molecule);
		} catch (IOException e) {
			throw new MolFormatException(e);
		}
		// Callers receive the simplified molecule, not the one that was read directly.
		return molecule.getSimplifiedMolecule();
	}
	
	
	/**
	 * Exports the given molecule to the given format.
	 * 
	 * @param mol the molecule to be exported.
	 * @param formatString the format in which the molecule should be exported.
	 * @return the exported molecule as a string.
	 *
	 * @throws MolExportException if the export fails.
	 */
	public static String export(Molecule mol, String formatString)
			throws MolExportException {
		String s = (String) getExportModule(formatString).convert(mol);
		int len = s.length();
		// Strips the trailing newline only when it is the only newline. For example "CCO\n"
		// becomes "CCO", but "a\nb\n" is returned unchanged.
		if (len > 0 && s.indexOf('\n') == len-1 ) {
			return s.substring(0, len-1);
		} else {
			return s;
		}
		
	}
	
	private static MolExportModule getExportModule(String exportFormat) throws MolExportException{
		Map<String,MolExportModule> map=exportModules.get();
		MolExportModule expmod = map.get(exportFormat);
		if(expmod!=null){
			return expmod;
		}
		// The module is opened with the format string before it is cached, so cached modules never
		// need opening again.
		expmod = MFileFormatUtil.createExportModule(exportFormat);
		expmod.open(exportFormat);
		map.put(exportFormat,expmod);
		return expmod;
	}
}
