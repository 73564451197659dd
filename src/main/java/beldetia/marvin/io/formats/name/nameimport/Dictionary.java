/*
 * Maps chemical names to structure strings read from a bundled classpath resource or a user file,
 * and converts a queried name into a Molecule. Two shared instances exist, returned by
 * getTraditionalDict and getUserDict and created lazily. Each instance loads its name map on first
 * lookup. A second map, keyed by the text before the last space, is loaded only when convert runs
 * in prefix mode and finds no exact match. Loading reads lines through openReader, decodes ".dat"
 * sources with NamingDataLoader, and fills the map through parseLine and putEntry. User names are
 * passed through Standardize, so a lookup matches only if the query was standardized the same way.
 */
package beldetia.marvin.io.formats.name.nameimport;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.formats.name.util.NamingDataLoader;
import beldetia.marvin.io.formats.name.util.TextUtils;
import beldetia.naming.NameConverter;
import beldetia.naming.NamePrefixException;
import beldetia.naming.n2s.NameImportException;
import beldetia.naming.n2s.Standardize;
import beldetia.struc.Molecule;
import beldetia.util.DotfileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Dictionary implements NameConverter {
    /**
     * Because this path ends in ".dat", every line read from it is passed through
     * NamingDataLoader.read before parsing.
     */
    static final String TRADITIONAL_PATH
            = "/beldetia/marvin/io/formats/name/nameimport/table1.dat";

    /**
     * Absolute path of the user dotfile, or null when DotfileUtil returns null or access throws
     * SecurityException.
     */
    static String USER_PATH;
    static {
        File file = null;
        try {
            file = DotfileUtil.getDotFile("/custom_names.smi");
        } catch (SecurityException e) {
            System.err.println("Cannot access user dir");
        }
        if (file != null) {
            USER_PATH = file.getAbsolutePath();
        } else {
            USER_PATH = null;
        }
    }

    /**
     * Null means not yet loaded or the last load failed; a load that succeeds stores the map, even
     * an empty one.
     */
    private HashMap<String,String> nameMap = null;
    private HashMap<String,String> prefixMap = null;
    private boolean prefixMode = false;
    private static Dictionary userDict = null;
    private static Dictionary traditionalDict = null;
    private Type type;
    private final String source;
    /**
     * Column holding the names, where column 0 is the structure. A "#SMILES" header changes it,
     * and reloadDict does not reset it.
     */
    private int nameColumn = 1;

    @Override
    public String toString() {
        return "Dictionary(" + source + ")";
    }

    enum Type {
        TRADITIONAL,
        USER,
    }

    Dictionary(String source, Type type) {
        this.source = source;
        this.type = type;
    }

    public static Dictionary getTraditionalDict() {
        if (traditionalDict == null) {
            traditionalDict = new Dictionary(TRADITIONAL_PATH, Type.TRADITIONAL);
        }
        return traditionalDict;
    }

    public static Dictionary getUserDict() {
        return getUserDict(USER_PATH);
    }

    /**
     * The cached user dictionary is replaced, with empty maps, when none exists or when the path
     * compared with != differs from its source.
     */
    static Dictionary getUserDict(String path) {
        if (userDict == null || path != userDict.source)
        {
            userDict = new Dictionary(path, Type.USER);
        }
        return userDict;
    }

    /**
     * Drops the loaded name map so that it is read again on next use.
     */
    public void reloadDict() {
        // Only the name map is dropped; an already loaded prefix map stays in use.
        nameMap = null;
    }

    HashMap<String,String> getNameMap() {
        if (nameMap == null) {
            loadMap(false);
        }
        // The empty fallback map is not cached, so the next call tries to load again.
        return nameMap != null ? nameMap : new HashMap<String, String>();
    }

    /*
        when set, convert reports a matching name prefix
        through the NamePrefixException mechanism
     */
    @Override
    public boolean setPrefixMode(boolean prefixMode) {
        this.prefixMode = prefixMode;
        return true;
    }

    @Override
    public Molecule convert(String query) throws NamePrefixException {
        final Molecule molecule = find(query);
        if (molecule != null) {
            return molecule;
        }
        if (prefixMode) {
            final String prefix = matchPrefix(query);
            if (prefix != null) {
                throw new NamePrefixException(prefix);
            }
        }
        return null;
    }

    public static Molecule parseSmilesOrMrv(String source)
            throws MolFormatException {
        // Expects a non-empty string. A value starting with '<' goes to MolImporter.importMol
        // without a format name; anything else is read as cxsmiles.
        if (source.charAt(0) == '<') {
            return MolImporter.importMol(source);
        } else {
            return MolImporter.importMol(source, "cxsmiles");
        }
    }

    //returns null if not found
    public Molecule find(String name) {
        // The lookup uses the name exactly as given, with no standardization here.
        final String smiles = getNameMap().get(name);
        if (smiles == null) {
            return null;
        }
        try {
            return parseSmilesOrMrv(smiles);
        } catch (MolFormatException e) {
            // The unchecked wrapper lets find keep a signature without checked exceptions.
            throw new NameImportException.Failure(e);
        }
    }

    public static boolean isTraditionalName(String s) {
        // Standardizes first so the query has the same form as a standardized key.
        s = Standardize.get(s);
        return getTraditionalDict().find(s) != null;
    }

    /**
     * Example: if the dictionary holds "acetic acid", the prefix map has the key "acetic". Both
     * the query "acetic" (no space, so the whole name is used) and "acetic an" (text before the
     * last space) then return "acetic".
     */
    private String matchPrefix(String name) {
        String prefix = getPrefix(name);
        if (prefix == null) {
            prefix = name;
        }
        if (prefixMap == null) {
            loadMap(true);
        }
        if (prefixMap != null && prefixMap.get(prefix) != null) {
            return prefix;
        } else {
            return null;
        }
    }

    /**
     * On IOException the map stays null, the lookup finds nothing and the next one tries again. A
     * missing source yields an empty map, which is kept.
     */
    private void loadMap(boolean prefix) {
        // The map is presized for 40000 entries before any lines are read.
        HashMap<String,String> map = new HashMap<String, String>(40000);
        try {
            loadEntries(map, prefix);
            if (prefix) {
                prefixMap = map;
            } else {
                nameMap = map;
            }
        } catch (IOException e) {
            System.err.println("Error while loading import dictionary:");
            e.printStackTrace(System.err);
        }
    }

    /**
     * A null reader means the source is missing; the method returns without error, and loadMap
     * stores the still-empty map.
     */
    void loadEntries(HashMap<String, String> map, boolean prefix) throws IOException {
        BufferedReader reader = openReader();
        if (reader == null) return;

        boolean compressed = source.endsWith(".dat");
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                if (compressed) {
                    line = NamingDataLoader.read(line);
                }
                parseLine(map, line, prefix);
            }
        } finally {
            reader.close();
        }
    }

    /**
     * The bundled resource is decoded as UTF-8, while the user file uses the platform default
     * charset. A missing resource, a missing file or a SecurityException each yield null.
     */
    private BufferedReader openReader() {
        BufferedReader reader = null;
        switch (type) {
            case TRADITIONAL: {
                InputStream is = Dictionary.class.getResourceAsStream(source);
                if (is == null) {
                    System.err.println("Warning: import dictionary file not found");
                    break;
                }
                try {
                    reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                } catch(UnsupportedEncodingException e) {
                    return null;
                }
                break;
            }
            case USER: {
                FileInputStream fis;
                try {
                    fis = new FileInputStream(source);
                } catch (FileNotFoundException e) {
                    return null;
                } catch (SecurityException e) {
                    return null;
                }
                if (fis != null) {
                    reader = new BufferedReader(new InputStreamReader(fis));
                }
                break;
            }
        }
        return reader;
    }

    /**
     * Example: "2 methyl propane" gives "2 methyl", and "ethanol" gives null.
     */
    static String getPrefix(String name) {
        int sep = name.lastIndexOf(' ');
        if (sep == -1) {
            return null;
        }
        return name.substring(0, sep);
    }

    /**
     * A "#SMILES" header sets the name column for all later lines and adds no entry itself.
     */
    void parseLine(HashMap<String, String> map, String line, boolean prefix) throws IOException {

        if (line.startsWith("#SMILES")) {
            this.nameColumn = getNamePropertyIndex(line);
            return;
        }

        String[] elements = TextUtils.split(line, '\t');

        // Lines with no value in the name column are skipped; an untabbed line has length 1, so it
        // is skipped under the default column 1.
        if (elements.length <= nameColumn) {
            return;
        }
        String value = elements[0];
        String key= elements[nameColumn];
        // Example: "CC(=O)O\tacetic acid;ethanoic acid" stores both synonyms with the value
        // "CC(=O)O".
        String[] synonyms =  TextUtils.split(key, ';');
        for (int j = synonyms.length; --j >= 0;) {
            putEntry(synonyms[j], value, prefix, map);
        }
    }

    void putEntry(String synonym, String value, boolean prefix,
            HashMap<String,String> map)
    {
        // Only user entries are standardized, which matches how isTraditionalName and find treat
        // queries against each dictionary.
        if (type == Type.USER) {
            synonym = Standardize.get(synonym);
        }
        if (prefix) {
            // In prefix mode the key is the text before the last space, and synonyms without a
            // space are not stored.
            synonym = getPrefix(synonym);
            if (synonym == null) {
                return;
            }
        }
        final String stored = map.put(synonym, value);

        // On a duplicate synonym keep the longer value, as the other dictionaries do.
        if (stored != null && stored.length() > value.length()) {
            // Example: if "CCO" is stored and "C" arrives for the same key, "CCO" is put back.
            // With equal lengths the newer value stays.
            map.put(synonym, stored);
        }
    }

    /**
     *
     * @param header a '#SMILES...' header line
     * @return the index in the header of the column that defines name for the molecule, otherwise 1.
     */
    private static int getNamePropertyIndex(String header) {
        // Example: the header "#SMILES\tID\tNAME" gives 2; without a "NAME" column the result is
        // 1.
        if (!header.startsWith("#SMILES")) {
            return 1;
        }
        String[] headers = TextUtils.split(header, '\t');
        for (int i = 0; i < headers.length; i++) {
            String hdr = headers[i];
            if (hdr.equals("NAME")) {
                return i;
            }
        }
        return 1;
    }

    /**
     * Triggers loading if needed and returns the entry-set view of the name map.
     */
    public Set<Map.Entry<String, String>> getEntries() {
        return getNameMap().entrySet();
    }
}
