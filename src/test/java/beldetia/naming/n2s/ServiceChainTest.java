/*
 * Starts a local HTTP server once for the class and points the JVM's http proxy properties at it,
 * so converter requests to outside hosts end up there. The server comes from compiling
 * stubs/server/StubServer.java into a temporary directory, loading it and calling its static start
 * method. The proxy values found beforehand are kept in saved and put back, or cleared, after the
 * class, and the server is then stopped. The tests cover CAS-number conversion and its cache file,
 * the webservice option, and the service URL taken from marvin.properties. A separate JVM runs
 * main to convert one name through the name import module.
 */
package beldetia.naming.n2s;

import beldetia.formats.MolInputStream;
import beldetia.marvin.io.formats.name.NameImport;
import beldetia.marvin.io.formats.name.util.CachedMap;
import beldetia.naming.Bridge;
import beldetia.naming.NameConverter;
import beldetia.naming.NameFormatException;
import beldetia.struc.Molecule;
import beldetia.util.DotfileUtil;
import com.sun.net.httpserver.HttpServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import javax.tools.ToolProvider;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import static beldetia.naming.n2s.N2SChainTest.*;
import static org.junit.Assert.*;

/** CAS numbers and the web service against the stand-in server of stubs/server, reached through the JVM proxy settings. */
public class ServiceChainTest {

	/**
	 * Shared by all tests: created in startServer and stopped in stopServer; url is its n2s
	 * address with the port it actually bound.
	 */
	private static HttpServer server;
	private static String url;
	private static final String[] PROXY = {"http.proxyHost", "http.proxyPort"};
	/**
	 * Old values of the two PROXY properties, by the same index; null means the property was unset
	 * and is cleared again afterwards.
	 */
	private static final String[] saved = new String[2];

	@BeforeClass
	public static void startServer() throws Exception {
		// Called directly because JUnit runs @BeforeClass methods only of this class and its
		// superclasses; it must come before any dot-file access, such as the CAS cache and
		// marvin.properties below.
		SystematicConverterTest.setDotdir();
		Path out = Files.createTempDirectory("stubserver");
		// The source path is relative, so the tests must run from the project root; 0 is the
		// compiler's success code, and on a runtime without a compiler getSystemJavaCompiler gives
		// null and this line fails.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", out.toString(), "stubs/server/StubServer.java"));
		// With the test class loader as parent, StubServer sees the same HttpServer class, so the
		// cast below works, and it can find OPSIN on the test class path by reflection.
		Class<?> c = new URLClassLoader(new URL[] {out.toUri().toURL()}, ServiceChainTest.class.getClassLoader()).loadClass("StubServer");
		server = (HttpServer) c.getMethod("start", int.class, Path.class).invoke(null, 0, Paths.get("stubs/server/cas-smiles.tsv"));
		// Port 0 was asked for, so the real port is read back from the bound address.
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/n2s?name=[NAME]";
		for (int i = 0; i < 2; i++) {
			saved[i] = System.getProperty(PROXY[i]);
		}
		// Set only after the old values are saved; from here plain-HTTP requests to any host reach
		// this server, which routes by path alone.
		System.setProperty(PROXY[0], "127.0.0.1");
		System.setProperty(PROXY[1], "" + server.getAddress().getPort());
	}

	@AfterClass
	public static void stopServer() {
		for (int i = 0; i < 2; i++) {
			if (saved[i] == null) {
				System.clearProperty(PROXY[i]);
			} else {
				System.setProperty(PROXY[i], saved[i]);
			}
		}
		server.stop(0);
	}

	@Test
	public void casNumbersThroughTheServer() throws Exception {
		Object m = conv("64-17-5", o -> { });
		assertEquals(smi("CCO"), can(m));
		assertEquals("CAS#", prop(m, "type"));
		// The lookup must also leave a tab-separated line for the number in naming/cas.cache under
		// the dot directory.
		assertTrue(Files.readAllLines(new File(dotdir(), "naming/cas.cache").toPath()).contains("64-17-5\tCCO"));
		assertEquals("CC(C)=O", CASNumberConverter.getPubchemSmiles("67-64-1"));
		// 1-11-1 is absent from the server's table, so the direct lookup must throw and the
		// converter must return a FilteredCase object instead of a molecule.
		assertThrows(IOException.class, () -> CASNumberConverter.getPubchemSmiles("1-11-1"));
		assertTrue(conv("1-11-1", o -> { }) instanceof NameFormatException.FilteredCase);
		assertFalse(conv("50-00-0", o -> o.casNumbers = false) instanceof Molecule);
	}

