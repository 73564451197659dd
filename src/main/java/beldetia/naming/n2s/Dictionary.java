/*
 * Maps names to SMILES using either a bundled, line-encoded table or a user file, and turns a
 * matching name into a parsed molecule. Each table is read lazily into a HashMap on first lookup;
 * a second map, keyed by the part of each name before its last space, is built only when prefix
 * mode needs it. convert tries the name as given and then after LanguageRewriter, and records in
 * the shared state which kind of dictionary matched. In prefix mode it throws NamePrefixException
 * for an unmatched name whose leading words begin some entry.
 */
package beldetia.naming.n2s;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.formats.name.util.NamingDataLoader;
import beldetia.marvin.io.formats.name.util.TextUtils;
import beldetia.naming.NameConverter;
import beldetia.naming.NameFormatException;
import beldetia.naming.NamePrefixException;
import beldetia.struc.Molecule;
import beldetia.util.DotfileUtil;
import beldetia.util.IO;
import beldetia.util.LoggingUtil;
import beldetia.util.MultiMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Converts a traditional name to a molecule, using the dictionaries in /beldetia/naming/n2s.
 */
public class Dictionary implements NameConverter
{
    final static String TRADITIONAL_PATH = "/beldetia/naming/n2s/table1.dat";
    /**
     * Absolute path of the user's custom names dot file, or null when no dot file is returned or
     * reading the user directory is denied.
     */
    static String USER_PATH = null;
    static
    {
        File f = null;
        try
        {
            f = DotfileUtil.getDotFile("/custom_names.smi");
        }
        catch (SecurityException ex)
        {
            System.err.println("Cannot access user dir");
        }
        if (f != null)
        {
            USER_PATH = f.getAbsolutePath();
        }
        else
        {
            USER_PATH = null;
        }
    }
    private HashMap<String, String> _dict = null;
    /**
     * True if the key is a prefix of at least one dictionary entry.
     */
    private HashMap<String, String> prefixDict = null;
    private boolean prefixMode = false;
    private static Dictionary userDictCache = null;
    private static Dictionary traditionalDict = null;
    /**
     * Dictionary type
     */
    private Type type;
    private final String path;
    /**
     * Column of the name field in tab-separated lines; a #SMILES header line resets it, and it
     * keeps its value for later lines and later loads.
     */
    private int namePropertyIndex = 1;
    /**
     * Reverse map from SMILES to names, built once from the traditional dictionary and never
     * refreshed afterwards.
     */
    private static MultiMap<String, String> smilesToNames = null;

    enum Type
    {

        TRADITIONAL, USER
    }

    @Override
    public String toString()
    {
        return "Dictionary(" + path + ")";
    }

    Dictionary(String path, Type type)
    {
        this.path = path;
        this.type = type;
    }

    public static Dictionary getTraditionalDict()
    {
        if (traditionalDict == null)
        {
            traditionalDict = new Dictionary(TRADITIONAL_PATH, Type.TRADITIONAL);
        }
        return traditionalDict;
    }

    public static Dictionary getUserDict()
    {
        return getUserDict(null);
    }

    static synchronized Dictionary getUserDict(String userPath)
    {
        if (userPath == null)
        {
            userPath = USER_PATH;
        }
        // Only one user dictionary is cached; a path that is not the same reference as the cached
        // one builds a fresh instance, whose entries load again on demand.
        if (userDictCache == null || userPath != userDictCache.path)
        {
            userDictCache = new Dictionary(userPath, Type.USER);
        }
        return userDictCache;
    }

    public void reloadDict()
    {
        // Only the name map is cleared; the prefix map and the reverse SMILES map keep their
        // loaded contents.
        _dict = null;
    }

    public static HashMap<String, String> getTraditionalDictionary()
    {
        N2S.checkLicense(null);
        // Callers get the same map the dictionary uses for its own lookups.
        return getTraditionalDict().getDict();
    }

    public static Set<String> getTraditionalNames()
    {
        N2S.checkLicense(null);
        return getTraditionalDict().getDict().keySet();
    }

    HashMap<String, String> getDict()
    {
        if (_dict == null)
        {
            loadDictionary(false);
        }
        return _dict;
    }

    @Override
    public boolean setPrefixMode(boolean enabled)
    {
        prefixMode = enabled;
        return true;
    }

