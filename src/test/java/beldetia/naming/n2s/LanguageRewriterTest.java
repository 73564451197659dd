package beldetia.naming.n2s;

import beldetia.license.LicenseException;
import org.junit.Test;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

public class LanguageRewriterTest {

	@Test
	public void chineseNameNeedsTheTranslationLicense() throws Exception {
		String name = "ethanol";
		assertSame(name, LanguageRewriter.rewrite(name));
		try {
			new SystematicConverter().convert("\u7532\u70f7");
			fail();
		} catch (LicenseException expected) {
		}
	}
}
