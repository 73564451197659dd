package beldetia.naming.n2s;

import beldetia.license.LicenseException;
import beldetia.naming.Bridge;
import beldetia.naming.NameConverter;
import beldetia.naming.NameConverters;
import beldetia.naming.NameFormatException;
import beldetia.naming.NamePrefixException;
import beldetia.naming.n2s.lex.data.IonNumber;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.struc.Molecule;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.smiles.SmilesParser;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.Assert.*;

/** The converter chain of N2S, run from behind the licence check with a fresh State per name. */
public class N2SChainTest {

	interface Call {
		Molecule call(String name) throws Exception;
	}

	@BeforeClass
	public static void setDotdir() throws Exception {
		SystematicConverterTest.setDotdir();
	}

	/** What N2S.importName does after the licence check: convert, filter, NamePrefixException in data mining. */
	public static Object conv(String name, Consumer<Options> opt) {
		return run(n -> {
			Molecule m = (Molecule) priv(N2S.getOptions().ocrCorrection ? "importWithOcrCorrection" : "importName", n);
			if (!(Boolean) priv("filter", m, N2S.getOptions())) {
				return m;
			}
			if (N2S.getOptions().dataMining) {
				throw new NamePrefixException(n);
			}
			return null;
		}, name, opt);
	}

	/** Runs c in a new thread, so N2S.getState() starts fresh; returns the molecule or the exception. */
	static Object run(Call c, String name, Consumer<Options> opt) {
		Object[] out = new Object[1];
		Thread t = new Thread(() -> {
			try {
				opt.accept(N2S.getOptions());
				out[0] = c.call(name);
			} catch (Exception e) {
				out[0] = e;
			}
		});
		t.start();
		try {
			t.join();
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		return out[0];
	}

	static Object priv(String method, Object... args) throws Exception {
		for (Method m : N2S.class.getDeclaredMethods()) {
			if (m.getName().equals(method) && m.getParameterCount() == args.length && !m.getReturnType().equals(void.class)
					&& (args.length != 1 || m.getParameterTypes()[0] == String.class)) {
				m.setAccessible(true);
				try {
					return m.invoke(null, args);
				} catch (InvocationTargetException e) {
					throw (Exception) e.getCause();
				}
			}
		}
		throw new NoSuchMethodException(method);
	}

	/** Canonical SMILES of a result (the exception text if the result is one). */
	static String can(Object result) throws Exception {
		return result instanceof Molecule ? smi(((Molecule) result).toFormat("smiles")) : String.valueOf(result);
	}

	static String smi(String smiles) throws Exception {
		return new SmilesGenerator(SmiFlavor.Unique).create(new SmilesParser(SilentChemObjectBuilder.getInstance()).parseSmiles(smiles));
	}

	static Object prop(Object mol, String key) {
		return mol instanceof Molecule ? ((Molecule) mol).properties().getObject(key) : mol;
	}

	static File dotdir() {
		return new File(Dictionary.USER_PATH).getParentFile();
	}

	@Test
	public void licenceRefusesEveryEntry() {
		assertThrows(LicenseException.class, () -> N2S.importName("ethanol", new Options(), ""));
		assertThrows(LicenseException.class, () -> N2S.main(new String[] {"ethanol"}));
		assertThrows(LicenseException.class, () -> SystematicNameConverter.main(new String[] {"ethanol"}));
		assertThrows(LicenseException.class, () -> Dictionary.getTraditionalNames());
	}

	@Test
	public void userDictionaryFromDotFolderAndDictOption() throws Exception {
		Files.writeString(new File(Dictionary.USER_PATH).toPath(), "CCO\tgrain alcohol;spirit of wine\nCC(=O)O\tacetic acid\n");
		N2S.reloadUserDefineDictionary();
		Object m = conv("grain alcohol", o -> { });
		assertEquals(smi("CCO"), can(m));
		assertEquals("custom", prop(m, "type"));
		assertTrue(conv("acetic", o -> o.dataMining = true) instanceof NamePrefixException);

		File dict = File.createTempFile("dict", ".smi");
		Files.writeString(dict.toPath(), "#SMILES\tID\tNAME\nOCC(O)CO\t7\tglycerin\n");
		String path = dict.getPath();
		assertEquals(smi("OCC(O)CO"), can(conv("glycerin", o -> o.userDictPath = path)));
		assertFalse(conv("grain alcohol", o -> o.userDictPath = path) instanceof Molecule);
		assertTrue(conv("no such substance", o -> o.systematic = false) instanceof NameFormatException);

		String userPath = Dictionary.USER_PATH;
		Dictionary.USER_PATH = null;  // no dot file
		try {
			assertEquals(smi("CCO"), can(conv("ethanol", o -> { })));
		} finally {
			Dictionary.USER_PATH = userPath;
		}
	}

	@Test
	public void dictionaryTableOverwrite() {
		DictionaryTable table = new DictionaryTable();
		table.addDictionary("/beldetia/naming/n2s/dictionary", false, false);
		table.addDictionary("/beldetia/marvin/io/formats/name/nameimport/traditional-dict", true, false);
		assertEquals("c1ccccc1", table.get("benzene"));
	}

	@Test
	public void elementsIonsAndTheirFilters() throws Exception {
		Object na = conv("sodium", o -> { });
		assertEquals(smi("[Na]"), can(na));
		assertEquals("element", prop(na, "type"));
		assertEquals(13, ((Molecule) conv("(13)carbon", o -> { })).getAtom(0).getMassno());
		assertEquals(smi("[Fe]"), can(conv("iron(III)", o -> { })));
		assertTrue(conv("sodium", o -> o.convertElements = Options.OnOffDefault.Off) instanceof NameFormatException.FilteredCase);
		assertEquals(smi("[Na]"), can(conv("sodium", o -> o.convertElements = Options.OnOffDefault.Default)));

		Object ion = conv("Fe3+", o -> o.convertIons = true);
		assertEquals(smi("[Fe+3]"), can(ion));
		assertEquals("ion", prop(ion, "type"));
		assertEquals(smi("[Cl-]"), can(conv("Cl-", o -> o.convertIons = true)));
		assertTrue(conv("Na+", o -> o.convertIons = false) instanceof NameFormatException.FilteredCase);
		assertTrue(UtilLegacy.isIonNumbering(LocantList.create(new IonNumber(3))));
		assertFalse(UtilLegacy.isIonNumbering(LocantList.simpleList(1, 2)));
	}

	@Test
	public void peptidesFromThreeLetterCodes() throws Exception {
		Object m = conv("Ala-Gly", o -> { });
		assertEquals(smi("CC(N)C(=O)NCC(=O)O"), can(m));
		assertEquals("peptide", prop(m, "type"));
		assertEquals(smi("NCC(=O)NCC(=O)NCC(=O)O"), can(conv("GlyGlyGly", o -> { })));
		assertTrue(conv("Ala", o -> o.convertGroups = false) instanceof NameFormatException.FilteredCase);
	}

	@Test
	public void traditionalDictionaryIsPresentAndEmpty() throws Exception {
		assertTrue(Dictionary.getTraditionalDict().getDict().isEmpty());
		assertNull(Dictionary.getTraditionalDict().convert("water"));
		assertTrue(Bridge.getNameConverters().contains(Dictionary.getTraditionalDict()));
	}

	@Test
	public void systematicNames() throws Exception {
		Object m = conv("2-methylpropan-1-ol", o -> o.systematic = true);
		assertEquals(smi("CC(CO)C"), can(m));
		assertEquals("systematic", prop(m, "type"));
		assertEquals(smi("CCO"), can(conv("ethanol", o -> { })));
	}

	@Test
	public void opsinFromTheClassPath() throws Exception {
		Object m = conv("2-methylpropan-1-ol", o -> o.opsin = Options.OnOffDefault.On);
		assertEquals(smi("CC(CO)C"), can(m));
		assertEquals("opsin", prop(m, "type"));
		assertEquals("opsin", prop(conv("2,2,4-trimethylpentane", o -> o.opsin = Options.OnOffDefault.Default), "type"));
		assertTrue(conv("2,2,4-trimethylpentane", o -> o.systematic = false) instanceof NameFormatException);
	}

	@Test
	public void termList() throws Exception {
		File terms = File.createTempFile("terms", ".txt");
		Files.writeString(terms.toPath(), "sodium lauryl sulfate\tsodium dodecyl sulfate\nbrine\n");
		String path = terms.getPath();
		Object m = conv("sodium lauryl sulfate", o -> o.termDictionary = path);
		assertEquals(0, ((Molecule) m).getAtomCount());
		assertEquals("term", prop(m, "type"));
		assertEquals("sodium dodecyl sulfate", prop(m, "match"));
		assertTrue(conv("sodium lauryl", o -> o.termDictionary = path) instanceof NamePrefixException);
		Object missing = conv("brine", o -> o.termDictionary = path + ".missing");
		assertTrue(missing instanceof NameFormatException && ((Exception) missing).getCause() instanceof java.io.FileNotFoundException);
	}

	@Test
	public void candidateMode() throws Exception {
		Object m = conv("2-zorbylethyl-frobnicamide", o -> o.candidate = true);
		assertEquals(0, ((Molecule) m).getAtomCount());
		assertEquals("2-zorbylethyl-frobnicamide", ((Molecule) m).getName());
		assertTrue(conv("zorbyl frobnicamide", o -> o.candidate = true) instanceof NameFormatException);
		assertTrue(conv("ethanol", o -> o.candidate = true) instanceof NamePrefixException);
	}

	@Test
	public void ocrCorrectionStages() throws Exception {
		assertEquals(smi("CC(CO)C"), can(conv("2-methylpropan-l-ol", o -> { o.ocrCorrection = true; o.opsin = Options.OnOffDefault.On; })));
		assertEquals(smi("CC(CO)C"), can(conv("2-rnethylpropan-1-ol", o -> { o.ocrCorrection = true; o.opsin = Options.OnOffDefault.On; })));
		assertFalse(conv("2-rnethylpropan-1-ol", o -> o.opsin = Options.OnOffDefault.On) instanceof Molecule);
	}

	@Test
	public void optionFilters() throws Exception {
		Files.writeString(new File(Dictionary.USER_PATH).toPath(), "CCO\tgrain alcohol\n*C(=O)OCC\tethyl ester\n");
		N2S.reloadUserDefineDictionary();
		assertNull(conv("grain alcohol", o -> o.exemplified = true));
		assertTrue(conv("grain alcohol", o -> { o.exemplified = true; o.dataMining = true; }) instanceof NamePrefixException);
		assertNull(conv("methyl", o -> o.convertGroups = false));
		assertTrue(conv("methyl", o -> { }) instanceof Molecule);
		assertNull(conv("ethyl ester", o -> o.specificOnly = true));
		assertTrue(conv("ethyl ester", o -> { }) instanceof Molecule);
	}

	@Test
	public void convertersAddedAndRemoved() throws Exception {
		Molecule frob = Util.newMolecule();
		NameConverter extra = new NameConverter() {
			public Molecule convert(String s) {
				return s.equals("frobnitz") ? frob : null;
			}

			public boolean setPrefixMode(boolean b) {
				return true;
			}
		};
		NameConverters.add(extra, -250);
		List<NameConverter> list = Bridge.getNameConverters();
		assertEquals(list.indexOf(Dictionary.getTraditionalDict()) + 1, list.indexOf(extra));
		assertSame(frob, conv("frobnitz", o -> { }));
		assertTrue(NameConverters.remove(extra));
		assertFalse(Bridge.getNameConverters().contains(extra));
		assertFalse(conv("frobnitz", o -> { }) instanceof Molecule);
		assertSame(frob, run(n -> {
			NameConverters.addThreadLocal(extra, 0);
			return N2S.importSingleName(n);
		}, "frobnitz", o -> { }));
		assertFalse(conv("frobnitz", o -> { }) instanceof Molecule);
	}
}
