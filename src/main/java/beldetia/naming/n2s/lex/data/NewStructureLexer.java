/*
 * Builds a lexer of chemical name fragments once from dictionary resources, and turns its raw
 * matches into typed tokens. getLexer loads dictionary.smi, or table4.dat when that is missing,
 * and then nonSmilesDict.txt. Each line goes through processLine, extendLexer and put, which add a
 * TokenContainer, record the value in a dictionary, and collect space-bounded prefixes and short
 * names. addPrefixes then turns prefixes the lexer cannot fully match into PREFIX tokens.
 * addStructures lexes a reader, converts each TokenContainer through dictFormatToToken, and
 * rejects names that stop on a PREFIX fragment. The static _lexer, _dict and shortTokens are
 * filled by getLexer, so isShortToken and getValue depend on it having run.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.marvin.io.formats.name.util.NamingDataLoader;
import beldetia.naming.NamePrefixException;
import beldetia.naming.n2s.Standardize;
import beldetia.naming.n2s.lexer.Lexer;
import beldetia.util.IO;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.RandomAccess;
import java.util.Set;

public class NewStructureLexer
{

    /**
     * Marker value for prefix-only tokens. TokenContainer swaps an equal value for this very
     * instance so that identity checks with == work.
     */
    final static String PREFIX = "!PREFIX";

    /**
     * Cached lexer; null until getLexer has built it successfully.
     */
    static Lexer _lexer;

    /**
     * Dictionary names of at most SHORT_TOKEN_LENGTH characters, added by put while loading and
     * read by isShortToken.
     */
    private final static Set<String> shortTokens = new HashSet<String>();

    public final static int SHORT_TOKEN_LENGTH = 4;

    /**
     * Maps each dictionary name to its value followed by its tab-prefixed flags; getLexer replaces
     * the whole map once loading succeeds.
     */
    private static HashMap<String, String> _dict = new HashMap<String, String>();

    /**
     * Raw lexer match holding the dictionary name, value and flags, plus an optional rule from the
     * name's suffix that limits which character may follow the match.
     */
    private static class TokenContainer implements beldetia.naming.n2s.lexer.Token
    {
        private String name;
        private String val;
        private String flags;
        private String allowedAfter = null;

        public TokenContainer(String name, String val, String flags)
        {
            // A trailing "vowel?" means only a vowel may follow; a trailing "[...]" overrides this
            // with the bracket content. For example, "ol[$]" gives name "ol" and allowedAfter "$".
            if (name.endsWith("vowel?") ) {
                name = name.substring(0, name.length() - "vowel?".length());
                this.allowedAfter = "aeiou";
            }
            if (name.endsWith("]") ) {
                int bracketIndex = name.lastIndexOf('[');
                // Interned so the == comparisons with the literals "$" and "^$" in
                // acceptableBefore can succeed.
                this.allowedAfter = name.substring(bracketIndex + 1, name.length() - 1).intern();
                name = name.substring(0, bracketIndex);
            }
            if (PREFIX.equals(val)) {
                val = PREFIX;
            }
            this.name = name;
            this.val = val;
            this.flags = flags;
        }

        public String getName()
        {
            return name;
        }

        /**
         * c is the character after the match, or -1 at end of input. "$" accepts only the end, and
         * "^$" anything but the end. "^xyz" accepts characters not in the string, and any other
         * set accepts only the characters listed, so "aeiou" accepts 'e' but not 'b'.
         */
        public boolean acceptableBefore(int c)
        {
            if (allowedAfter != null) {
                if (allowedAfter == "$") { //anchored at end -- must be last token
                    return c == -1;
                }
                else if (allowedAfter == "^$"){
                    return c != -1;
                }
                else if (allowedAfter.startsWith("^")) {
                    return allowedAfter.indexOf(c) == -1;
                }
                return allowedAfter.indexOf(c) != -1;
            }
            // Reached only when no rule is set; a PREFIX token is accepted only when nothing
            // follows it.
            if (val == PREFIX) {
                return c == -1; //prefix at word start
            }
            return true;
        }

        public String toString()
        {
            return name;
        }

    }


    /**
     * Appends one converted token per lexer match to the caller's list and returns how many
     * characters were lexed; it returns 0 without touching the list when nothing matched.
     */
    public static int addStructures(Reader reader, ArrayList<Token> tokens) throws NamePrefixException
    {
        Lexer.State state;
        try {
            state = getLexer().lex(reader);
        }
        catch (IOException e) {
            // Lexing failures surface unchecked, so callers only handle NamePrefixException.
            throw new RuntimeException("StringReader throws no IOException", e);
        }

        List<beldetia.naming.n2s.lexer.Token> lexerList = state.getTokens();

        int size = lexerList.size();
        if (size == 0) {
            return 0;
        }

        assert lexerList instanceof RandomAccess;
        // Walks by index; the assert above documents that get(i) is expected to be cheap.
        for (int i = 0; i < size; i++) {
            TokenContainer container = (TokenContainer) lexerList.get(i);
            Token token = dictFormatToToken(container.val, container.name, container.flags);
            tokens.add( token);
        }

        if (size != 0) {
               // If the name ends exactly on a prefix fragment, with no trailing text left, the
               // input is incomplete. The exception carries the lexed text and that fragment.
               Token lastToken = tokens.get(tokens.size() - 1);
               String nameInLastToken = lastToken.getName();
               if (PREFIX.equals(lastToken.getValue()) && (state.trailingText().length() == 0)) {
                   throw new NamePrefixException(state.getLexedText(), nameInLastToken);
               }
        }

        return state.textLength();
    }

    /**
     * Lazy singleton. Loading fills a local map and publishes _lexer and _dict only after success,
     * so an IOException leaves _lexer null and the next call tries again.
     */
    static Lexer getLexer()
    {
        if (_lexer != null) return _lexer;

        Lexer primordial = new Lexer();
        HashMap<String, String> tmpdict = new HashMap<String, String>();
        Lexer lexer;
        try {
            lexer = loadTokens(primordial, tmpdict);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
        _lexer = lexer;
        _dict = tmpdict;
        return _lexer;
    }


    /**
     * Loads tokens from dict resources and returns with the populated Lexer.
     *
     * @param primordialLexer initial empty Lexer
     */
    private static Lexer loadTokens(Lexer primordialLexer, HashMap<String, String> tmpdict)
            throws IOException
    {
        // One set shared by both resource loads, so addPrefixes sees prefixes from every
        // dictionary.
        Set<String> prefixes = new HashSet<String>(100);
        // table4.dat is read only when dictionary.smi is absent, and its lines are decoded first.
        Lexer lexer = loadTokens(primordialLexer,
                "/beldetia/naming/n2s/dictionary.smi",
                "/beldetia/naming/n2s/table4.dat", tmpdict, prefixes);
        // No fallback here: a missing nonSmilesDict.txt leaves the lexer unchanged.
        lexer = loadTokens(lexer, "/beldetia/naming/n2s/nonSmilesDict.txt", null, tmpdict, prefixes);
        lexer = addPrefixes(lexer, prefixes);
        return lexer;
    }

    /**
     * Adds tokens indicating the presence of a token-like prefix
     */
    private static Lexer addPrefixes(Lexer lexer, Set<String> prefixes)
    {
        // A prefix becomes a PREFIX token only when the current lexer cannot consume all of it.
        // For example, "acetic acid" records "acetic", which is added if "acetic" alone does not
        // lex to its full length.
        for (String token : prefixes) {
            try {
                if (lexer.lex(new StringReader(token)).textLength() != token.length()) {
                    lexer = lexer.addToken(new TokenContainer(token, PREFIX, null));
                }
            }
            catch (IOException e) {
                // Lexing a StringReader is not expected to fail; with assertions off the prefix is
                // skipped.
                assert false;
            }
        }
        return lexer;
    }

    /**
     * Loads tokens from a resource into a lexer
     */
    private static Lexer loadTokens(Lexer lexer, String resourcePath, String alternateResource, HashMap<String, String> tmpdict, Set<String> prefixes)
            throws IOException
    {
        InputStream is = NewStructureLexer.class.getResourceAsStream(resourcePath);
        boolean alternate = false;
        // When the primary resource is missing, the loader switches to the alternate one, or
        // returns the lexer unchanged if there is none.
        if (is == null) {
            if (alternateResource == null) {
                return lexer;
            }
            is = NewStructureLexer.class.getResourceAsStream(alternateResource);
            alternate = true;
        }

        // These stay false for every file loaded here, so processLine always applies the
        // fourth-column filter and never standardizes names.
        boolean withPrefixes = false;
        boolean skipStereo = false;
        boolean standardize = false;
        int lineno = 0;
        String line;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, IO.UTF8))) {
            while ((line = reader.readLine()) != null) {
                if (alternate) {
                    // Lines from the alternate resource are decoded before they are parsed.
                    line = NamingDataLoader.read(line);
                }
                // One-based counter used only in format error messages.
                lineno++;
                lexer = processLine(lexer, line, skipStereo, withPrefixes, standardize, lineno, resourcePath, tmpdict, prefixes);
            }
        }
        return lexer;
    }

    /**
     * Expects tab-separated columns: value, names joined by '@', then optional extra columns.
     * Blank lines, lines starting with "##" and lines with an empty first column are skipped, and
     * one-column lines are reported and skipped.
     */
    private static Lexer processLine(Lexer lexer, String line, boolean skipStereo, boolean withPrefixes, boolean standardize,
                               int lineno, String resourcePath, HashMap<String, String> tmpdict, Set<String> prefixes)
    {
        if (line.equals("") || line.startsWith("##")) {
            return lexer;
        }
        String[] split = line.split("\t");
        if (split[0].equals("")) {
            return lexer;
        }
        if (split.length < 2) {
            System.err.println("Dictionary format error in " + resourcePath + " line " + lineno +".\n" +
                    "Line >>" + line + "<< is ignored.");
            return lexer;
        }
        // A fourth column reading "false" in any case drops the entry unless standardizing.
        if (standardize == false && split.length > 3 && split[3].equalsIgnoreCase("false" )) {
            return lexer;
        }

        String names = split[1];
        if (standardize) {
            names = Standardize.get(names);
            // In the standardize path a trailing "ane" is cut, so "propane" registers as "prop".
            if (names.endsWith("ane")) {
                names = names.substring(0, names.length() - 3);
            }
        }

        String extra;
        if (split.length == 2) {
            extra = null;
        }
        else {
            // Each extra column is prefixed with a tab, and only the third loses one pair of
            // surrounding braces. For example, columns "{x}" and "y" give "\tx\ty".
            StringBuilder sb = new StringBuilder();
            for (int i = 2; i < split.length; i++) {
                sb.append('\t');
                String s = split[i];
                if (i == 2 && s.startsWith("{") && s.endsWith("}")) {
                    s = s.substring(1, s.length() - 1);
                }
                sb.append(s);
            }
            extra = sb.toString();
        }
        try {
            return extendLexer(lexer, names, split[0], extra, skipStereo, withPrefixes, tmpdict, prefixes);
        }
        catch (RuntimeException e) {
            // Adds the offending dictionary line to any failure while extending the lexer.
            throw new RuntimeException(
                    "Error while processing dictionary line '" + line + "'", e);
        }
    }

    /**
     * Extends the lexer with new tokens.
     *
     * @param name name and aliases separated with @, like benzene@bz
     * @param flags everything after the second tab (optional)
     * @param prefixes contains phrases which are considered as tokens. This helps the lexer to find the
     *                 exact starting index for a prefix token.
     */
    private static Lexer extendLexer(Lexer lexer, String name, String val, String flags,
                              boolean skipStereoStr, boolean withPrefix, HashMap<String,String> dict, Set<String> prefixes)
    {

        String separator = "@";
        // One part adds that name alone. Two parts add the base and base plus suffix. Three or
        // more add only the concatenations, not the bare base: "meth@yl" gives "meth" and
        // "methyl", while "a@b@c" gives "ab" and "ac".
        String[] toks = name.split(separator);

        if (toks.length == 1) {
            return put(lexer, toks[0], val, flags, skipStereoStr, withPrefix, dict, prefixes);
        }

        if (toks.length == 2) {
            lexer = put(lexer, toks[0], val, flags, skipStereoStr, withPrefix, dict, prefixes);
        }

        for (int i = 1; i < toks.length; i++) {
            lexer = put(lexer, toks[0] + toks[i], val, flags, skipStereoStr, withPrefix, dict, prefixes);
        }

        return lexer;
    }

    private static Lexer put(Lexer lexer, String name, String val, String flags,
                             boolean skipStereoStr, boolean withPrefix, HashMap<String,String> dict, Set<String> prefixes)
    {
        // Flags already begin with a tab, so the stored string is value, tab, and the extra
        // columns.
        dict.put(name, flags == null?val:val+flags);
        // addToken returns the lexer to use next, so the result is carried forward rather than the
        // lexer passed in.
        Lexer extended = lexer.addToken(new TokenContainer(name, val, flags));

        // if a string with space(s) is an allowed token, then each of its prefix is also a token.
        int idx = 0;
        // Each space from index 1 on ends a prefix, so "acetic acid anhydride" adds "acetic" and
        // "acetic acid".
        while ((idx = name.indexOf(' ', idx + 1)) != -1) {
            prefixes.add(name.substring(0, idx));
        }

        if (name.length() <= SHORT_TOKEN_LENGTH) {
            shortTokens.add(name);
        }

        return extended;
    }


    /**
     * Returns if the given token is recommended to check if it matches a
     * chemical term.
     *
     * @param s token
     * @return true if the token is a dictionary token of at most 4 chars or if it
     * is 2 two-char tokens separated by a space. In all other cases, it returns false.
     */
    public static boolean isShortToken(String s)
    {
        getLexer(); //ensure dictionary loaded
        String token = s.toLowerCase();
        // Lookup is case-insensitive because the input is lowercased before it is compared with
        // dictionary names.
        if (shortTokens.contains(token)){
            return true;
        }
        // For four characters with a space at index 2, only the first two characters are looked
        // up. For example, "ab c" is short if "ab" is a short token.
        if (token.length() == SHORT_TOKEN_LENGTH && token.charAt(2) == ' ') {
            if (isShortToken(token.substring(0, 2))) {
                return true;
            }
        }
        return false;
    }


    /**
     * Converts a dictionary entry to a token.
     */
    private static Token dictFormatToToken(String val, String name, String extra)
    {
        // A value ending in '.' becomes an EndingToken with the dot removed and the flags
        // appended.
        if (val.endsWith(".")) {
            String subVal = val.substring(0, val.length() - 1);
            if (extra != null) {
                subVal += extra;
            }
            return new EndingToken(name, subVal);
        }
        // Flags are appended before the tests below, so the '*' and '!' checks see the combined
        // string.
        if (extra != null) {
            val += extra;
        }

        // A value ending in '*' is a Number. Names ending in 'a' give BOTH. Otherwise "(latin)"
        // before the star gives LATIN with those 7 characters removed, so "2(latin)*" becomes 2;
        // anything else is MULTIPLIER.
        if (val.endsWith("*") && val.length() > 1) {
            String numVal = val.substring(0, val.length() - 1);
            Number.Type type;
            if (name.endsWith("a")) {
                type = Number.Type.BOTH;
            }
            else {
                if (numVal.endsWith("(latin)")) {
                    type = Number.Type.LATIN;
                    numVal = numVal.substring(0, numVal.length() - 7);
                }
                else {
                    type = Number.Type.MULTIPLIER;
                }
            }
            return new Number(name, numVal, type);
        }

        if (val.equalsIgnoreCase("H") || val.equalsIgnoreCase("-H") ) {
            // "hydrogen" falls through to the later cases instead of becoming Hydro.
            if (!name.equals("hydrogen")) { //accept 'hydrogen' in its role as a prefix
                return new Hydro(name, val);
            }
        }

        if (val.equals(" ")) {
            return new Separator(' ');
        }
        if (val.equals("!EPI")) {
            return new BridgeStr();
        }
        if (name.equals("anhydro")) {
            return new Anhydro();
        }
        if (val.equals("!ether")) {
            return new EtherStr("ether", 8);
        }

        if (val.equals("!thioether")) {
            return new EtherStr(name, 16);
        }

        // Values starting with '!' that were not matched above, PREFIX among them, become
        // SpecialGroup.
        if (name.equalsIgnoreCase("spiro") || name.equalsIgnoreCase("cyclo") || val.startsWith("!")) {
            return new SpecialGroup(name, val);
        }

        return StructureToken.create(name, val);
    }

    /**
     * Returns the value-plus-flags string stored by put, or null for unknown names or before
     * getLexer has loaded the dictionary.
     */
    static String getValue(String token)
    {
        return _dict.get(token);
    }
}
