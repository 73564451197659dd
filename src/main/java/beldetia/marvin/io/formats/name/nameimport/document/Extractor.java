package beldetia.marvin.io.formats.name.nameimport.document;

import beldetia.formats.MolFormatException;
import beldetia.naming.NamePrefixException;
import beldetia.naming.n2s.N2S;
import beldetia.naming.n2s.Options;
import beldetia.naming.n2s.UnknownTokenException;
import beldetia.naming.n2s.lex.NameLexer;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

public class Extractor
{
    boolean debug = false;

    boolean tryPluralStrip = true;

    static int importCount = 0;

    /** Chunk size given at construction. */
    int chunkSize;

    /** Whether non-hit tokens are recorded too. */
    boolean collectNonHits;

    /** Whether incomplete-looking names are guessed and OCR errors fixed. */
    boolean guessUnknown;

    int lineCount = 0;

    /** hit and non-hit tokens */
    public ArrayList hits = new ArrayList();

    /*
     * the data-mining mode of the last import; selects
     * the window size and whether a failed lookup ends the window
     */
    private boolean strictMode = true;

    /** pendingWords.size() == pendingPositions.size() */
    private LinkedList pendingWords = new LinkedList();

    private LinkedList pendingPositions = new LinkedList();

    /*
     * the number of pending words at which a window is processed
     */
    private int windowSize()
    {
        // Strict mode gathers 10 words per window. Otherwise only 3 are gathered, since a failed
        // lookup no longer ends the scan and every pending join is tried.
        return strictMode ? 10 : 3;
    }

    /**
     * Marker molecule returned for words that look like an incomplete name
     * or a prefix of a longer name.
     */
    private static final Molecule PLACEHOLDER;
    static
    {
        // Three atoms keep it above the under-two-atom rejection in lookupName, so it reaches
        // processWindow, where it is recognized by reference.
        PLACEHOLDER = new Molecule();
        PLACEHOLDER.add(new MolAtom(0));
        PLACEHOLDER.add(new MolAtom(0));
        PLACEHOLDER.add(new MolAtom(0));
    }

    /**
     * Marker molecule returned when the word ends with an unknown token
     * followed by a hyphen.
     */
    private static final Molecule SPLIT_MARKER;
    static
    {
        // A separate object is required because the two markers are told apart only with ==; their
        // content is the same.
        SPLIT_MARKER = PLACEHOLDER.cloneMolecule();
    }

    /**
     * These words are never imported as names.
     */
    List skipWords = Arrays.asList(new String[] { "lead", "leads" });

    /**
     * Extracts names from plain lines of text or from words supplied
     * one at a time.
     */
    public Extractor(int minimalWindowSize, boolean collectNonHits,
            boolean guessUnknownNames)
    {
        this.chunkSize = minimalWindowSize;
        this.collectNonHits = collectNonHits;
        this.guessUnknown = guessUnknownNames;
    }

    public void extract(Reader reader) throws IOException
    {
        BufferedReader in = new BufferedReader(reader);
        String line;
        while ((line = in.readLine()) != null)
        {
            lineCount++;
            if (lineCount % 100 == 0)
            {
                System.err.println(lineCount + " lines processed");
            }
            putChunk(line);
        }
        processAll();
    }

    public void putChunk(String chunk)
    {
        StringTokenizer st = new StringTokenizer(chunk);
        while (st.hasMoreElements())
        {
            String word = st.nextToken();
            putWord(word, -1);
        }
    }

    /**
     * Stores the parameter and extracts a chunk out of stored words when
     * necessary.
     */
    public void putWord(String word, Object value)
    {
        // Words made only of control characters are dropped without being queued or given a
        // position.
        String pureWord = trimTrailingControl(word);

        if (pureWord.length() == 0)
            return;

        pendingWords.addLast(pureWord);
        pendingPositions.addLast(value);
        // Also drains a backlog left when the size drops. processWindow always removes at least one
        // word.
        while (pendingWords.size() >= windowSize())
        {
            processWindow();
        }
    }

    /*
     * Returns a substring that ends with a non-control character. If all
     * character are control characters then length is zero.
     */
    private String trimTrailingControl(String word)
    {
        int i = word.length();

        while (--i >= 0)
        {
            if (Character.getType(word.charAt(i)) != Character.CONTROL)
            {
                return word.substring(0, i + 1);
            }
        }

        return "";
    }

    public void processAll()
    {
        // Each processWindow call removes at least one pending word, so this loop ends.
        while (pendingWords.size() > 0)
        {
            processWindow();
        }
    }

    /*
     * Records a non-hit token if non-hits are collected.
     */
    void recordNonHit(String text)
    {
        if (!collectNonHits)
            return;

        if (debug)
            System.err.println("Not a hit: " + text);
        hits.add(new Token(text));
    }

