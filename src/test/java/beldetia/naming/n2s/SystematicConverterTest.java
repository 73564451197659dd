/*
 * Converts names through Standardize.get and then SystematicConverter.convert, and judges the
 * result by comparing its unique SMILES ("smiles:u") with that of an expected SMILES. One test
 * reads name-tab-SMILES rows from the class path resource systematic-names.tsv and reports every
 * mismatch at once. Others list names that must be refused with NameFormatException and characters
 * the lexer must reject. The rest are single cases grouped by construct, where same fails either
 * on the assertion or on the exception the converter throws.
 */
package beldetia.naming.n2s;

import beldetia.formats.MolImporter;
import beldetia.naming.NameFormatException;
import beldetia.struc.Molecule;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

/** The systematic path (lexer, RevolutionParser, Str tree) run through SystematicConverter. */
public class SystematicConverterTest {

	@BeforeClass
	public static void setDotdir() throws Exception {
		// Sets a temporary dot directory only when none is given, so a -Dbeldetia.dotdir on the
		// command line, as in ServiceChainTest's child JVM, wins; ServiceChainTest also calls this
		// directly.
		if (System.getProperty("beldetia.dotdir") == null)
			System.setProperty("beldetia.dotdir", Files.createTempDirectory("dotdir").toString());
	}

	static Molecule convert(String name) throws NameFormatException {
		return new SystematicConverter().convert(Standardize.get(name, false, true));
	}

	static String canonical(Molecule m) throws Exception {
		// Both sides of every comparison go through this one writer, so that one structure written
		// in different ways is compared in a single form.
		return m.toFormat("smiles:u");
	}

	static String canonical(String smiles) throws Exception {
		return canonical(MolImporter.importMol(smiles, "smiles"));
	}

	static void same(String name, String smiles) throws Exception {
		// The name is the assertion message, so a failure shows which case broke.
		assertEquals(name, canonical(smiles), canonical(convert(name)));
	}

