/*
 * Builds a tab-separated dictionary of names that the systematic name importer cannot convert.
 * Every argument except the last is read as a structure file, and the last is the output file.
 * Each record's name is split on ';', normalized, and tried through a time-limited systematic
 * import. Names that import are only compared and counted. Names that fail and are at most 20
 * characters are keyed in a static map to the record's CXSMILES and written as
 * "SMILES<TAB>name;name". All counters, the map and the writer are static and shared, so main must
 * open the writer before any molecule is processed.
 */
package beldetia.marvin.io.formats.name.nameimport;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.formats.name.nameexport.TimeLimitedTask;
import beldetia.naming.n2s.N2S;
import beldetia.naming.n2s.Options;
import beldetia.struc.Molecule;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads named structures and writes the names that cannot be imported
 * systematically into a tab-separated table of SMILES and names.
 *
 */
public class DictionaryConverter {
	/**
	 * Counts every record read, including those that have no name.
	 */
	static int structureCount = 0;
	static int nameCount = 0;
	static int systematicCount = 0;
	static int disagreeCount = 0;
	/**
	 * Counts non-importable names longer than 20 characters, which are dropped.
	 */
	static int longNameCount = 0;
	static BufferedWriter writer;

	public static void main(String[] args) throws IOException {
		// The output path is taken from the last argument, so at least one argument is required.
		String outputFileName = args[args.length-1];
		writer = new BufferedWriter(new FileWriter(outputFileName));
		for (int i = 0; i < args.length - 1; i++) {
			processFile(args[i]);
		}
		writer.close();
	}

	private static void processFile(String fileName) throws IOException, MolFormatException {
		MolImporter importer = new MolImporter(fileName);
		try {
			Molecule molecule;
			while ((molecule = importer.read()) != null) {
				processMolecule(molecule);
			}
		} finally {
			importer.close();
		}
	}

	/**
	 * Tries the "synonym" property first, then "NAME", then the molecule's own name. An empty
	 * property counts as missing.
	 */
	static String getMoleculeName(Molecule molecule) {
		String name = molecule.getProperty("synonym");
		if (name != null && name.length() > 0) {
			return name;
		}
		name = molecule.getProperty("NAME");
		if (name != null && name.length() > 0) {
			return name;
		}
		name = molecule.getName();
		return name;
	}


	/**
	 * Maps a normalized name to the first CXSMILES seen for it. A later structure with the same
	 * name replaces the stored one, because put always overwrites.
	 */
	static HashMap structureByName = new HashMap();

	static void processMolecule(Molecule molecule) throws IOException {
		structureCount++;
		String namesMerged = null;
		String smilesMerged = null;
		String moleculeName = getMoleculeName(molecule);
		// A molecule with an empty or no name is still counted in structureCount but contributes
		// no names.
		if (moleculeName == null || moleculeName.equals("")) {
			return;
		}
		String[] names = moleculeName.split(";");
		for (int n = 0; n < names.length; n++) {
			String name = names[n];
			nameCount++;
			name = Standardize.toLowerCase(name);
			Molecule imported = parseSystematicName(name);
			if (imported != null) {
				recordSystematicMatch(name, molecule, imported);
			} else {
				// Example: a 25-character name that fails to import is counted here and then
				// skipped without being exported.
				if (name.length() > 20) {
					longNameCount++;
					continue;
				}
				// SMILES is exported once per record, and only when the first name that needs it
				// appears. On export failure the record is abandoned and its progress line is not
				// printed.
				if (smilesMerged == null) {
					smilesMerged = exportCxSmiles(molecule);
					if (smilesMerged == null) return;
					if (smilesMerged.equals("")) return;
				}
				// When the name was already stored with identical SMILES, it is skipped so that it
				// is not written twice. When the SMILES differ, the conflict goes to stderr and
				// the name is still written.
				String previousStructure = (String)structureByName.put(name, smilesMerged);
				if (previousStructure != null) {
					if (!previousStructure.equals(smilesMerged)) {
						System.err.println("Conflicting structures for '" + name + "' :\n" + previousStructure + "\n" + smilesMerged + "\n");
					} else {
						continue;
					}
				}
				if (namesMerged == null) {
					namesMerged = name;
				} else {
					namesMerged = namesMerged + ";" + name;
				}
			}
		}
		System.out.println(structureCount + " structures" + '\t' +
											 systematicCount + "/" + nameCount + " systematic" + '\t' +
											 disagreeCount + "/" + nameCount + " disagree" + '\t' +
											 longNameCount + " long");

		if (namesMerged != null) {
			writer.write(smilesMerged + '\t' + namesMerged + '\n');
			// Flushing after each line keeps the output file current while the run is still going.
			writer.flush();
		}
	}

	/**
	 * Mutates the given molecule by clearing atom maps and ungrouping S-groups before export.
	 * Returns null when export throws.
	 */
	private static String exportCxSmiles(Molecule molecule) {
		String smiles;
		clearAtomMaps(molecule);
		molecule.ungroupSgroups();
		try {
			smiles = molecule.exportToFormat("cxsmiles:u-eH");
		} catch (MolExportException e) {
			e.printStackTrace();
			return null;
		}
		return smiles;
	}

	private static void recordSystematicMatch(String name, Molecule molecule, Molecule imported) {
		if (beldetia.marvin.io.formats.name.nameexport.Util.equal(imported, molecule)) {
			systematicCount++;
			System.out.println("Can import systematically: " + name);
		} else {
			disagreeCount++;
		}
	}

	private static void clearAtomMaps(Molecule molecule) {
		// Counts down from the last atom index to 0, setting every atom map to 0.
		for (int i = molecule.getAtomCount(); --i >=0; ) {
			molecule.getAtom(i).setAtomMap(0);
		}
	}

	/**
	 * Exceptions thrown inside the import become null. Exceptions from getResult are logged to
	 * stdout and also yield null.
	 */
	static Molecule parseSystematicName(final String name) {
		try {
			return (Molecule)(new TimeLimitedTask(5000, new TimeLimitedTask.Function(){

				public Object run() {
					try {
						return N2S.importName(name, new Options(Boolean.TRUE, false, false, 5, true, false), "");
					} catch (Exception ex) {
						return null;
					}
				}
			}) ).getResult();
		} catch (Exception e) {
			System.out.println("Exception while importing: " + name);
			e.printStackTrace();
			return null;
		}
	}
}
