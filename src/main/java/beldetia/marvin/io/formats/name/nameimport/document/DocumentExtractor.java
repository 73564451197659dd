/*
 * Finds chemical names in plain text or HTML and reports each one with its structure and character
 * offset. A WordReader splits the input into words, and scanWords passes each word with its start
 * offset to a single Extractor. getHits first flushes the words still pending in that extractor,
 * then turns its hits into Hit objects whose position points at the name itself.
 */
package beldetia.marvin.io.formats.name.nameimport.document;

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

public class DocumentExtractor
{

    private List hitList = new ArrayList();

    /* Processes a prose document, extracting name-structure associations. */
    Extractor extractor;

    public DocumentExtractor()
    {
        // The arguments set chunk size 1000, turn off non-hit collection and turn on guessing of
        // unknown names. Because non-hits are not collected, the extractor's hit list holds only
        // Extractor.Hit objects, which getHits relies on when it casts them.
        extractor = new Extractor(1000, false, true);
    }

    public static void main(String[] args) {
        DocumentExtractor docBot = new DocumentExtractor();
        InputStream is = null;
        if(args.length == 0) {
            is = System.in;
        } else {
            String fileName = args[0];
            try {
                is = new FileInputStream(fileName);
            } catch(FileNotFoundException e) {
                System.err.println("Input file not found: " +fileName);
                return;
            }
        }

        try {
            docBot.processPlainText(new InputStreamReader(is));
        } catch(IOException ioe) {
            System.err.println("Error reading input: " +ioe);
        }

        Iterator iter = docBot.getHits().iterator();
        while(iter.hasNext()) {
            Hit hit = (Hit) iter.next();
            System.out.println(hit.position +": " +hit.text +": " +hit.structure.toFormat("cxsmiles"));
        }
    }


    /**
     * @param in  reader to read content from. This reader should provide already stripped content.
     */
    public void processPlainText(Reader in) throws IOException
    {
        scanWords(new WordReader(in));
    }

    /**
     * @param in  reader to read content from. In content character reference will not be replaced.
     */
    public void processHTML(Reader in) throws IOException
    {
        scanWords(new HTMLWordReader(in));
    }

    private void scanWords(WordReader in) throws IOException
    {
        String word;
        while((word = in.readWord()) != null) {
            // The start offset is boxed as an Integer, which getHits later unboxes from each hit's
            // value.
            extractor.putWord(word, in.getWordStart());
        }
    }


    /** Returns hits found so far. */
    public List getHits()
    {
        extractor.processAll();

        Iterator iter = extractor.hits.iterator();
        while(iter.hasNext()) {
            Extractor.Hit hit = (Extractor.Hit) iter.next();
            int start = ((Integer) hit.value).intValue();
            // The hit name has any enclosing quotes or parentheses stripped, so its index inside
            // the text shifts the start. For example, text "(toluene)" starting at 40 gives name
            // "toluene" at index 1, so the position is 41. An index of 0 or -1 leaves the start
            // unchanged.
            int pos = hit.text.indexOf(hit.name);
            if(pos > 0) {
                start += pos;
            }
            this.hitList.add(new Hit(hit.name, hit.molecule, start));
        }

        return hitList;
    }

    public void clearHits()
    {
        hitList.clear();
    }


    public class Hit
    {

        public final String text;

        public final Molecule structure;

        public final int position;

        Hit(String text, Molecule structure, int loc)
        {
            this.text = text;
            this.structure = structure;
            position = loc;
        }

    }
}