    /*
     * Records a hit.
     */
    void recordHit(String text, String hit, Molecule mol, Object lastValue)
    {
        if (debug)
            System.err.println("Hit: " + text + " @@ " + hit + " -> "
                    + mol.toFormat("cxsmiles:u"));
        hits.add(new Hit(text, hit, mol, lastValue));
    }

    /**
     * Looks through the pending words, joining them one by one. If a name
     * is found, records the last found name as a hit and removes all words
     * up to and including its last word. Otherwise records the first word
     * as a non-hit and removes it.
     */
    void processWindow()
    {
        Molecule hitMolecule = null;
        String hitText = null;
        int hitIndex = -1;
        String csName = null;
        String lastLetteredName = null;
        boolean joinWithoutSpace = false;
        for (int i = 0; i < pendingWords.size(); i++)
        {
            // add the next word
            if (csName == null)
            {
                // lastLetteredName keeps the words as they appeared, joined with spaces. csName
                // drops the space after a split hyphen so the lookup sees one word.
                lastLetteredName = csName = (String) pendingWords.get(i);
            }
            else
            {
                lastLetteredName += " " + pendingWords.get(i);
                csName += (joinWithoutSpace ? "" : " ")
                        + pendingWords.get(i);
            }
            joinWithoutSpace = false;

            String strippedName = stripPunctuation(csName);
            Molecule molecule = lookupName(strippedName);
            // A possible prefix: keep extending the join without recording a hit.
            if (molecule == PLACEHOLDER)
            {
                continue;
            }
            else if (molecule == SPLIT_MARKER)
            {
                // drop the trailing hyphen and join the next word without space
                if (debug)
                    System.out.println("Split name: " + csName);
                // For example, csName "foo-" becomes "foo", and the next word "bar" is appended as
                // "foobar".
                csName = csName.substring(0, csName.length() - 1);
                joinWithoutSpace = true;
            }
            else if (molecule == null)
            {
                // In non-strict mode a failed lookup does not end the window, so a longer join can
                // still match.
                if (strictMode)
                    break;
            }
            else
            {
                // Longest match wins: each later success overwrites the earlier hit.
                hitText = lastLetteredName;
                hitIndex = i;
                hitMolecule = molecule;

                // break if clean semicolon at end of name
                if (csName.endsWith(";"))
                {
                    if (hitText.endsWith(";"))
                    {
                        hitText = hitText.substring(0, hitText.length() - 1);
                    }
                    break;
                }
            }
        }

        // stop: record nonhit
        if (hitMolecule == null)
        {
            // No match: only the first word is dropped, so the remaining words are retried in the
            // next window.
            recordNonHit((String) pendingWords.removeFirst());
            pendingPositions.removeFirst();
            return;
        }

        // The recorded value is the position of the hit's first word.
        recordHit(hitText, stripPunctuation(hitText), hitMolecule,
                pendingPositions.get(0));

        // remove name, position pairs from words and position lists
        for (int j = 0; j <= hitIndex; j++)
        {
            pendingWords.removeFirst();
            pendingPositions.removeFirst();
        }
    }

    /**
     * Imports the word, also without a trailing "s". Returns null if no
     * molecule with at least two atoms is found, except that PLACEHOLDER is
     * returned for words that look like incomplete names when guessing.
     */
    Molecule lookupName(String word)
    {
        Molecule m = importCandidate(word);

        // see if plural: if no match found, strip the "s" and import
        // word
        if (tryPluralStrip)
        {
            // The plural retry happens only after the full word fails, so a name ending in 's' is
            // tried as given first.
            if (m == null && word.length() > 0
                    && word.charAt(word.length() - 1) == 's')
            {
                m = importCandidate(word.substring(0, word.length() - 1));
            }
        }

        // Molecules with fewer than two atoms, counting implicit hydrogens, are dropped. For
        // example, one atom with no implicit hydrogen gives 1.
        boolean reject = m != null
                && m.getAtomCount() + m.getImplicitHcount() < 2;

        if (reject)
        {
            return null;
        }
        else if (m == null && guessUnknown)
        {
            if (looksLikeName(word))
                return PLACEHOLDER;
        }

        return m;
    }

    /**
     * Returns true if word looks like an incomplete name: it ends with a
     * hyphen, has a hyphen or comma before its last character, ends with
     * "-(" and one more character, ends with an incomplete substituent
     * name, or can be parsed by the name lexer.
     */
    private boolean looksLikeName(String word)
    {
        if (word.endsWith("-"))
            return true;
        if (word.length() >= 2)
        {
            // Example: "1,2-d" has '-' as its second-to-last character.
            char c = word.charAt(word.length() - 2);
            if (c == '-' || c == ',')
                return true;
        }
        // Example: "bis-(x" ends with "-(" followed by one character.
        if (word.length() >= 3
                && word.substring(word.length() - 3).startsWith("-("))
            return true;
        if (word.endsWith("ethy") || word.endsWith("pheny")
                || word.endsWith("propy"))
            return true;
        if (parsesAsName(word))
            return true;

        // otherwise ignore
        return false;
    }

