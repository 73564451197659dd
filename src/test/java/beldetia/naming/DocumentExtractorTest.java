package beldetia.naming;

import beldetia.license.LicenseException;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DocumentExtractorTest {

    @BeforeClass
    public static void dotDir() throws Exception {
        System.setProperty("beldetia.dotdir", Files.createTempDirectory("dot").toString());
    }

    /** The words reach N2S.importName, whose licence check refuses. */
    @Test(expected = LicenseException.class)
    public void refusedByLicenceCheck() throws Exception {
        DocumentExtractor extractor = new DocumentExtractor();
        extractor.processPlainText(new StringReader("The solvent was benzene."));
        extractor.getHits();
    }

    @Test
    public void emptyInputAndMissingFile() throws Exception {
        DocumentExtractor extractor = new DocumentExtractor();
        extractor.processHTML(new StringReader("<p>\n</p>"));
        assertTrue(extractor.getHits().isEmpty());
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            DocumentExtractor.main(new String[] {"no-such-file.txt"});
        } finally {
            System.setErr(err);
        }
        assertEquals("Input file not found: no-such-file.txt", out.toString().trim());
    }
}
