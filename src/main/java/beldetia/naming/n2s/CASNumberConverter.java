/*
 * Turns strings shaped like CAS registry numbers into molecules when the casNumbers option is on,
 * by looking up their SMILES in a file-backed cache whose values are computed from web services.
 * convert checks the option, convertCasNumber checks the format and tags hits with a CAS# type
 * property, convertCached reads the cache and parses the SMILES, and getSmiles tries a first
 * service before PubChem. With no cache file the converter returns null for every input.
 */
package beldetia.naming.n2s;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.formats.name.util.CachedMap;
import beldetia.naming.NameConverter;
import beldetia.naming.NameFormatException;
import beldetia.struc.Molecule;
import beldetia.util.DotfileUtil;
import beldetia.util.LoggingUtil;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is responsible of converting CasNumbers to Molecules.
 * If a match is found then the Molecule's "type" property will be
 * set to "CAS#" value.
 */
public class CASNumberConverter implements NameConverter {

    /**
     * Null when the dot file could not be set up; the anonymous subclass computes values through
     * getSmiles.
     */
    private static CachedMap.CachedStringMap CAScache = null;
    
    static {
        File dotfile = null;
        try {
            dotfile = DotfileUtil.getDotFileWithEnsuredPath("naming/cas.cache");
        } catch (IOException ex) {
            ex.printStackTrace(System.err);
        }
        if (dotfile == null) {
            CAScache = null;
        } else {
            CAScache =
                    new CachedMap.CachedStringMap(dotfile) {

                        @Override
                        public String compute(String s) throws IOException {
                            return getSmiles(s);
                        }
                    };
        }
    }
    
    private static final Logger log = LoggingUtil.getLogger(CASNumberConverter.class);
    
    @Override
    public Molecule convert(String s) throws NameFormatException {
        if (!N2S.getOptions().casNumbers)
            return null;
        return convertCasNumber(s);
    }

    public static Molecule convertCasNumber(String CAS) throws NameFormatException {
        if (!isCASNumber(CAS)) {
            return null;
        }
        
        Molecule mol = convertCached(CAS);
        if (mol != null)
            mol.properties().setString("type", "CAS#");
        
        return mol;
    }
    
    private static Molecule convertCached(String CAS) throws NameFormatException {
        
        if (CAScache == null) {
            return null;
        }
        
        String smiles = CAScache.get(CAS);
        Molecule mol = getStructure(smiles);
        if (mol == null) {
            // A number with the right format whose SMILES cannot be parsed is reported as a
            // FilteredCase failure instead of a null result.
            throw new NameFormatException.FilteredCase("This CAS registry number cannot be converted: " + CAS);
        }
        
        return mol;
    }

    /**
     * Accepts at least six characters where the second-to-last and fifth-to-last are hyphens and
     * all others are digits; for example, in 1234-56-7 (length 9) the hyphens sit at indexes 7 and
     * 4.
     */
    public static boolean isCASNumber(String CAS) {

        int len = CAS.length();
        if (len < 6)
        {
            return false;
        }
        for (int i = len; --i >= 0;)
        {
            char c = CAS.charAt(i);
            if (i != len - 2 && i != len - 5)
            {
                if (c < '0' || c > '9')
                {
                    return false;
                }
            }
            else if (c != '-')
            {
                return false;
            }
        }
        return true;
    }

    static String getSmiles(String CAS) throws IOException
    {
        try
        {
            return getCactusSmiles(CAS);
        } catch (IOException ex)
        {
            // Only an IOException triggers the fallback; a null result from the first service is
            // returned as is.
            return getPubchemSmiles(CAS);
        }
    }

    static String getCactusSmiles(String CAS) throws IOException
    {
        String smiles = readURL("http://cactus.nci.nih.gov/chemical/structure/" + CAS + "/smiles");
        if (smiles != null)
        {
            smiles = smiles.trim();
        }
        return smiles;
    }

    static String getPubchemSmiles(String CAS) throws IOException
    {
        String text = readURL("http://www.ncbi.nlm.nih.gov/entrez/eutils/esearch.fcgi?db=pccompound&retmax=1&term=" + CAS);
        // The first Id element of the search result is the compound id used for the summary
        // request.
        String id = getElement(text, "<Id>");
        if (id == null || text.contains("PhraseNotFound"))
        {
            throw new IOException("Pubchem does not know CAS number " + CAS);
        }
        text = readURL("http://eutils.ncbi.nlm.nih.gov/entrez/eutils/esummary.fcgi?db=pccompound&retmode=XML&id=" + id);
        return getElement(text, "<Item Name=\"CanonicalSmiles\" Type=\"String\">");
    }

    /**
     * Failures are logged at FINER with the URL and rethrown, so getSmiles can still fall back.
     */
    private static String readURL(String url) throws IOException
    {
        try
        {
            return UtilLegacy.readURL(url);
        } catch (IOException ex)
        {
            log.log(Level.FINER, "Exception while accessing " + url, ex);
            throw ex;
        }
    }

    private static String getElement(String message, String tag)
    {
        // Returns the text between the end of tag and the next '<'; for "<Id>42</Id>" and tag
        // "<Id>", start becomes 4 and end 6, giving "42".
        int start = message.indexOf(tag);
        if (start < 0)
        {
            return null;
        }
        start += tag.length();
        int end = message.indexOf('<', start);
        if (end < 0)
        {
            return null;
        }
        return message.substring(start, end);
    }

    private static Molecule getStructure(String smiles) {
        try {
            return MolImporter.importMol(smiles, "smiles");
        } catch (MolFormatException ex) {
            // Parse failures become null, which convertCached turns into a FilteredCase.
            return null;
        }
    }

    @Override
    public boolean setPrefixMode(boolean prefixMode) {
        // The prefix mode is ignored, and true is returned for any argument.
        return true;
    }
}
