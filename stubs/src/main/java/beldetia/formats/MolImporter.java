// Stand-in for the maker's toolkit, written for this project (the toolkit itself cannot be had).
package beldetia.formats;

import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.formats.peptide.AminoAcidSource;
import beldetia.struc.CdkBridge;
import beldetia.struc.Molecule;
import beldetia.util.IO;
import org.openscience.cdk.exception.InvalidSmilesException;
import org.openscience.cdk.io.iterator.IteratingSDFReader;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

/**
 * Reads molecules from text or from a file. Text formats: smiles, cxsmiles, inchi, mol/sdf,
 * CML/XML (null = detected), "peptide:3" (three-letter amino-acid codes) and any format served by
 * an import module beldetia.marvin.io.formats.F.FImport ("name[:options]").
 */
public class MolImporter {

	private final BufferedReader reader;
	private final IteratingSDFReader sdfReader;
	private final SmilesParser smilesParser = new SmilesParser(SilentChemObjectBuilder.getInstance());

	/** Opens an SDF/MOL file (by its extension .sdf, .sd or .mol) or a SMILES file, one molecule and optional name a line. */
	public MolImporter(String fileName) throws IOException {
		reader = new BufferedReader(IO.readerDetectingBOM(IO.fileInputStream(new java.io.File(fileName))));
		String lower = fileName.toLowerCase();
		if (lower.endsWith(".sdf") || lower.endsWith(".sd") || lower.endsWith(".mol")) {
			sdfReader = new IteratingSDFReader(reader, SilentChemObjectBuilder.getInstance());
			sdfReader.setSkip(true); // an unreadable record is logged and skipped instead of ending the file
		} else {
			sdfReader = null;
		}
	}

	/** Closes the file. */
	public void close() throws IOException {
		if (sdfReader != null)
			sdfReader.close();
		reader.close();
	}

	/** The next molecule of the file with its name (and SDF fields as properties); null at end. */
	public Molecule read() throws IOException {
		if (sdfReader != null) {
			if (!sdfReader.hasNext()) {
				sdfReader.close();
				return null;
			}
			return CdkBridge.fromCdk(sdfReader.next());
		}
		String line;
		do {
			line = reader.readLine();
			if (line == null) {
				reader.close();
				return null;
			}
		} while (line.trim().isEmpty());
		try {
			// The parser keeps the text after the SMILES (and its |...| extension) as the title.
			return CdkBridge.fromCdk(smilesParser.parseSmiles(line.trim()));
		} catch (InvalidSmilesException e) {
			throw new MolFormatException("Invalid SMILES line: " + line, e);
		}
	}

	public static Molecule importMol(String text) throws MolFormatException {
		return importMol(text, null);
	}

	public static Molecule importMol(String text, String format) throws MolFormatException {
		if (text == null) {
			throw new MolFormatException("No molecule text");
		}
		String name = format == null ? null : format.split(":", 2)[0].trim().toLowerCase();
		String options = format != null && format.indexOf(':') >= 0 ? format.substring(format.indexOf(':') + 1) : null;
		Molecule mol = new Molecule();
		if (name == null || name.equals("smiles") || name.equals("cxsmiles") || name.equals("inchi")
				|| name.equals("mol") || name.equals("sdf") || name.equals("mrv") || name.equals("cml")) {
			CdkBridge.read(text, name, mol);
		} else if (name.equals("peptide")) {
			CdkBridge.read(peptideSmiles(text), "smiles", mol);
		} else {
			MolImportModule module = loadModule(name);
			module.setOptions(options);
			mol = module.createMol();
			try {
				module.initMolImport(new MolInputStream(new StringReader(text)));
				if (!module.readMol(mol)) {
					throw new MolFormatException("No molecule in input");
				}
			} catch (MolFormatException e) {
				throw e;
			} catch (IOException e) {
				throw new MolFormatException(e);
			}
		}
		return mol;
	}

	private static MolImportModule loadModule(String name) throws MolFormatException {
		String cls = "beldetia.marvin.io.formats." + name + "." + Character.toUpperCase(name.charAt(0)) + name.substring(1) + "Import";
		try {
			return Class.forName(cls).asSubclass(MolImportModule.class).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new MolFormatException("Unknown format: " + name, e);
		}
	}

	/** Joins residues ("AlaGly" or "Ala-Gly") with amide bonds: each carboxyl O but the last gives way to the next N. */
	private static String peptideSmiles(String text) throws MolFormatException {
		String codes = text.trim().replace("-", "");
		if (codes.isEmpty() || codes.length() % 3 != 0) {
			throw new MolFormatException("Not a sequence of three-letter amino-acid codes: " + text);
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < codes.length(); i += 3) {
			String smiles = AminoAcidSource.getInstance().getSmiles(codes.substring(i, i + 3));
			if (smiles == null) {
				throw new MolFormatException("Unknown amino acid: " + codes.substring(i, i + 3));
			}
			sb.append(i + 3 < codes.length() ? smiles.substring(0, smiles.length() - 1) : smiles);
		}
		return sb.toString();
	}
}