    /* returns true if the name lexer can parse the word */
    private boolean parsesAsName(String word)
    {
        try
        {
            NameLexer.parse(word, false);
            return true;
        }
        catch (Throwable e)
        {
            return false;
        }
    }

    /**
     * Imports the word as a name. Returns PLACEHOLDER for a possible prefix,
     * SPLIT_MARKER if the word ends with an unknown token followed by a
     * hyphen, and null on failure.
     */
    final Molecule importName(String word)
    {
        if (skipWords.contains(word))
            return null;

        if (guessUnknown)
            word = fixOcrErrors(word);

        try
        {
            importCount++;
            // The mode is stored and changes windowSize for later putWord calls.
            Options options = new Options(null, false, true, 5, true, false);
            strictMode = options.dataMining;
            return N2S.importName(word, options, "");
        }
        catch (NamePrefixException e)
        {
            return PLACEHOLDER;
        }
        catch (UnknownTokenException e)
        {
            // Can tell if this method was raised by an errant hyphen
            return word.endsWith(e.getUnknownToken() + "-") ? SPLIT_MARKER
                    : null;
        }
        catch (MolFormatException e)
        {
            return null;
        }

    }

    private static String fixOcrErrors(String word)
    {
        word = word.replace("lH-", "1H-");
        word = word.replace("l H", "1H");
        word = word.replace("lS", "1S");
        word = word.replace("lR", "1R");
        word = word.replace("(l-", "(1-");
        word = word.replace("(l,", "(1,");
        word = word.replace("(l ,", "(1,");
        word = word.replace("(l -", "(1-");
        word = word.replace("-l-", "-1-");
        word = word.replace("-l -", "-1-");
        word = word.replace("-l,", "-1,");
        word = word.replace("-l(", "-1(");
        word = word.replace(",l-", ",1-");
        word = word.replace(",l ", ",1");
        word = word.replace("I H", "1H");
        word = word.replace("IH-", "1H-");
        word = word.replace("(I ", "(1 ");
        word = word.replace("lE", "1E");
        word = word.replace("lZ", "1Z");
        word = word.replace("yI", "yl");
        word = word.replace("y I)", "yl)");
        word = word.replace("y l", "yl");
        // Only an "l-" at the very start is changed here.
        if (word.startsWith("l-"))
            word = "1-" + word.substring(2);
        return word;
    }

    /** Executes importCandidate(word) with timing */
    Molecule timedImport(String word)
    {
        long t0 = System.currentTimeMillis();
        Molecule m = importCandidate(word);
        long tdelta = System.currentTimeMillis() - t0;
        totalImportMillis += tdelta;
        System.err.println(tdelta + "ms" + "\t importing: " + word + "\t total: "
                + totalImportMillis + "ms");
        return m;
    }

    static long totalImportMillis = 0;
    static boolean timingEnabled = true;

    /** The importName() call */
    private Molecule importCandidate(String word)
    {
        if (chunkSize != 0)
        {
        }
        return importName(word);
    }

    static String stripPunctuation(String name)
    {
        if (name.length() == 0)
            return name;

        // strip trailing punctuation: , . ? ! : and newline
        while (name.length() > 0)
        {
            char ch = name.charAt(name.length() - 1);
            if (ch != ',' && ch != '.' && ch != '?' && ch != '!' && ch != ':'
                    && ch != '\n')
                break;
            name = name.substring(0, name.length() - 1);
        }

        // strip enclosing quotes or parens
        if (name.length() > 2
                && isMatchingPair(name.charAt(0), name.charAt(name.length() - 1)))
        {
            name = name.substring(1, name.length() - 1).trim();
        }

        // strip ; if it is at the end
        return name.endsWith(";") ? name.substring(0, name.length() - 1) : name;
    }

    static boolean isMatchingPair(char first, char last)
    {
        if (first == '(' && last == ')')
            return true;
        if (first == last && (first == '\'' || first == '"'))
            return true;
        return false;
    }

    public static class Token
    {

        public final String text;

        Token(String text)
        {
            this.text = text;
        }

    }

    public static class Hit extends Token
    {

        public final String name;

        public final Molecule molecule;

        public final Object value;

        Hit(String text, String name, Molecule mol, Object value)
        {
            super(text);
            this.name = name;
            this.molecule = mol;
            this.value = value;
        }

        @Override
        public String toString()
        {
            return text + ": " + molecule.toFormat("cxsmiles:u");
        }

    }
}
