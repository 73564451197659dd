/*
 * Converts a systematic chemical name into a Molecule. A short blacklist rejects a few words
 * first. The name is then lexed with NameLexer and parsed by IUPACParserCore. The result is
 * written to CXSMILES and read back, and any molecule with a valence error is rejected.
 */
package beldetia.marvin.io.formats.name.nameimport;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.formats.name.nameimport.lex.NameLexer;
import beldetia.marvin.io.formats.name.nameimport.parse.IUPACParserCore;
import beldetia.naming.NameConverter;
import beldetia.naming.NameFormatException;
import beldetia.naming.NamePrefixException;
import beldetia.naming.n2s.N2S;
import beldetia.struc.Molecule;

import java.util.ArrayList;

class SystematicNameConverter implements NameConverter {
    /**
     * When set, lexing runs in the same mode as OCR correction.
     */
    private boolean prefixMode;

    @Override
    public Molecule convert(String name) throws NameFormatException {
        if (blackListed(name)) {
            return null;
        }

        ArrayList tokens = NameLexer.parse(name, prefixMode || N2S.getOptions().ocrCorrection);
        Molecule mol;
        // Any runtime failure in parsing becomes a NamePrefixException when data mining is
        // enabled, and otherwise a NameFormatException wrapping the cause.
        try {
            mol = IUPACParserCore.parseTokens(tokens).getMolecule();
        } catch (RuntimeException e) {
            if (N2S.getOptions().dataMining) {
                throw new NamePrefixException(name);
            }
            throw new NameFormatException(e);
        }
        // Writing the molecule to CXSMILES and importing it again rebuilds it through the standard
        // importer. If the re-import fails, the method returns null instead of throwing.
        String s = mol.toFormat("cxsmiles");
        try {
            mol = MolImporter.importMol(s, "cxsmiles");
        } catch (MolFormatException e) {
            return null;
        }

        if (mol.hasValenceError()) {
            throw new NameFormatException("Valence error");
        }

        return mol;
    }

    @Override
    public boolean setPrefixMode(boolean b) {
        this.prefixMode = b;
        return true;
    }

    /**
     * The test ignores case and matches names ending in " but" or equal to one of four fixed
     * words.
     */
    private static boolean blackListed(String s) {
        s = s.toLowerCase();
        if (s.endsWith(" but")) {
            return true;
        }

        if (s.equals("tell") || s.equals("formal") || s.equals("germ") || s.equals("voltage")) {
            return true;
        }

        return false;
    }
}
