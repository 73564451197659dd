package beldetia.marvin.io.formats.name.nameimport.document;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.naming.n2s.N2SChainTest;
import beldetia.struc.Molecule;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class DocumentReadersTest
{
    @BeforeClass
    public static void dotDir() throws Exception
    {
        System.setProperty("beldetia.dotdir", Files.createTempDirectory("dot").toString());
    }

    /** Looks names up in a small table instead of N2S.importName, which the licence check guards. */
    static class TableExtractor extends Extractor
    {
        final Map<String, String> smiles = Map.of("toluene", "Cc1ccccc1", "acetic", "C", "acetic acid", "CC(O)=O");

        TableExtractor()
        {
            super(1000, false, true);
        }

        @Override
        Molecule lookupName(String word)
        {
            try
            {
                return smiles.containsKey(word) ? MolImporter.importMol(smiles.get(word), "smiles") : null;
            }
            catch (MolFormatException e)
            {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void refusedByLicenceCheck() throws IOException
    {
        DocumentExtractor docBot = new DocumentExtractor();
        docBot.processPlainText(new StringReader("benzene"));
        try
        {
            docBot.getHits();
            fail();
        }
        catch (LicenseException e)
        {
        }
        Throwable[] errors = new Throwable[1];
        assertNull(new ImportTask(new Extractor(1000, false, true), "benzene", errors).run());
        assertTrue(errors[0] instanceof LicenseException);
    }

    /** The longest phrase wins; the position moves past an opening bracket. */
    @Test
    public void hitsFromHtml() throws IOException
    {
        DocumentExtractor docBot = new DocumentExtractor();
        docBot.extractor = new TableExtractor();
        docBot.processHTML(new StringReader("<b>Solvent</b> (toluene), &amp; acetic acid."));
        List hits = docBot.getHits();
        assertEquals(2, hits.size());
        DocumentExtractor.Hit first = (DocumentExtractor.Hit) hits.get(0);
        DocumentExtractor.Hit second = (DocumentExtractor.Hit) hits.get(1);
        assertEquals("toluene@17 acetic acid@33", first.text + "@" + first.position + " " + second.text + "@" + second.position);
    }

    /** A word that is only an ending ("in") is no name, so the phrase around it splits (N2S behind the licence check). */
    @Test
    public void phrasesSplitAtEndingWords() throws IOException
    {
        DocumentExtractor docBot = new DocumentExtractor();
        docBot.extractor = new Extractor(1000, false, true)
        {
            @Override
            Molecule lookupName(String word)
            {
                Object m = N2SChainTest.conv(word, o -> o.dataMining = true);
                return m instanceof Molecule ? (Molecule) m : null;
            }
        };
        docBot.processPlainText(new StringReader("Heat toluene with 2-chloropropane in ethanol."));
        String found = "";
        for (Object hit : docBot.getHits())
        {
            found += ((DocumentExtractor.Hit) hit).text + ";";
        }
        assertEquals("toluene;2-chloropropane;ethanol;", found);
    }

    /** Tags separate words, entities stay as written, positions are 1-based; punctuation and one wrapping pair are stripped. */
    @Test
    public void wordsAndPunctuation() throws IOException
    {
        WordReader reader = new HTMLWordReader(new StringReader("  a<i>b</i>&lt;c\td <unclosed"));
        String words = "";
        for (String w; (w = reader.readWord()) != null; )
        {
            words += w + "@" + reader.getWordStart() + " ";
        }
        assertEquals("a@3 b@7 &lt;c@12 d@18 ", words);
        assertEquals("benzene", Extractor.stripPunctuation("(benzene),"));
        assertEquals("toluene", Extractor.stripPunctuation("\"toluene\"."));
        assertEquals("acid", Extractor.stripPunctuation("acid;"));
    }
}