    @Override
    public Molecule convert(String name) throws NameFormatException
    {

        Options options = N2S.getOptions();
        if (!options.common)
        {
            return null;
        }

        final Molecule mol = find(name);
        if (mol != null)
        {
            // A single atom with valence 0 counts as a bare element; when this dictionary may not
            // convert elements, ElementConverter.reportNonConversion is called with the name
            // first.
            if (!shouldConvertElements(options) && mol.getAtomCount() == 1
                    && mol.getAtom(0).getValence() == 0)
            {
                ElementConverter.reportNonConversion(name);
            }
            if (type == Type.USER)
            {
                N2S.getState().custom = true;
            }
            else
            {
                N2S.getState().common = true;
            }
            return mol;
        }
        else if (prefixMode)
        {
            final String prefix = findPrefix(name);
            if (prefix != null)
            {
                throw new NamePrefixException(prefix);
            }
        }
        return null;
    }

    private boolean shouldConvertElements(Options options)
    {
        switch (options.convertElements)
        {
            case Off:
                return false;
            case On:
                return true;
            default:
                // The default setting converts elements only from the user dictionary, never from
                // the traditional one.
                return type == Type.USER;
        }
    }

    private String getStructure(String name)
    {
        return getDict().get(name);
    }

    private Molecule find(String name)
    {
        String structure = getStructure(name);
        if (structure == null)
        {
            // The second attempt uses the rewritten name, trimmed, so spaces left at either end do
            // not prevent a match.
            structure = getStructure(LanguageRewriter.rewrite(name).trim());
        }
        if (structure == null)
        {
            return null;
        }
        else
        {
            try
            {
                return Util.parseSmilesOrAny(structure);
            } catch (MolFormatException ex)
            {
                // A stored structure that cannot be parsed surfaces as an unchecked failure, not
                // as a null result.
                throw new NameImportException.Failure(ex);
            }
        }
    }

    public static boolean isTraditionalName(String name)
    {
        // Standardizes the name first; user dictionary keys are standardized while loading,
        // whereas traditional keys are used as stored.
        return getTraditionalDict().containsStandardizedName(
                Standardize.get(name));
    }

    public boolean containsStandardizedName(String s)
    {
        return getStructure(s) != null;
    }

    public boolean isPrefixOfName(String name)
    {
        return findPrefix(name) != null;
    }

    /**
     * Looks up the words before the last space, or the whole name when it has no space; for the
     * entry "alpha beta gamma" the prefix map holds "alpha beta", so the name "alpha beta delta"
     * returns "alpha beta".
     */
    private String findPrefix(String name)
    {
        String prefix = getPrefix(name);
        if (prefix == null)
        {
            prefix = name;
        }
        if (prefixDict == null)
        {
            loadDictionary(true);
        }
        return prefixDict.get(prefix) != null ? prefix : null;
    }

    private static final Logger logger = LoggingUtil.getLogger(Dictionary.class);

    private void loadDictionary(boolean prefixMatching)
    {
        HashMap<String, String> dict = new HashMap<>(40000);
        try
        {
            // If reading fails, the field stays null, so the next lookup tries to load again; a
            // missing file yields an empty map, which is kept.
            loadDictionary(dict, prefixMatching);
            if (prefixMatching)
            {
                prefixDict = dict;
            }
            else
            {
                _dict = dict;
            }
        } catch (IOException ex)
        {
            System.err.println("Error while loading import dictionary:");
            ex.printStackTrace(System.err);
        }
    }

