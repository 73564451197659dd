/*
 * Traces a single chemical name through name-to-structure conversion from the command line. It
 * applies language rewriting and standardization, prints the lexer's token tree, then lexes again
 * and parses with RevolutionParser to print the built structure as CXSMILES. Each stage catches
 * its own exceptions and prints them to standard output, so a lexer failure still lets the parser
 * stage run. The parser stage switches on static debug flags of RevolutionParser and Dearomatizer,
 * which stay on for the rest of the process. SystematicConverter.check then runs on the built
 * molecule, and any resulting change in the output is printed separately.
 */
package beldetia.naming.n2s;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.formats.name.NameImport;
import beldetia.naming.n2s.lex.NameLexer;
import beldetia.naming.n2s.lex.data.BracketToken;
import beldetia.naming.n2s.lex.data.Dearomatizer;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.naming.n2s.lex.data.Token;
import beldetia.naming.n2s.parse.RevolutionParser;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class NameImportDebugger {

    @SuppressWarnings("CallToPrintStackTrace")
    public static void main(String[] args) throws MolFormatException {
        boolean debug = false;

        String name;
        // With exactly one argument that argument is the name; any other count, including an
        // unquoted name split into several words, falls back to the first line of the bundled
        // debug resource.
        if (args.length == 1) {
            name = args[0];
        } else {
            name = readDebuggingInstructions();
        }
        System.out.println("Name: " + name);

        String translated = LanguageRewriter.rewrite(name);
        if (translated != name) {
            System.out.println("Translated: " + translated);
            name = translated;
        }
        System.out.println();
        // Standardization happens after the name lines are printed, so the printed text shows the
        // name before this step.
        name = Standardize.get(name);

        try {
            ArrayList<Token> tokens = NameLexer.parse(name, debug);
            printTokens(tokens);
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
        }
        String old = null;

        try {
            System.out.println("\nREVOLUTION 2");
            RevolutionParser.debug = true;
            Dearomatizer.dbg = true;

            // The name is lexed again instead of reusing the first token list, whose variable only
            // lives in the earlier try block, so this stage runs even when the first one threw.
            ArrayList<Token> tokens = NameLexer.parse(name, debug);
            Str str = new RevolutionParser().parse(tokens, debug);

            System.out.println();
            Molecule mol = str.getCompleteStructureClear();
            String smiles;
            // If CXSMILES export throws, displayMolecule supplies dictionary SMILES text instead.
            try {
                smiles = mol.toFormat("cxsmiles");
            } catch (Exception ex) {
                smiles = displayMolecule(mol);
            }
            System.out.println(smiles);

            // check can leave the exported text different; exporting again and comparing the two
            // strings is how such a change is detected and reported.
            SystematicConverter.check(mol);
            String fixed;
            try {
                fixed = mol.toFormat("cxsmiles");
            } catch (Exception ex) {
                fixed = displayMolecule(mol);
            }

            if (!fixed.equals(smiles)) {
                System.out.println("Fixed to: " + fixed);
                smiles = fixed;
            }
            if (old != null && !smiles.equals(old)) {
                System.out.println(old + " !=");
            }
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
        }
    }

    private static String[] getTokenInfo(Token tok) {
        String[] info = new String[4];
        info[0] = tok.getName();
        info[1] = tok.getClass().toString();
        // getClass().toString() yields "class pkg.Name"; keeping the text after the last dot turns
        // "class x.y.BracketToken" into "BracketToken".
        int i = info[1].lastIndexOf('.');
        info[1] = info[1].substring(i + 1);
        info[2] = tok.getValue();
        info[3] = tok.getTypeInString();
        return info;
    }

    @SuppressWarnings({"ConstantConditions", "CallToPrintStackTrace"})
    private static void test(String name) {
        try {
            Molecule mol = new NameImport().importName(name);
            System.out.println(mol.toFormat("mrv"));
        } catch (MolFormatException ex) {
            System.out.println(ex.toString());
            ex.printStackTrace(System.out);
        }
    }

    private static String readDebuggingInstructions() {
        try (InputStream is = NameImportDebugger.class.getResourceAsStream("/beldetia/naming/n2s/debug");
             BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
            return reader.readLine();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Fallback output when CXSMILES export fails; a marker is appended when the molecule reports a
     * valence error.
     */
    private static String displayMolecule(Molecule mol) {
        String smiles = beldetia.marvin.io.formats.name.nameexport.Util.getDictionarySmiles(mol);
        if (mol.hasValenceError()) smiles += " [valence error]";
        return smiles;
    }

    private static void printTokens(ArrayList<Token> tokens) {
        printTokens(tokens, 0);
        System.out.println();
    }

    /**
     * Prints one row per token, indented by tab, and recurses into each BracketToken's inner
     * tokens one level deeper. Any field shorter than 8 characters gets a second tab, so columns
     * line up on 8-character tab stops.
     */
    private static void printTokens(ArrayList<Token> tokens, int tab) {
        for (int i = 0; i < tokens.size(); i++) {
            for (int j = 0; j < tab; j++)
                System.out.print('\t');
            Token tok = tokens.get(i);
            String[] info = getTokenInfo(tok);
            for (int j = 0; j < info.length; j++) {
                System.out.print(info[j] + "\t");
                if (info[j].length() < 8) System.out.print("\t");
            }
            System.out.println();
            if (tok instanceof BracketToken) {
                BracketToken b = (BracketToken) tok;
                ArrayList<Token> inside = b.getInside();
                printTokens(inside, tab + 1);
            }
        }
    }
}
