package beldetia.marvin.io.formats.name.util;

import beldetia.common.util.IntMap;
import beldetia.formats.MolImporter;
import beldetia.naming.NameFormatException;
import beldetia.naming.n2s.NameImportException;
import beldetia.naming.n2s.Standardize;
import beldetia.naming.n2s.UnknownTokenException;
import beldetia.naming.n2s.lex.NameLexer;
import beldetia.naming.n2s.lex.data.BracketToken;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.Separator;
import beldetia.naming.n2s.lex.data.SpecialStr;
import beldetia.naming.n2s.lex.data.Token;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Program to count name tokens and find rare tokens, most of which are probably name fragments that
 * are not yet handled by the lexer.
 */
public class CountTokens {
    
    private IntMap<String> counts = new IntMap<String>();
    
    CountTokens() {}
    
    public static void main(String[] args) throws IOException {
        // args[0] is the path of the structure file whose molecule names are counted.
        String sdFile = args[0];
        CountTokens counter = new CountTokens();
        counter.processFile(sdFile);
        counter.printCounts();
    }
    
    void processFile(String fileName) throws IOException {
        MolImporter mi = new MolImporter(fileName);
        try {
            Molecule mol;
            while ((mol = mi.read()) != null) {
                processName(mol.getName());
            }
        } finally {
            mi.close();
        }
    }

    /**
     * Standardizes the name and counts tokens.
     */
    public void processName(final String name) {
        if (name == null || name.length() == 0) {
            return;
        }
        // consider all semicolon separated text blocks in the name
        final String[] textsBlocks = name.split(";");
        for (final String textBlock : textsBlocks) {
            countSegment(textBlock.trim());
        }
    }
    
    void countSegment(final String textSegment) {
        for (final Token t : listTextTokens(textSegment)) {
            countToken(t);
        }
    }
    
    /**
     * Increments the counter for the given token name.
     *
     * @param token a token to count
     */
    private void countToken(Token token) {
        // Counts are keyed by token name, so different tokens with the same name share one
        // counter.
        counts.inc(token.getName());
    }

    /**
     * Gets tokens sorted by count in descending order.
     *
     * @return sorted list of entries
     */
    public List<Map.Entry<String, Integer>> getTokens() {
        return counts.getSortedEntriesDescending();
    }
    
    private void printCounts() {
        for (final Map.Entry<String, Integer> e : counts.getSortedEntriesDescending()) {
            System.out.println(e.getValue() + "\t" + e.getKey());
        }
    }

    /**
     * Lists names of text tokens in the given segment (list of Token instances, as returned by listTextTokens(), mapped to names).
     */
    public static List<String> listTextTokensNames(final String textSegment) {
        final List<Token> l = listTextTokens(textSegment);
        final ArrayList<String> result = new ArrayList<String>(l.size());
        for (final Token token : l) {
            result.add(token.getName());
        }
        return result;
    }

    /**
     * Lists text tokens in the given segment.
     *
     * This method does standardization on names. It excludes separators, locant lists and numbers.
     */
    public static List<Token> listTextTokens(final String textSegment) {
        final List<Token> result = new ArrayList<Token>();
        final String std = Standardize.get(textSegment);
        final List<Token> tokens;
        try {
            tokens = NameLexer.parse(std, false);
            for (final Token token : tokens) {
                addTokens(token, result);
            }
        } catch (UnknownTokenException e) {
            // Parsing stops at the unknown token and the loop above never runs, so the result
            // holds only that unknown text, which is what makes rare fragments show up in the
            // counts.
            result.add(new SpecialStr(e.getUnknownToken()));
        } catch (NameFormatException x) {
            //ok
        } catch (NameImportException ix) {
        } catch (RuntimeException x) {
        }
        return result;
    }

    /**
     * Flattens bracket tokens recursively, keeping only what is inside them; separators, numbers
     * and locant lists are dropped at any depth.
     */
    static void addTokens(final Token token, final List<Token> addTo) {
        if (token instanceof BracketToken) {
            for (final Token t : ((BracketToken) token).inside) {
                addTokens(t, addTo);
            }
        } else if (token instanceof Separator || token instanceof beldetia.naming.n2s.lex.data.Number
                || token instanceof LocantList) {
            return;
        } else {
            addTo.add(token);
        }
    }

}