    void loadDictionary(HashMap<String, String> dict, boolean prefixMatching)
            throws IOException
    {


        BufferedReader reader = createReader();
        if (reader == null)
        {
            return;
        }

        // Files ending in .dat hold each line encoded, and each line is decoded by
        // NamingDataLoader before parsing.
        boolean encoded = path.endsWith(".dat");
        try
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                if (encoded)
                {
                    line = NamingDataLoader.read(line);
                }
                loadDictionaryEntry(dict, line, prefixMatching);
            }
        }
        finally
        {
            // Closing in finally releases the stream even when decoding or parsing a line throws.
            reader.close();
        }
    }

    private BufferedReader createReader() throws IOException
    {
        BufferedReader reader = null;
        switch (type)
        {
            case TRADITIONAL:
                // The traditional table is a classpath resource read as UTF-8; a missing resource
                // gives a warning and a null reader.
                InputStream is = Dictionary.class.getResourceAsStream(path);
                if (is == null)
                {
                    System.err.println("Warning: import dictionary file not found");
                }
                else
                {
                    try
                    {
                        reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    } catch (UnsupportedEncodingException e)
                    {
                        return null;
                    }
                }
                break;
            case USER:
                // Without a dot file there is no default user dictionary to read.
                if (path == null)
                {
                    return null;
                }
                try
                {
                    is = IO.fileInputStream(new File(path));
                } catch (FileNotFoundException ex)
                {
                    // Only a missing file chosen explicitly is logged; a missing default dot file
                    // is passed over silently.
                    if (!path.equals(USER_PATH))
                    {
                        logger.warning("Custom dictionary not found: " + path);
                    }
                    return null;
                } catch (SecurityException ex)
                {
                    return null;
                }
                if (is != null)
                {
                    reader = new BufferedReader(IO.readerDetectingBOM(is));
                }
                break;
        }
        return reader;
    }

    /**
     * Returns the dictionary prefix of the specified name (a part of the
     * name that is before the last word, separated by spaces).
     *
     * @return prefix of a name or null (if there is no spaces)
     */
    static String getPrefix(String name)
    {
        // For "a b c" the last space is at index 3, so the prefix is "a b".
        int i = name.lastIndexOf(' ');
        return i == -1 ? null : name.substring(0, i);
    }

    void loadDictionaryEntry(HashMap<String, String> dict, String line,
                             boolean prefixMatching) throws IOException
    {
        // A "#SMILES" header picks the name column for all following lines and is no entry itself.
        if (line.startsWith("#SMILES"))
        {
            namePropertyIndex = getNamePropertyIndex(line);
            return;
        }
        String[] parts = TextUtils.split(line, '\t');
        // Lines with too few columns to reach the name column are skipped without notice.
        if (parts.length <= namePropertyIndex)
        {
            return;
        }
        String smiles = parts[0];
        // The name column may list several synonyms separated by semicolons, each stored with the
        // SMILES from column 0 and visited from last to first.
        String[] names = TextUtils.split(parts[namePropertyIndex], ';');
        for (int i = names.length; --i >= 0;)
        {
            loadEntry(names[i], smiles, prefixMatching, dict);
        }
    }

    void loadEntry(
            String name,
            String smiles,
            boolean prefixMatching,
            HashMap<String, String> dict
    )
    {
        if (type == Type.USER)
        {
            // User names are standardized so that standardized input matches them; traditional
            // names are stored as written.
            name = Standardize.get(name);//get compact form
        }
        if (prefixMatching)
        {
            // In prefix mode only the words before the last space are stored, and single-word
            // names add nothing.
            name = getPrefix(name);
            if (name == null)
                return;
        }
        String oldvalue = dict.put(name, smiles);
        // a longer existing value is not overwritten by a shorter one
        if (oldvalue != null && oldvalue.length() > smiles.length())
        {//e.g. "2-trifluoroacetyloxy-1,1-dimethylethyl fonocinate"
            // With equal lengths the newer SMILES stays; for an old CCO and a new C, the longer
            // CCO is put back.
            dict.put(name, oldvalue);
        }
    }

    private static int getNamePropertyIndex(String line)
    {
        if (!line.startsWith("#SMILES"))
        {
            return 1;
        }
        String[] parts = TextUtils.split(line, '\t');
        for (int i = 0; i < parts.length; i++)
        {
            if (parts[i].equals("NAME"))
            {
                // For the tab-separated header #SMILES, ID, NAME the name column is index 2;
                // without a NAME column the default 1 is used.
                return i;
            }
        }
        return 1;
    }

    private static MultiMap<String, String> getSmilesToNames()
    {
        if (smilesToNames == null)
        {
            smilesToNames = new MultiMap<>();
            // Keys are the traditional names, so the reverse map reflects only the traditional
            // dictionary, whichever instance calls smilesToNames.
            for (final Map.Entry<String, String> entry : getTraditionalDict().getDict().entrySet())
            {
                final String name = entry.getKey();
                final String smi = entry.getValue();
                smilesToNames.put(smi, name);
            }
        }
        return smilesToNames;
    }

    public List<String> smilesToNames(String smiles)
    {
        return getSmilesToNames().get(smiles);
    }
}
