package beldetia.naming;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;

public class NameToStructImportTest {

	@Test
	public void batchWritesTheRefusalPerNameAndGoesOn() throws Exception {
		beldetia.naming.n2s.SystematicConverterTest.setDotdir();
		File in = File.createTempFile("names", ".txt");
		File out = File.createTempFile("structures", ".txt");
		Files.writeString(in.toPath(), "ethanol\nsodium\n");
		NameToStruct.main(new String[] {"-smiles", in.getPath(), out.getPath()});
		String refusal = "\tbeldetia.license.LicenseException: No license for Name to Structure\r\n";
		assertEquals("ethanol" + refusal + "sodium" + refusal, Files.readString(out.toPath()));
	}
}