	@Test
	public void casCacheFile() throws Exception {
		File f = File.createTempFile("cas", ".cache");
		// One good row, one whose value is the text null, and a line without a tab that must not
		// break loading.
		Files.writeString(f.toPath(), "50-00-0\tC=O\n7-77-7\tnull\nno tab here\n");
		// Ends at 1 only if both keys in the file were answered from it, 7-77-7 included, whose
		// stored null counts as a known miss, and only 1-1-1 was computed and then appended.
		int[] computed = {0};
		CachedMap.CachedStringMap cache = new CachedMap.CachedStringMap(f) {
			public String compute(String s) {
				computed[0]++;
				return s.equals("1-1-1") ? "[Ar]" : null;
			}
		};
		assertEquals("C=O", cache.get("50-00-0"));
		assertNull(cache.get("7-77-7"));
		assertEquals("[Ar]", cache.get("1-1-1"));
		assertEquals(1, computed[0]);
		assertTrue(Files.readAllLines(f.toPath()).contains("1-1-1\t[Ar]"));
	}

	@Test
	public void webserviceOption() throws Exception {
		// With systematic parsing off, the structure can only come from the server's /n2s path; an
		// unknown name gets a 404 and must surface as NameFormatException.
		assertEquals(smi("CCOC(C)=O"), can(conv("ethyl acetate", o -> { o.webservice = url; o.systematic = false; })));
		assertTrue(conv("zorbyl frobnicate", o -> { o.webservice = url; o.systematic = false; }) instanceof NameFormatException);
	}

	@Test
	public void webserviceFromPropertyAndMarvinProperties() throws Exception {
		String key = "beldetia.naming.n2s.webservice";
		File props = DotfileUtil.getDotFile("marvin.properties");
		// init must copy nameIOServiceURL from this file into the system property named by key.
		Files.writeString(props.toPath(), "nameIOServiceURL=" + url + "\n");
		System.clearProperty(key);
		try {
			WebserviceNameConverter.init();
			assertEquals(url, System.getProperty(key));
			// update must append a WebserviceNameConverter with that URL as the last converter in
			// the list.
			WebserviceNameConverter.update();
			List<NameConverter> list = Bridge.getNameConverters();
			assertEquals(url, ((WebserviceNameConverter) list.get(list.size() - 1)).URL);
			assertEquals(smi("CC(C)CC(=O)O"), can(conv("3-methylbutanoic acid", o -> o.systematic = false)));
			// An empty URL must make update remove every WebserviceNameConverter.
			System.setProperty(key, "");
			WebserviceNameConverter.update();
			assertFalse(Bridge.getNameConverters().stream().anyMatch(c -> c instanceof WebserviceNameConverter));
		} finally {
			System.clearProperty(key);
			props.delete();
		}
	}

	@Test
	public void firstNameOfARunReachesTheServiceOfMarvinProperties() throws Exception {
		// A fresh dot directory and a new JVM, so the naming code is first loaded during the run;
		// no proxy is passed, and the child reaches this JVM's server through the URL in
		// marvin.properties.
		Path dir = Files.createTempDirectory("dotdir");
		Files.writeString(dir.resolve("marvin.properties"), "nameIOServiceURL=" + url + "\n");
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), "-Dbeldetia.dotdir=" + dir, ServiceChainTest.class.getName(), "propan-2-ol")
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// The child's stdout holds only the SMILES printed by main; its stderr goes to this
		// process's stderr.
		assertEquals(smi("CC(C)O"), new String(p.getInputStream().readAllBytes()).trim());
		assertEquals(0, p.waitFor());
	}

	/** In a JVM where N2S is not loaded yet, the "name" module reads its first name, converted behind the licence check with -systematic. */
	public static void main(String[] args) throws Exception {
		NameImport ni = new NameImport() {
			@Override
			public Molecule importName(String name) {
				// Each name the module reads is converted with the -systematic option applied to
				// the converter options.
				return (Molecule) conv(name, o -> NameImport.applyOption("-systematic", o));
			}
		};
		// The name itself is the input text that createMol and readMol then work on.
		ni.initMolImport(new MolInputStream(new StringReader(args[0])));
		Molecule m = ni.createMol();
		ni.readMol(m);
		System.out.println(can(m));
	}
}
