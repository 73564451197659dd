/*
 * Scans plain text or HTML for words the Extractor matches to Molecule structures, and reports
 * each match with its character position. Each word from a WordReader, or an HTMLWordReader for
 * HTML, goes with its start position to one shared Extractor. getHits then runs the Extractor's
 * final pass and turns its hits into Hit objects. main reads standard input, or the file named by
 * the first argument, and prints each hit's position, text and CXSMILES.
 */
package beldetia.naming;

import beldetia.marvin.io.formats.name.nameimport.document.Extractor;
import beldetia.marvin.io.formats.name.nameimport.document.HTMLWordReader;
import beldetia.marvin.io.formats.name.nameimport.document.WordReader;
import beldetia.struc.Molecule;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DocumentExtractor {

    /**
     * Converted hits build up here across getHits calls until clearHits empties the list.
     */
    private List hits = new ArrayList();

    Extractor wordExtractor = new Extractor(1000, false, true);

    public static void main(String[] args) {
        DocumentExtractor extractor = new DocumentExtractor();
        InputStream in;
        if (args.length == 0) {
            in = System.in;
        }
        else {
            try {
                in = new FileInputStream(args[0]);
            }
            catch (FileNotFoundException fnfe) {
                System.err.println("Input file not found: " + args[0]);
                return;
            }
        }
        try {
            extractor.processPlainText(new InputStreamReader(in));
        }
        catch (IOException ioe) {
            System.err.println("Error reading input: " + ioe);
        }
        List hits = extractor.getHits();
        for (Iterator hIt = hits.iterator(); hIt.hasNext();) {
            Hit hit = (Hit) hIt.next();
            System.out.println(hit.position + ": " + hit.text + ": " +
                               hit.structure.toFormat("cxsmiles"));
        }
    }

    /**
     * Szöveges tartalom keresése
     * @param r
     * @throws IOException
     */
    public void processPlainText(Reader r) throws IOException {
        processWords(new WordReader(r));
    }

    /**
     * HTML dokumentum keresése
     * @param r
     * @throws IOException
     */
    public void processHTML(Reader r) throws IOException {
        processWords(new HTMLWordReader(r));
    }

    /**
     * Each word's start must be taken right after reading it, since the next readWord overwrites
     * getWordStart.
     */
    private void processWords(WordReader r) throws IOException {
        String word;
        while ((word = r.readWord()) != null) {
            wordExtractor.putWord(word, r.getWordStart());
        }
    }

    /**
     * Each Extractor hit's value holds the start of its word. If the matched name lies further
     * inside that text, its offset is added: text "(aspirin)" at 5 with name "aspirin" found at
     * index 1 gives 6. An index of 0 or -1 leaves the position as it is. New hits are appended to
     * those already kept.
     */
    public List getHits() {
        wordExtractor.processAll();
        for (Iterator wIt = wordExtractor.hits.iterator(); wIt.hasNext();) {
            Extractor.Hit hit = (Extractor.Hit) wIt.next();
            int pos = (Integer) hit.value;
            int i = hit.text.indexOf(hit.name);
            if (i > 0) {
                pos += i;
            }
            hits.add(new Hit(hit.name, hit.molecule, pos));
        }
        return hits;
    }

    public void clearHits() {
        hits.clear();
    }

    /**
     * Holds a matched name, its structure, and the position that getHits computed for it.
     */
    public class Hit {

        public final String text;

        public final Molecule structure;

        public final int position;

        Hit(String text, Molecule structure, int position) {
            this.text = text;
            this.structure = structure;
            this.position = position;
        }

    }

}
