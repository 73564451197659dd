package beldetia.marvin.io.formats.name;

import beldetia.formats.ImportOption;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.license.LicenseException;
import beldetia.naming.NameFormatException;
import beldetia.naming.n2s.N2S;
import beldetia.naming.n2s.Options;
import beldetia.naming.n2s.PeptideConverter;
import beldetia.struc.Molecule;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Field;

import static org.junit.Assert.*;

/** The "name" import module as the host loads it, and its options. */
public class NameModuleImportTest {

	@BeforeClass
	public static void dotdir() throws Exception {
		beldetia.naming.n2s.SystematicConverterTest.setDotdir();
	}

	private static Options options(NameImport ni) throws Exception {
		Field f = NameImport.class.getDeclaredField("options");
		f.setAccessible(true);
		return (Options) f.get(ni);
	}

	/** A module whose conversion stands behind the licence check: the peptide converter in place of N2S.importName. */
	static class Behind extends NameImport {
		@Override
		public Molecule importName(String name) throws MolFormatException {
			N2S.getState();
			Molecule m = new PeptideConverter().convert(name);
			if (m == null) {
				throw new NameFormatException("Name could not be converted to structure: " + name);
			}
			N2S.setStateProperties(m);
			return m;
		}
	}

	/** Reads one record in a new thread, so the N2S state starts fresh as N2S.importName makes it. */
	private static Molecule read(NameImport ni, String line) throws Exception {
		Object[] out = new Object[1];
		Thread t = new Thread(() -> {
			try {
				ni.initMolImport(new MolInputStream(new StringReader(line)));
				Molecule m = ni.createMol();
				out[0] = ni.readMol(m) ? m : null;
			} catch (Exception e) {
				out[0] = e;
			}
		});
		t.start();
		t.join();
		if (out[0] instanceof Exception) {
			throw (Exception) out[0];
		}
		return (Molecule) out[0];
	}

	@Test
	public void hostRefusesWithoutLicence() throws Exception {
		assertThrows(LicenseException.class, () -> MolImporter.importMol("ethanol", "name"));
		assertThrows(LicenseException.class, () -> MolImporter.importMol("ethanol", "name:ocr,+opsin"));
		NameImport ni = new NameImport();
		assertFalse(ni.isLicensed());
		ni.setOptions("fid,fscore");
		Molecule m = ni.createMol();
		ni.initMolImport(new MolInputStream(new StringReader("ethanol\t17\t0.5\textra\n")));
		assertThrows(LicenseException.class, () -> ni.readMol(m));
		assertEquals("17", m.getProperty("id"));
		assertEquals("0.5", m.getProperty("score"));
		assertEquals("extra", m.getProperty("field_3"));
	}

	@Test
	public void optionStrings() throws Exception {
		Options o = options(new NameImport());
		assertNull(o);
		assertTrue(NameImport.applyOption("+opsin", o = new Options(null, false, false, 5, true, false)));
		assertEquals(Options.OnOffDefault.On, o.opsin);
		assertTrue(NameImport.applyOption("opsin", o));
		assertEquals(Options.OnOffDefault.Default, o.opsin);
		assertTrue(NameImport.applyOption("-opsin", o));
		assertEquals(Options.OnOffDefault.Off, o.opsin);
		assertFalse(NameImport.applyOption("frobnicate", o));

		NameImport ni = new NameImport();
		ni.setOptions("licenseEnvironment=x,-systematic,ocr,exemplified,groups,dict=/tmp/d.smi,terms=/tmp/t.txt,"
				+ "webservice=http://127.0.0.1:1/n2s?name=[NAME],dataMining,ambiguous,-elements,nextgen");
		o = options(ni);
		assertEquals(Boolean.FALSE, o.systematic);
		assertTrue(o.ocrCorrection && o.exemplified && o.convertGroups && o.dataMining);
		assertEquals("/tmp/d.smi", o.userDictPath);
		assertEquals("/tmp/t.txt", o.termDictionary);
		assertEquals("http://127.0.0.1:1/n2s?name=[NAME]", o.webservice);
		assertEquals(Options.OnOffDefault.Off, o.convertElements);
		ni.setOptions(null);
		assertFalse(options(ni).dataMining);

		assertThrows(IllegalArgumentException.class, () -> ni.setOptions("ocr,bogus"));
		assertThrows(RuntimeException.class, () -> ni.setOptions("ambiguous=5"));
	}

	@Test
	public void propertiesCopiedAndIgnoreErrors() throws Exception {
		NameImport ni = new Behind();
		ni.setOptions("fseq");
		Molecule m = read(ni, "Ala-Gly\tP1\n");
		assertEquals("Ala-Gly", m.getName());
		assertEquals("peptide", m.getProperty("type"));
		assertEquals("P1", m.getProperty("seq"));
		assertEquals(10, m.getAtomCount());

		assertThrows(NameFormatException.class, () -> read(ni, "Xyz-Qqq\n"));
		ni.setOptions("ignoreErrors");
		m = read(ni, "Xyz-Qqq\n");
		assertEquals(0, m.getAtomCount());
		assertTrue(String.valueOf(m.getProperty("Exception")).contains("Not a peptide: XyzQqq"));
	}

	@Test
	public void builderOptionsAreModuleOptions() throws Exception {
		NameImportOptions opts = NameImportOptions.builder().ocrCorrection(true).disableGroupConversion(true)
				.dictionaryPath(new File("/tmp/d.smi")).build();
		assertTrue(opts.ocrCorrection() && opts.disableGroupConversion() && !opts.disableElementNameConversion());
		assertEquals(new File("/tmp/d.smi"), opts.dictionaryPath());
		assertEquals("name", NameImportOptions.class.getAnnotation(beldetia.formats.ImportFormat.class).name());
		for (Field f : NameImportOptions.class.getDeclaredFields()) {
			ImportOption io = f.getAnnotation(ImportOption.class);
			if (io != null) {
				assertTrue(io.string(), NameImport.applyOption(String.format(io.string(), "/tmp/d.smi"), new Options(null, false, false, 5, true, false)));
			}
		}
	}
}