	@Test
	public void systematicNames() throws Exception {
		// Failures are collected rather than asserted one at a time, so one run lists every wrong
		// row.
		List<String> failed = new ArrayList<String>();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(
				getClass().getResourceAsStream("/systematic-names.tsv"), StandardCharsets.UTF_8))) {
			for (String line; (line = r.readLine()) != null; ) {
				// Comment and empty lines are skipped; a row without a tab makes f[1] throw inside
				// the try below and is recorded as a failure.
				if (line.startsWith("#") || line.isEmpty())
					continue;
				String[] f = line.split("\t");
				try {
					// Both conversions sit inside the try, so an invalid expected SMILES also
					// counts as a failed row instead of ending the test.
					String got = canonical(convert(f[0]));
					if (!got.equals(canonical(f[1])))
						failed.add(f[0] + " -> " + got);
				} catch (Exception e) {
					failed.add(f[0] + " -> " + e);
				}
			}
		}
		assertTrue(failed.toString(), failed.isEmpty());
	}

	@Test
	public void reportedErrors() {
		// Each name must throw NameFormatException; a conversion that returns reaches fail, and an
		// exception of any other type ends the test.
		for (String name : new String[]{"2-methylfoobarane", "2,3-methylbutane", "7-methylpropane", "propan-1,2-ol",
				"cyclohexadiene", "cyclopentadienyl", "sodium sulfide", "methylsulfonylmethane", "2-chloropropane in ethanol"}) {
			try {
				convert(name);
				fail(name);
			} catch (NameFormatException e) {
				// expected
			}
		}
	}

	@Test
	public void charactersTheLexerTableDoesNotHold() throws Exception {
		// code 128 is refused like 129, past the end of the lexer's table
		for (String name : new String[]{"ethan\u0080ol", "ethan\u0081ol"}) {
			try {
				convert(name);
				fail(name);
			} catch (NameImportException e) {
				// The message quotes the name from the bad character on: "ethan" has 5 characters,
				// so substring(5) is that character followed by "ol".
				assertEquals(name, "Unrecognized name format: '" + name.substring(5) + "'", e.getMessage());
			}
		}
		// the ligature lexes as "fl", also where the name stops inside a multi-word entry
		try {
			convert("\uFB02uoroaspartic");
			fail();
		} catch (beldetia.naming.NamePrefixException e) {
			// The prefix carried by the exception holds the spelled-out "fl", not the ligature.
			assertEquals("fluoroaspartic", e.getPrefix());
		}
	}

	@Test
	public void ringCisTrans() throws Exception {
		// Ring cis/trans must come out as the relative configuration of the two ring
		// stereocentres.
		same("cis-1,2-dimethylcyclohexane", "C[C@H]1CCCC[C@H]1C");
		same("trans-cyclohexane-1,4-diol", "O[C@H]1CC[C@H](O)CC1");
		same("trans-1,2-dichlorocyclopropane", "C1[C@@H]([C@H]1Cl)Cl");
	}

	@Test
	public void nestingAndSiblings() throws Exception {
		// Without locants, chloro nests inside methyl (chlorine on the CH2); with locants, as in
		// the next case, both sit on the ring as siblings.
		same("chloromethylbenzene", "ClCc1ccccc1");
		same("1-chloro-2-methylbenzene", "Clc1ccccc1C");
		same("(2-chloroethyl)benzene", "ClCCc1ccccc1");
		same("methoxybenzene", "COc1ccccc1");
		same("2-methoxypropane", "COC(C)C");
		same("bromochloromethane", "BrCCl");
	}

	@Test
	public void multipliers() throws Exception {
		same("2,3-dimethylbutane", "CC(C)C(C)C");
		same("dichloromethane", "ClCCl");
		same("1,1,1-trichloroethane", "CC(Cl)(Cl)Cl");
		same("ethane-1,2-diol", "OCCO");
		same("diethyl ether", "CCOCC");
		// The prime sends the second locant to the second ethanol, so oxy joins carbon 2 of each.
		same("2,2'-oxydiethanol", "OCCOCCO");
		same("triethylamine", "CCN(CC)CC");
	}

	@Test
	public void ringSystems() throws Exception {
		same("cyclohexylbenzene", "C1CCC(CC1)c1ccccc1");
		same("1,3-benzoxazole", "c1ccc2ocnc2c1");
		same("spiro[cyclohexane-1,1'-indene]", "C1CCC2(CC1)C=Cc1ccccc21");
		same("1,1'-spirobi[indene]", "C1=CC2(C=Cc3ccccc32)c2ccccc12");
		same("disilane", "[SiH3][SiH3]");
		same("thieno[3,2-b]pyridine", "c1cnc2ccsc2c1");
		same("tert-butylbenzene", "CC(C)(C)c1ccccc1");
		same("2-naphthol", "Oc1ccc2ccccc2c1");
		same("cyclopentadiene", "C1C=CC=C1");
		same("cycloheptatriene", "C1C=CC=CC=C1");
		same("1,1'-bi(cyclohexane)", "C1CCC(CC1)C1CCCCC1");
		// These three spellings of the superscript bridge locants must all give the same
		// tricyclodecane.
		same("tricyclo[3.3.1.1~3,7~]decane", "C1C2CC3CC1CC(C2)C3");
		same("tricyclo[3.3.1.1^{3,7}]decane", "C1C2CC3CC1CC(C2)C3");
		same("tricyclo[3.3.1.13,7]decane", "C1C2CC3CC1CC(C2)C3");
		same("tricyclo[2.2.1.0~2,6~]heptane", "C1C2CC3C1C3C2");
		same("pentacyclo[4.2.0.0~2,5~.0~3,8~.0~4,7~]octane", "C12C3C4C1C5C2C3C45");
	}

	@Test
	public void benzoFusionAndRetainedParents() throws Exception {
		same("1-benzothiophene", "c1ccc2sccc2c1");
		same("4H-1-benzopyran-4-one", "O=c1ccoc2ccccc12");
		same("benzimidazole", "c1nc2ccccc2[nH]1");
		same("dibenzofuran", "c1ccc2c(c1)oc1ccccc12");
		// With or without the fusion letters b,d, the name must give the same dibenzofuran.
		same("dibenzo[b,d]furan", "c1ccc2c(c1)oc1ccccc12");
		same("pentalene", "C1=CC2=CC=CC2=C1");
		same("7H-purine", "c1ncc2[nH]cnc2n1");
		same("2H-chromen-2-one", "O=C1C=Cc2ccccc2O1");
	}

	@Test
	public void indicatedAndAddedHydrogen() throws Exception {
		// Indicated hydrogen fixes which nitrogen of the aromatic ring carries the H.
		same("1H-pyrazole", "c1cn[nH]c1");
		same("1H-1,2,4-triazole", "c1nc[nH]n1");
		same("1,4-dihydronaphthalene", "C1C=CCc2ccccc21");
		same("hexahydro-1H-indene", "C1CCC2=C1CCCC2");
	}

	@Test
	public void wordConstructs() throws Exception {
		// Salts come out as separate charged fragments, one chloride for each charge on calcium.
		same("calcium chloride", "[Ca+2].[Cl-].[Cl-]");
		same("methyl chloride", "CCl");
		same("ethanol water", "CCO.O");
		same("acetaldehyde diethyl acetal", "CCOC(C)OCC");
		same("propane-1,2,3-triyl triacetate", "CC(=O)OCC(COC(C)=O)OC(C)=O");
		same("acetone oxime", "CC(C)=NO");
		// Hydrogen followed by an anion name gives the neutral acid rather than a salt.
		same("hydrogen chloride", "Cl");
		same("hydrogen cyanide", "C#N");
		same("benzyl cyanide", "N#CCc1ccccc1");
		same("sodium hydrogen sulfate", "[Na+].OS([O-])(=O)=O");
		same("ethyl hydrogen sulfate", "CCOS(O)(=O)=O");
		// bis repeats the bracketed anion, giving two acetates for the one magnesium.
		same("magnesium bis(acetate)", "[Mg+2].CC([O-])=O.CC([O-])=O");
		same("acetic anhydride", "CC(=O)OC(C)=O");
		same("diethyl peroxide", "CCOOCC");
		same("2-methylpropan-2-yl hydroperoxide", "CC(C)(C)OO");
		same("dimethyl sulfoxide", "CS(C)=O");
		same("dimethyl sulfone", "CS(C)(=O)=O");
		same("ethyl methyl sulfide", "CCSC");
		same("4-methylbenzenesulfonyl chloride", "Cc1ccc(cc1)S(Cl)(=O)=O");
		same("methyl methanesulfonate", "COS(C)(=O)=O");
		same("N-methylbenzenesulfonamide", "CNS(=O)(=O)c1ccccc1");
		same("(methanesulfonyl)benzene", "CS(=O)(=O)c1ccccc1");
	}

	@Test
	public void amideReplacementAndHydrazide() throws Exception {
		same("thioacetamide", "CC(N)=S");
		same("ethanethioamide", "CC(N)=S");
		same("N'-phenylbenzohydrazide", "O=C(NNc1ccccc1)c1ccccc1");
	}
}
