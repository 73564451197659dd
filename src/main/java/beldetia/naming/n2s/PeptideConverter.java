/*
 * Recognises peptide sequences written as three-letter amino-acid codes, either run together
 * ("AlaGly") or dash-separated ("Ala-Gly"), and checks their letter case. It passes the undashed
 * form to the "peptide:3" importer and tags the result with type "peptide". Strings of five
 * characters or fewer always return null, except that a lone known code raises a filtered-case
 * error when convertGroups is off.
 */
package beldetia.naming.n2s;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.formats.peptide.AminoAcidSource;
import beldetia.naming.NameConverter;
import beldetia.naming.NameFormatException;
import beldetia.struc.Molecule;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class PeptideConverter implements NameConverter {

    private static final Set<String> threeLetterAminoAcids = new HashSet<>(Arrays.asList(AminoAcidSource.getInstance()
            .getImportNamesWithThreeLetters()));

    @Override
    public Molecule convert(String text) throws NameFormatException {
        int len = text.length();
        // With convertGroups off, a single known amino acid is rejected explicitly instead of
        // silently returning null.
        if (len == 3 && isAminoAcid(text) && !N2S.getOptions().convertGroups)
            throw new NameFormatException.FilteredCase("Amino acid " + text + " not converted because the option -groups was used");
        if (len <= 5) return null;

        Molecule result;
        // len is at least 6 here, so the len < 4 test never holds. A length divisible by 3 with no
        // dash after the first code takes the undashed path, as "AlaGly" does.
        if (len % 3 == 0 && (len < 4 || text.charAt(3) != '-')) {
            result = convertNoDash(text);
        } else {
            result = convertDash(text);
        }
        if (result != null) result.setProperty("type", "peptide");
        return result;
    }

    private Molecule convertNoDash(String text) throws NameFormatException {
        int len = text.length();
        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);
            // Every code must be one uppercase ASCII letter followed by two lowercase ones, so
            // "ALAGLY" and "alagly" both return null.
            if (i % 3 == 0) {
                if (c < 'A' || c > 'Z') {
                    return null;
                }
            } else {
                if (c < 'a' || c > 'z') {
                    return null;
                }
            }
        }
        try {
            return MolImporter.importMol(text, "peptide:3");
        } catch (MolFormatException ex) {
            throw new NameFormatException("Not a peptide: " + text, ex);
        }
    }

    private Molecule convertDash(String text) throws NameFormatException {
        int len = text.length();
        // n codes joined by n-1 dashes have length 4n-1, which leaves remainder 3 when divided by
        // 4.
        if (len % 4 != 3 || text.charAt(3) != '-') {
            return null;
        }

        int parts = (len + 1) / 4;
        StringBuilder sb = new StringBuilder(3 * parts);
        // For "Ala-Gly-Ser" (length 11), i=0 and i=4 require dashes at positions 3 and 7, and i=8
        // is the last code. The builder ends up with "AlaGlySer", 9 characters in 3 parts.
        for (int i = 0; i < len; i += 4) {
            if (i + 4 < len && text.charAt(i + 3) != '-')
                return null;
            sb.append(text, i, i + 3);
        }
        return convertNoDash(sb.toString());
    }

    public static boolean isAminoAcid(String name) {
        return threeLetterAminoAcids.contains(name);
    }

    @Override
    public boolean setPrefixMode(boolean onoff) {
        return true;
    }
}
