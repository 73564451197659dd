/*
 * Turns name text into typed dictionary tokens. One Lexer is built on first use from two bundled
 * dictionary resources. Each dictionary line becomes one or more match entries: the key text is
 * what gets matched, and the meaning carries the dictionary columns. addStructures lexes a reader
 * with that lexer, turns each matched entry into a data token through createToken, and appends the
 * tokens to the caller's list. Markers in the meaning, such as a trailing ".", a trailing "*" or a
 * leading "!", decide which token class is produced.
 */
package beldetia.naming.n2s.lex;

import beldetia.naming.NamePrefixException;
import beldetia.naming.n2s.Standardize;
import beldetia.naming.n2s.lex.data.Anhydro;
import beldetia.naming.n2s.lex.data.BridgeStr;
import beldetia.naming.n2s.lex.data.EndingToken;
import beldetia.naming.n2s.lex.data.EtherStr;
import beldetia.naming.n2s.lex.data.Hydro;
import beldetia.naming.n2s.lex.data.Separator;
import beldetia.naming.n2s.lex.data.SpecialGroup;
import beldetia.naming.n2s.lex.data.StructureToken;
import beldetia.naming.n2s.lexer.Lexer;
import beldetia.naming.n2s.lexer.Token;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class NewStructureLexer {
    static Lexer lexer;
    /**
     * Meaning marker of a prefix-only entry. TokenContainer replaces equal strings with this
     * instance so that acceptableBefore can compare by identity.
     */
    static final String prefixToken = "!PREFIX";

    /**
     * Appends one data token per lexed match to appendList, in match order, and returns the
     * state's text length. If the list then ends with a prefix token and no text is left,
     * NamePrefixException is thrown with the lexed text and that token's name.
     */
    public static int addStructures(Reader reader, ArrayList appendList) throws NamePrefixException {
        Lexer.State state;
        try {
            state = getLexer().lex(reader);
        } catch (IOException e) {
            throw new RuntimeException("StringReader throws no IOException", e);
        }
        List<Token> tokens = state.getTokens();
        for (Token t : tokens) {
            TokenContainer tokenC = (TokenContainer) t;
            appendList.add(createToken(tokenC.meaning, tokenC.name));
        }
        // Guards the get below; the test is on the list's final element, which follows the tokens
        // just appended.
        if (!appendList.isEmpty()) {
            beldetia.naming.n2s.lex.data.Token lastToken = (beldetia.naming.n2s.lex.data.Token) appendList.get(appendList.size() - 1);
            String tokenName = lastToken.getName();
            if (prefixToken.equals(lastToken.getValue()) && state.trailingText().length() == 0) {
                throw new NamePrefixException(state.getLexedText(), tokenName);
            }
        }
        return state.textLength();
    }

    /**
     * Returns the cached lexer or builds it. The field is set only after both dictionaries load,
     * so an IOException, rethrown unchecked, leaves it null and the next call tries again.
     */
    static Lexer getLexer() {
        if (lexer != null) {
            return lexer;
        }
        Lexer lexer = new Lexer();
        try {
            lexer = loadDictionaries(lexer);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        NewStructureLexer.lexer = lexer;
        return lexer;
    }

    /**
     * Loads the SMILES dictionary first, then the second dictionary, into the same lexer, passing
     * along the instance each load returns.
     */
    private static Lexer loadDictionaries(Lexer lexer) throws IOException {
        Lexer l = loadDictionary(lexer, "/beldetia/naming/n2s/dictionary.smi");
        return loadDictionary(l, "/beldetia/naming/n2s/nonSmilesDict.txt");
    }

    private static Lexer loadDictionary(Lexer lexer, String dictionaryFile) throws IOException {
        InputStream inputStream = NewStructureLexer.class.getResourceAsStream(dictionaryFile);

        boolean nonSmiles = false;
        String line;
        boolean allowedTab = nonSmiles;
        int lineNum = 0;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            while ((line = reader.readLine()) != null) {
                lineNum++;
                lexer = processLine(lexer, line, nonSmiles, allowedTab, false, lineNum, dictionaryFile);
            }
        }
        return lexer;
    }

    /**
     * Parses one tab-separated line: column 0 is the meaning, column 1 the key text (possibly with
     * '@'-separated variants), and any further columns are appended to the meaning. Blank lines,
     * lines starting with "##", lines whose first column is empty, and lines with fewer than two
     * columns add nothing; the last case also prints a warning.
     */
    private static Lexer processLine(Lexer lexer, String line, boolean nonSmiles, boolean allowedTab, boolean activeOnly, int lineNum, String file) {
        if (line.equals("") || line.startsWith("##")) {
            return lexer;
        }
        String[] columns = line.split("\t");
        if (columns[0].equals("")) {
            return lexer;
        }
        if (columns.length < 2) {
            System.err.println("Dictionary format error in " + file + " line " + lineNum + ".\nLine >>" + line + "<< is ignored.");
            return lexer;
        }
        // A fourth column reading false, in any letter case, disables the entry.
        if (!nonSmiles && columns.length > 3 && columns[3].equalsIgnoreCase("false")) {
            return lexer;
        }
        String value = columns[1];
        // In nonSmiles mode the key is standardized and a trailing "ane" is dropped, so a
        // standardized "xane" is registered as "x".
        if (nonSmiles) {
            value = Standardize.get(value);
            if (value.endsWith("ane")) {
                value = value.substring(0, value.length() - 3);
            }
        }

        // Builds a tab-prefixed tail from columns 2 onward, stripping braces around column 2 only;
        // for "C\tfoo\t{x}\ty" the tail is "\tx\ty".
        String extraColumns = null;
        if (columns.length == 2) {
            extraColumns = "";
        } else {
            StringBuilder v = new StringBuilder();
            for (int i = 2; i < columns.length; i++) {
                v.append('\t');
                String ss = columns[i];
                if (i == 2 && ss.startsWith("{") && ss.endsWith("}")) {
                    ss = ss.substring(1, ss.length() - 1);
                }
                v.append(ss);
            }
            extraColumns = v.toString();
        }
        // createToken tests the whole meaning for a trailing ".", so "C." with tail "\tx" becomes
        // the meaning "C\tx.", which yields an EndingToken.
        if (columns[0].endsWith(".")) {
            // move the ending marker to the end of the meaning
            columns[0] = columns[0].substring(0, columns[0].length() - 1);
            extraColumns += ".";
        }
        try {
            return addEntry(lexer, value, columns[0] + extraColumns, allowedTab, nonSmiles);
        } catch (RuntimeException e) {
            throw new RuntimeException("Error while processing dictionary line '" + line + "'", e);
        }
    }

    /**
     * Adds a token for each '@'-separated variant of the key: base+suffix for every suffix,
     * and with exactly one suffix the base alone as well.
     */
    private static Lexer addEntry(Lexer lexer, String key, String value, boolean allowedMulti, boolean processText) {
        String[] keyArray = key.split("@");
        if (keyArray.length == 1) {
            return addToken(lexer, keyArray[0], value, allowedMulti, processText);
        } else {
            // Example: "ab@c" yields "ab" and "abc", while "ab@c@d" yields only "abc" and "abd".
            if (keyArray.length == 2) {
                lexer = addToken(lexer, keyArray[0], value, allowedMulti, processText);
            }
            for (int i = 1; i < keyArray.length; i++) {
                lexer = addToken(lexer, keyArray[0] + keyArray[i], value, allowedMulti, processText);
            }
        }
        return lexer;
    }

    private static Lexer addToken(Lexer lexer, String key, String value, boolean allowedMulti, boolean processText) {
        return lexer.addToken(new TokenContainer(key, value));
    }

    /**
     * Picks the data token class from the meaning, and in a few cases from the name. The checks
     * run in order and the first match wins, so a meaning ending in "." always gives an
     * EndingToken, and anything unmatched goes to StructureToken.create.
     */
    static beldetia.naming.n2s.lex.data.Token createToken(String meaning, String name) {
        if (meaning.endsWith(".")) {
            return new EndingToken(name, meaning);
        }
        // A lone "*" fails the length check and falls through. For meaning "3(latin)*" and a name
        // not ending in "a", charS becomes "3" and the type LATIN; a name ending in "a" gives BOTH
        // and keeps any "(latin)" text.
        if (meaning.endsWith("*") && meaning.length() > 1) {
            String charS = meaning.substring(0, meaning.length() - 1);
            beldetia.naming.n2s.lex.data.Number.Type type;
            if (name.endsWith("a")) {
                type = beldetia.naming.n2s.lex.data.Number.Type.BOTH;
            } else if (charS.endsWith("(latin)")) {
                type = beldetia.naming.n2s.lex.data.Number.Type.LATIN;
                charS = charS.substring(0, charS.length() - 7);
            } else {
                type = beldetia.naming.n2s.lex.data.Number.Type.MULTIPLIER;
            }
            return new beldetia.naming.n2s.lex.data.Number(name, charS, type);
        }
        if (meaning.equalsIgnoreCase("H") || meaning.equalsIgnoreCase("-H")) {
            // The name "hydrogen" skips Hydro and goes on through the remaining checks.
            if (!name.equals("hydrogen")) {
                return new Hydro(name, meaning);
            }
        }
        if (meaning.equals(" ")) {
            return new Separator(' ');
        }
        if (meaning.equals("!EPI")) {
            return new BridgeStr();
        }
        if (name.equals("anhydro")) {
            return new Anhydro();
        }
        if (meaning.equals("!ether")) {
            return new EtherStr("ether", 8);
        }
        // Unlike ether, which always carries the name "ether", the thioether keeps the matched
        // name.
        if (meaning.equals("!thioether")) {
            return new EtherStr(name, 8 * 2);
        }
        // Remaining "!" meanings, including the prefix marker, become SpecialGroup tokens.
        if (name.equalsIgnoreCase("spiro")
                || name.equalsIgnoreCase("cyclo")
                || meaning.startsWith("!")) {
            return new SpecialGroup(name, meaning);
        }
        return StructureToken.create(name, meaning);
    }

    /**
     * A dictionary entry: name is the text to match, meaning the dictionary meaning.
     */
    private static class TokenContainer implements Token {
        /**
         * Set checked by acceptableBefore; null means no restriction.
         */
        private String allowedChars = null;
        private String name;
        private String meaning;

        /**
         * A key ending in "vowel?" has that suffix removed and gets the vowel set. A key ending in
         * a bracket group has the group removed and used as the set, so "xyz[^aeiou]" matches as
         * "xyz" with set "^aeiou". Interning makes the sets "$" and "^$" the same instances as the
         * literals compared in acceptableBefore.
         */
        public TokenContainer(String name, String meaning) {
            if (name.endsWith("vowel?")) {
                name = name.substring(0, name.length() - "vowel?".length());
                allowedChars = "aeiou";
            }
            if (name.endsWith("]")) {
                int bracketPos = name.lastIndexOf('[');
                allowedChars = name.substring(bracketPos + 1, name.length() - 1).intern();
                name = name.substring(0, bracketPos);
            }
            if (prefixToken.equals(meaning)) {
                meaning = prefixToken; // shared instance, compared by identity in acceptableBefore
            }
            this.name = name;
            this.meaning = meaning;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean acceptableBefore(int i) {
            if (allowedChars != null) {
                if (allowedChars == "$") {
                    return i == -1;
                } else if (allowedChars == "^$") {
                    return i != -1;
                }
                return allowedChars.startsWith("^") ? allowedChars.indexOf(i) == -1 : allowedChars.indexOf(i) != -1;
            }
            if (meaning == prefixToken) {
                return i == -1;
            }
            return true;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
