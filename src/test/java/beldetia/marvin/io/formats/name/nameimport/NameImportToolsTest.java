package beldetia.marvin.io.formats.name.nameimport;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.naming.NamePrefixException;
import beldetia.struc.Molecule;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class NameImportToolsTest {

	static File dir;

	@BeforeClass
	public static void dotDir() throws Exception {
		dir = Files.createTempDirectory("dot").toFile();
		System.setProperty("beldetia.dotdir", dir.getPath());
	}

	/** Every word goes through N2S.importName, whose licence check refuses: no hit. */
	@Test
	public void extractorRefusedByLicenceCheck() {
		assertNull(Extractor.extractFirstStructure("Benzene and toluenes."));
	}

	/** A hit grows to the left until a phrase fails; a plural falls back to its singular. */
	@Test
	public void extractorGrowsPhrasesAndStripsPlurals() throws IOException {
		final Map<String, String> smiles = Map.of("acid", "O", "acetic acid", "CC(O)=O",
				"glacial acetic acid", "CC(O)=O", "toluene", "Cc1ccccc1");
		final List<String> found = new ArrayList<String>();
		new Extractor(new StringReader("In glacial acetic acid, with toluenes.")) {
			Molecule importName(String name) {
				try {
					return smiles.containsKey(name) ? MolImporter.importMol(smiles.get(name), "smiles") : null;
				} catch (MolFormatException e) {
					throw new AssertionError(e);
				}
			}

			Hit findHit(String word) {
				Hit hit = super.findHit(word);
				if (hit != null) found.add(hit.name);
				return hit;
			}
		}.scanLines();
		assertEquals(Arrays.asList("glacial acetic acid", "toluenes"), found);
	}

	/** Behind the licence check no name converts systematically, so the short ones form the table; a nameless structure adds none. */
	@Test
	public void dictionaryConverterWritesTable() throws IOException {
		File in = new File(dir, "in.smi"), out = new File(dir, "out.txt");
		Files.write(in.toPath(), Arrays.asList("CCO\tEthanol;ethyl alcohol", "CCN",
				"CC(O)=O\tacetic acid;a name of more than twenty characters", "CCO\tethanol"));
		DictionaryConverter.main(new String[] {in.getPath(), out.getPath()});
		List<String> lines = Files.readAllLines(out.toPath());
		assertEquals(2, lines.size());
		assertTrue(lines.get(0), lines.get(0).endsWith("\tethanol;ethyl alcohol"));
		assertTrue(lines.get(1), lines.get(1).endsWith("\tacetic acid"));
	}

	@Test
	public void traditionalDictionaryLooksUpNames() throws NamePrefixException {
		TraditionalDictionary dict = TraditionalDictionary.instance;
		dict.setPrefixMode(true);
		assertEquals(7, dict.find("toluene").getAtomCount());
		assertNull(dict.convert("can"));
		try {
			dict.find("acetic");
			fail();
		} catch (NamePrefixException e) {
		}
		dict.setPrefixMode(false);
		assertNull(dict.find("acetic"));
	}

	/** A failed read of the dictionary finds nothing. */
	@Test
	public void dictionaryReadError() throws Exception {
		Dictionary dict = new Dictionary(new File(dir, "dict.smi").getPath(), Dictionary.Type.USER) {
			void loadEntries(HashMap<String, String> map, boolean prefix) throws IOException {
				throw new IOException("read error");
			}
		};
		dict.setPrefixMode(true);
		assertNull(dict.convert("ethanol"));
	}

	@Test
	public void missingInputFiles() throws Exception {
		try {
			new Extractor("no-such-file.txt");
			fail();
		} catch (FileNotFoundException e) {
		}
		try {
			DictionaryConverter.main(new String[] {"no-such-file.smi", new File(dir, "none.txt").getPath()});
			fail();
		} catch (IOException e) {
		}
	}
}
