/*
 * Turns a name fragment into a list of tokens. A lexer, built on first use, splits the text into
 * dictionary keys. Each key is then looked up in one shared DictionaryTable, and dictFormatToToken
 * picks a token class from the form of the dictionary value. The dictionary and the lexer are
 * static and built on first use; reloadDictionary clears both, so the next call rebuilds them from
 * the bundled dictionaries and the user dot file. addStructures adds its tokens to the caller's
 * list only after checking that none of them carries the prefix placeholder.
 */
package beldetia.marvin.io.formats.name.nameimport.lex;

import beldetia.marvin.io.formats.name.nameimport.DictionaryTable;
import beldetia.marvin.io.formats.name.nameimport.UnknownTokenException;
import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.lex.data.EndingToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Hydro;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Separator;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SpecialGroup;
import beldetia.marvin.io.formats.name.nameimport.lex.data.StructureToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;
import beldetia.naming.NameFormatException;
import beldetia.naming.NamePrefixException;
import beldetia.util.DotfileUtil;

import java.util.ArrayList;

public class StructureLexer {

    /**
     * Built from the dictionary in getLexer, so it must be reset together with _dict.
     */
    static StringLexer<String> _lexer;
    private static final String path = "/beldetia/marvin/io/formats/name/nameimport/";
    public static final String functionalgroupPath = "/beldetia/marvin/templates/functionalgroups";
    private static DictionaryTable _dict;
    /**
     * Dictionary value that marks a token allowed only as a prefix; addStructures rejects any
     * token that carries it.
     */
    private static String PREFIX = "[PREFIX]";

    static void addStructures(String name, ArrayList<Token> parent)
            throws NameFormatException {
        ArrayList<Token> structureList = new ArrayList<Token>();
        try {
            ArrayList<String> tokenNames = getLexer().lex(name);
            for (String tokenName : tokenNames) {
                String data = getDict().get(tokenName);
                // A key ending in a space is replaced by the same key plus "acid", but only when
                // that key maps to the same value and the value contains a "C".
                if (tokenName.endsWith(" ")// catches [1] ane [2] ane
                        && getDict().get(tokenName + "acid").equals(data) // acid&amino
                        && data.indexOf("C") > -1) {// ane is not different from acid, and not a ring
                    tokenName = tokenName + "acid";
                }
                Token token = dictFormatToToken(data, tokenName);

                // When a non-chain ending follows another token, the previous token is swapped for
                // its "a" form first, and then the ending is appended after it.
                if (!structureList.isEmpty()) {
                    // fix certain elements
                    if (isNonChainEnding(data)) { // acid&amino endings
                        int size = structureList.size();
                        Token old = structureList.get(size - 1);
                        Token newToken = fixNotAsChain(old); // removes chain ane and generates 'da'
                        structureList.set(size - 1, newToken);
                    }
                }
                structureList.add(token);
            }
        } catch (StringLexer.LexingFailure lf) {
            throw new UnknownTokenException(lf.unknownToken, lf.prefix);
        }

        int i = structureList.size();

        // check for unrecognized tokens
        while (--i >= 0) {
            Token t = structureList.get(i);
            String key = t.getName();
            if (t.getValue().equals(PREFIX)) {
                if (i == structureList.size() - 1) {
                    throw new NamePrefixException(name, key);
                } else {
                    throw new NameFormatException(key);
                }
            }
        }

        // Reached only when every check has passed, so on any exception the caller's list is left
        // unchanged.
        parent.addAll(structureList);
    }

    /**
     * The first matching rule on the dictionary value wins: a trailing "." gives an ending; a
     * trailing "*" on a value longer than one char gives a number (type 0 when the name ends in
     * "a", else 1); "H" or "-H" gives a hydro token, except for the name "hydrogen"; a single
     * space gives a separator; "spiro", "cyclo" or a leading "!" gives a special group; anything
     * else gives a structure token.
     */
    static Token dictFormatToToken(String data, String name) {
        if (data.endsWith(".")) {
            return new EndingToken(name, data);
        } else if (data.endsWith("*") && data.length() > 1) {
            int numberType = 1;
            if (name.endsWith("a")) {
                numberType = 0;
            }
            return new beldetia.marvin.io.formats.name.nameimport.lex.data.Number(name, data, numberType);
        } else if ((data.equalsIgnoreCase("H") || data.equalsIgnoreCase("-H"))
                && !name.equals("hydrogen")) {
            return new Hydro(name, data);
        } else if (data.equals(" ")) {
            return new Separator(' ');
        } else if (name.equalsIgnoreCase("spiro")
                || name.equalsIgnoreCase("cyclo")
                || data.startsWith("!")) {
            return new SpecialGroup(name);
        } else {
            return new StructureToken(name, data);
        }
    }

    private static boolean isNonChainEnding(String data) {
        return data.endsWith(".") && !Util.isChainEnding(data);
    }

    /**
     * Looks up the old name plus "a", but only for values that Util.isCharbonChain accepts. The
     * new token keeps the old name and takes the value of the "a" entry.
     */
    private static Token fixNotAsChain(Token old) {
        String name = old.getName() + "a";
        if (Util.isCharbonChain(old.getValue()) && getDict().containsKey(name)) {
            return dictFormatToToken(getDict().get(name), old.getName());
        } else {
            return old;
        }
    }

    /**
     * Three bundled dictionaries are loaded, then the functional group templates, then the user
     * file.
     */
    private static void loadDictionary() {
        DictionaryTable dict = new DictionaryTable();
        dict.addDictionary(path + "fused_dict", false, false);
        dict.addDictionary(path + "dictionary", false, false);
        dict.addDictionary(path + "nonSmilesDict", false, false);
        dict.addDictionary(functionalgroupPath, true, true);


        try {
            java.io.File user_dict_file = DotfileUtil.getDotFile("/name_dictionary_substitutable.smi");
            dict.addUserDictionaryFile(user_dict_file);
        } catch (java.lang.SecurityException ex) {
            System.err.println("Cannot access user dir");
        }

        _dict = dict;
    }

    /**
     * The lexer must be cleared as well, since it was built from the old dictionary and its
     * longest key.
     */
    public static void reloadDictionary() {
        _dict = null;
        _lexer = null;
    }

    private static StringLexer<String> getLexer() {
        if (_lexer == null) {
            _lexer = new StringLexer<String>(getDict(), getDict().getLongestKey());

        }
        return _lexer;
    }

    public static DictionaryTable getDict() {
        if (_dict == null) {
            loadDictionary();
        }
        return _dict;
    }
}
