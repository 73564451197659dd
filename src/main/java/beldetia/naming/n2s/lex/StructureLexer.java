/*
 * Holds one lazily built DictionaryTable, made from two bundled dictionaries plus a per-user
 * dictionary file and shared through synchronized accessors.
 */
package beldetia.naming.n2s.lex;

import beldetia.naming.n2s.DictionaryTable;
import beldetia.util.DotfileUtil;

/**
 * Holds the dictionary table used by the lexer.
 */
public class StructureLexer {
    static String prefixTag = "[PREFIX]";
    private static DictionaryTable dictionary;
    /**
     * a standard szótárak helye
     */
    private static final String dictionaryDir = "/beldetia/naming/n2s/";
    public static final String functionalgroupPath = "/beldetia/marvin/templates/functionalgroups";

    public StructureLexer() {
        super();
    }

    /**
     * Fills a local table and publishes it only at the end. If a SecurityException blocks the user
     * file, the bundled entries alone are kept.
     */
    private static void initDictionary() {
        DictionaryTable tmpDict = new DictionaryTable();
        tmpDict.addDictionary(dictionaryDir + "dictionary", false, false);
        tmpDict.addDictionary(dictionaryDir + "nonSmilesDict", false, false);
        try {
            tmpDict.addUserDictionaryFile(DotfileUtil.getDotFile("/name_dictionary_substitutable.smi"));
        } catch (SecurityException e) {
            System.err.println("Cannot access user dir");
        }
        dictionary = tmpDict;
    }

    /**
     * Forces dictionary to reload
     */
    public static synchronized void reloadDictionary() {
        dictionary = null;
    }

    /**
     * Shares the class lock with reloadDictionary, so a reload never interleaves with a build.
     */
    public static synchronized DictionaryTable getDict() {
        if (dictionary == null) {
            initDictionary();
        }
        return dictionary;
    }
}
