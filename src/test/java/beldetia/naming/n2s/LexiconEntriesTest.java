package beldetia.naming.n2s;

import org.junit.BeforeClass;
import org.junit.Test;

import static beldetia.naming.n2s.SystematicConverterTest.same;
import static org.junit.Assert.*;

/** Lexicon lines for the keys, entry kinds and endings that the code reads by name. */
public class LexiconEntriesTest {

	@BeforeClass
	public static void setDotdir() throws Exception {
		SystematicConverterTest.setDotdir();
	}

	@Test
	public void keysTestedByName() throws Exception {
		same("4-chloroanisole", "COc1ccc(Cl)cc1");
		same("p-xylene", "Cc1ccc(C)cc1");
		same("1-boc-piperidine", "CC(C)(C)OC(=O)N1CCCCC1");
		same("triphenylcarbinol", "OC(c1ccccc1)(c1ccccc1)c1ccccc1");
		same("trimethyl borate", "COB(OC)OC");
		same("butane-2,3-dione monoxime", "CC(=O)C(C)=NO");
		same("sodium nitrite", "[Na+].[O-]N=O");
		same("1-oxidothiolane", "O=S1CCCC1");
		same("19-norandrost-4-ene-3,17-dione", "C[C@]12CC[C@H]3[C@@H](CCC4=CC(=O)CC[C@H]34)[C@@H]1CCC2=O");
		same("calcium sulfate hemihydrate", "[Ca+2].[O-]S([O-])(=O)=O.O");
		try {
			SystematicConverterTest.convert("acetonato");
			fail("acetonato");
		} catch (beldetia.naming.NameFormatException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("acetonate is not supported"));
		}
	}

	@Test
	public void entryKinds() throws Exception {
		same("alanine", "C[C@H](N)C(O)=O");
		same("beta-D-glucose", "OC[C@H]1O[C@@H](O)[C@H](O)[C@@H](O)[C@@H]1O");
		same("1,6-anhydro-beta-D-glucose", "[C@H]12O[C@H](CO1)[C@@H](O)[C@H](O)[C@H]2O");
		same("adenosine", "Nc1ncnc2n(cnc12)[C@@H]1O[C@H](CO)[C@@H](O)[C@H]1O");
		same("2'-deoxyadenosine", "Nc1ncnc2n(cnc12)[C@H]1C[C@H](O)[C@@H](CO)O1");
		same("alkylbenzene", "*c1ccccc1");
		assertEquals("generic", N2SChainTest.prop(N2SChainTest.conv("alkylbenzene", o -> { }), "type"));
		assertNull(N2SChainTest.conv("alkylbenzene", o -> o.specificOnly = true));
	}

	@Test
	public void chargeEndings() throws Exception {
		same("methylium", "[CH3+]");
		same("boranuide", "[BH4-]");
	}
}
