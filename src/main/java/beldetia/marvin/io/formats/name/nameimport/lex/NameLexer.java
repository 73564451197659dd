/*
 * Turns a name string into a flat list of tokens for the parser. The static parse entry point
 * first rewrites the input through PreLexer, then lexAll runs lexUntil over the whole input, and
 * PostLexer repairs the result and validates it. lexUntil looks at the caret and chooses a
 * sub-lexer: fused locants, locant groups, ratios, brackets (which recurse into lexUntil),
 * separators, valence markers, or letter words, which StructureLexer resolves. The fields
 * locantValue, primeCount, locant, inStereoParen and ringNumbering are scratch state shared by
 * lexLocants, lexLocantToken and resolveLocant, so lexLocantToken must run before each
 * resolveLocant.
 */
package beldetia.marvin.io.formats.name.nameimport.lex;

import beldetia.marvin.io.formats.name.nameimport.NameImportException;
import beldetia.marvin.io.formats.name.nameimport.UnknownTokenException;
import beldetia.marvin.io.formats.name.nameimport.lex.data.AtomLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.AzaLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.BondNumber;
import beldetia.marvin.io.formats.name.nameimport.lex.data.BracketToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.ComplexLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.EndingToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.FusedLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Hydro;
import beldetia.marvin.io.formats.name.nameimport.lex.data.IonNumber;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.NonStdValenceLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.RatioToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.RingNumber;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Separator;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.StereoNumber;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;
import beldetia.marvin.io.formats.name.nameimport.parse.IUPACParserCore;
import beldetia.naming.NameFormatException;
import beldetia.naming.NamePrefixException;
import beldetia.naming.n2s.N2S;

import java.util.ArrayList;

/**
 * Reads through the source string and caret index inherited from Lexer, using its read, peek, move
 * and remainder helpers.
 */
public class NameLexer extends Lexer {

    /**
     * In strict mode, any closing bracket ends a nested lexUntil call, and PostLexer's validity
     * check also receives this flag.
     */
    private final boolean strict;

    /**
     * Preprocesses and lexes the whole string; unrecognised input or a token list that PostLexer
     * rejects raises NameImportException.
     */
    public static ArrayList<Token> parse(String str, boolean strict) throws NameFormatException {
        return new NameLexer(str, strict).lexAll();
    }

    /**
     * Lexes the raw string as given, without PreLexer preprocessing, and always in non-strict
     * mode.
     */
    NameLexer(String str) {
        super(str);
        strict = false;
    }

    private NameLexer(String str, boolean strict) {
        super(preParse(str, strict));
        this.strict = strict;
    }

    /**
     * Static because it runs inside the super call, before any instance field is set.
     */
    private static String preParse(String str, boolean strict) {
        return PreLexer.preParseName(str, strict);
    }

    private ArrayList<Token> lexAll() throws NameFormatException {
        // '\0' acts as the closing character at top level, so checks keyed on after != '\0' stay
        // off and lexing runs to the end of input.
        ArrayList<Token> tokens = lexUntil('\0');
        tokens = PostLexer.fix(tokens);
        if (!PostLexer.canBeValidName(tokens, strict)) {
            throw new NameImportException("Invalid name: " + source);
        }
        return tokens;
    }

    /**
     * Lexes tokens until the given closing character (or the end of the input) is reached.
     */
    private ArrayList<Token> lexUntil(char after) throws NameFormatException {
        ArrayList<Token> list = new ArrayList<>();
        LOOP:
        while (hasMore()) {
            // Inside a bracket, this consumes the matching closer passed in by lexBracket and ends
            // the sublist.
            if (read(after)) {
                break LOOP;
            }
            if (strict) {
                // In strict nested lexing, any closer ends the group, so "(a]" closes at ']'.
                if (after != '\0' && (read(')') || read('}') || read(']'))) {
                    break LOOP;
                }
            }
            // "[a]" or "[ab]" is tried as a fused locant before '[' is treated as a generic
            // bracket.
            if (peek() == '[' && lexFusedLocant(list)) {
                continue;
            }
            // Locants and "(n:m)" ratios are tried before the '(' bracket branch, because they may
            // begin with '('.
            if (lexLocantStart(list, after) || lexRatio(list)) {
                continue;
            }
            if (read('{')) {
                lexBracket(list, '{', '}');
                continue;
            }
            if (read('(')) {
                lexBracket(list, '(', ')');
                continue;
            }
            if (read('[')) {
                lexBracket(list, '[', ']');
                continue;
            }
            if (read('-') || read(' ')) {
                // prev() is the separator just read, so a doubled "--" or "  " collapses into a
                // single Separator token.
                read(prev());
                list.add(new Separator(prev()));
                continue;
            }
            if (read("rel-")) {
                // Sets a flag in shared N2S state instead of emitting a token.
                N2S.getState().rel = true;
                continue;
            }
            // A valence marker with no leading number, such as "$l^{4}", becomes a
            // NonStdValenceLocant at position 1 with valence 4.
            if (read("$l")) {
                int val = readEnclosedInt();
                LocantList locants = new LocantList();
                locants.tryAddLocant(new NonStdValenceLocant(1, 0, val));
                list.add(locants);
                continue;
            }
            if (read("λ") || read("lambda")) {
                int val = readInt();
                LocantList locants = new LocantList();
                locants.tryAddLocant(new NonStdValenceLocant(1, 0, val));
                list.add(locants);
                continue;
            }
            if (Character.isLetter(peek())) {
                lexWord(list);
                continue;
            }
            if (read('\u200B')) {
                // A zero-width space is kept as a Separator only when IUPACParserCore.revolution
                // is set; otherwise it is dropped.
                if (IUPACParserCore.revolution) {
                    list.add(new Separator('\u200B'));
                }
                continue;
            }
            if (read('/')) {
                list.add(new Separator('/'));
                continue;
            }
            throw new NameImportException("Unrecognized name format: " + remainder());
        }
        return list;
    }

    /**
     * Lexes recursively up to cb. When isSimpleBracket accepts the content, the brackets are
     * dropped and the single token is spliced in; otherwise the content is wrapped in a
     * BracketToken that keeps both bracket characters.
     */
    private void lexBracket(ArrayList<Token> list, char ob, char cb) throws NameFormatException {
        ArrayList<Token> sublist = lexUntil(cb);
        if (isSimpleBracket(sublist, list, ob)) {
            list.addAll(sublist);
        }
        else {
            list.add(new BracketToken(ob, cb, sublist));
        }
    }

    /**
     * This will only return true if the bracket can be safely removed - last token is not ambiguous.
     */
    private boolean isSimpleBracket(ArrayList<Token> bracket, ArrayList<Token> previous, char ob) {
        // Only a bracket holding exactly one token can be unwrapped.
        if (bracket.size() != 1) {
            return false;
        }

        Token token = bracket.get(0);

        // Tokens of type 5 and Hydro tokens are always unwrapped, and type 2 tokens are unwrapped
        // unless the bracket is square.
        if (token.getType() == 5) {
            return true;
        }

        if (token.getType() == 2 && ob != '[') {
            return true;
        }

        if (token instanceof Hydro) {
            return true;
        }

        // A type 0 token stays bracketed when the previous token is an EndingToken or a Separator;
        // for example, with list [..., Separator] and bracket [type 0], the result is false.
        if (previous.size() != 0) {
            if ((previous.get(previous.size() - 1) instanceof EndingToken) || (previous.get(previous.size() - 1) instanceof Separator)) {
                return false;
            }
        }

        if (token.getType() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Tries to read a locant group starting at the current caret position.
     * If a locant is read, adds the grouped locants to the list.
     */
    private boolean lexLocantStart(ArrayList<Token> list, char after) {

        // Fixed stereo or position prefixes such as "cis-" or "para-" win over numeric locants,
        // and each becomes a one-element LocantList.
        Locant stereo = readStereoLocant();
        if (stereo == null) {
            return lexLocants(list, after);
        }
        LocantList locants = new LocantList();
        locants.tryAddLocant(stereo);
        list.add(locants);
        // Un-reads the dash consumed by prefixes like "cis-", so the next loop pass lexes it as a
        // Separator.
        if (prev() == '-') {
            move(-1);
        }
        return true;
    }

    /**
     * Lexes locants, including locants enclosed in brackets.
     *
     * returns true if a non-empty locant is lexed
     **/
    boolean lexLocants(ArrayList<Token> list, char after) {
        // Resets the shared scratch state so nothing leaks from a previous locant group.
        boolean nonempty = false;
        ringNumbering = false;
        inStereoParen = false;
        boolean isComplex = false;
        LocantList locants = new LocantList();
        locant = null;

        while (hasMore()) {
            // A true result means lexLocantToken already added a Hydro token to list, so nothing
            // is resolved in this pass.
            if (lexLocantToken(list, after)) {
                nonempty = true;
                continue;
            }
            // No locant was read here, so only ',' (or '.', while ring numbering) continues the
            // group. After an even, non-zero number of locants, ':' marks pairs: "1,2:3,4" yields
            // four locants and then the pairs (1,2) and (3,4).
            if (locantValue == -1 && locant == null) {
                if (!read(',')
                        && (!ringNumbering || !read("."))) {
                    int count = locants.getLocantsList().size();
                    if (count > 0 && count % 2 == 0 && read(":")) {
                        isComplex = true;
                        continue;
                    }
                    else {
                        break;
                    }
                }
                continue;
            }
            resolveLocant();

            //check for bond locant: 1(6)
            if (remainder().matches("\\(\\d+'*\\).*")) {
                SimpleLocant firstLocant = (SimpleLocant) locant;
                locant = null;
                read();
                lexLocantToken(list, after);
                resolveLocant();
                locant = new BondNumber(firstLocant, (SimpleLocant) locant);
                read();
            }
            // fused locants [a-d] 6-a,7-b,8-c,8a-d
            else if (peek() == '-' && locants.getLocantsList().size() == 1
                    && Character.isLowerCase(next()) && peek(2) == after) {
                read();
                char target = read();
                int fromId = locants.getLocant(0).getValue();
                int toId = locant.getValue();
                locants = new LocantList();
                locant = new FusedLocant(fromId, toId, target);
            }

            addLocant(locants, locant);

            // After a locant, "(2H)" or "(R)" opens a stereo parenthesis. The '(' is skipped and
            // inStereoParen is set, so lexLocantToken consumes the matching ')'.
            if (peek() == '(' && (remainder().matches("\\(\\d+H(\\)|,).*") || remainder().matches("\\([RS](\\)|,).*") && locants.size() == 0)) {
                inStereoParen = true;
                move(1);
            }
        }
        if (isComplex) {
            locants = makeComplexLocant(locants);
        }
        // An empty group adds nothing to list, and the result then depends only on a Hydro having
        // been lexed.
        if (locants.hasLocant()) {
            list.add(locants);
            nonempty = true;
        }
        return nonempty;
    }

    private void addLocant(LocantList locants, Locant locant) {
        // When a StereoNumber joins a type 6 list, each existing AtomLocant is first converted to
        // a StereoNumber and the converted set is nested as a single entry. Any atom that cannot
        // be converted aborts lexing.
        if (locants.size() > 0 && locant instanceof StereoNumber && locants.getType() == 6) {
            LocantList newLocant = new LocantList();
            int size = locants.size();
            for (int i = 0; i < size; i++) {
                StereoNumber num = ((AtomLocant)locants.removeLocant(0)).toStereoNumber();
                if (num == null) {
                    throw new NameImportException("Numbering cannot be parsed.");
                }
                newLocant.addLocant(num);
            }
            locants.tryAddLocant(newLocant);
        }
        locants.addLocant(locant);
    }

    /**
     * After parsing, create a locant object from the information available
     * the parsing resutls will be in locantValue and primeCount
     */
    private void resolveLocant() {
        // A locant already built by lexLocantToken only receives primeCount; otherwise a
        // RingNumber (in ring-numbering mode) or a SimpleLocant is built from locantValue and
        // primeCount.
        if (locant != null) {
            locant.setParent(primeCount);
        }
        else {
            locant = ringNumbering ? new RingNumber(locantValue) : new SimpleLocant(locantValue, primeCount);
        }
    }

    Locant lexSingleLocant() {
        // Passes no list and no closer, so exactly one locant is read at the caret and then
        // resolved.
        lexLocantToken(null, '\0');
        resolveLocant();
        return locant;
    }

    /**
     * locantValue is -1 when no number was read at the caret; primeCount counts primes, with '"'
     * counting as two.
     */
    int locantValue, primeCount;
    Locant locant;
    boolean inStereoParen;
    boolean ringNumbering;

    /**
     * Returns true only after consuming a hydro indicator and adding Hydro; every other path
     * returns false and leaves its result in locant, locantValue and primeCount.
     */
    private boolean lexLocantToken(ArrayList<Token> list, char after) {
        locant = null;
        // Greek α, β and ω map to the sentinel values MAX_VALUE, MAX_VALUE-1 and MAX_VALUE-2.
        // Plain a/A or b/B count only when directly followed by '-' with more input after it.
        if (read("α")
                || (peek(1) == '-' && !eol(2) && (read("a") || read("A")))) {
            locant = new SimpleLocant(Integer.MAX_VALUE);
            return false;
        }
        if (read("β")
                || (peek(1) == '-' && !eol(2) && (read("b") || read("B")))) {
            locant = new SimpleLocant(Integer.MAX_VALUE - 1);
            return false;
        }
        else if (read("ω")) {
            locant = new SimpleLocant(Integer.MAX_VALUE - 2);
            return false;
        }
        else if (prev() == '(' && read("+")) {
            int value = readInt();
            locant = new IonNumber(value);
            return false;
        }
        else if (prev() == '(' && read("-")) {
            int value = readInt();
            locant = new IonNumber(-value);
            return false;
        }

        locantValue = readOptionalInt();

        //check if locantValue is too big
        if (locantValue > 99) {
            throw new NameImportException("Too big locant: " + locantValue);
        }
        if (locantValue != -1) {
            skipSpaces();
        }
        // An atom letter with no number: "N2" becomes AzaLocant("2-N"), "N" alone becomes
        // AzaLocant("N"), and "O" becomes AtomLocant("O").
        if (locantValue == -1 && isAtomLocantAt(peek(), 1)) {
            if (read('N') || read('n')) {
                locantValue = readOptionalInt();
                if (locantValue == -1) {
                    locant = new AzaLocant("N");
                }
                else {
                    locant = new AzaLocant(locantValue + "-N");
                }
            }
            else {
                locant = new AtomLocant(read() + "");
            }
        }
        primeCount = countPrimes();

        //convert x,y to zy (non-std notation)
        if (locantValue != -1 && isLatinLowerCase(peek()) && !isLatinLowerCase(peek(1))) {
            locantValue = locantValue * 100 + (read() - 'a' + 1);
        }
        // Primes may instead follow the letter, as in "4a'".
        if (primeCount == 0) {
            primeCount = countPrimes();// x,y'
        }
        // "2H" or "2(H)" gives Hydro(2, primes). Inside a stereo parenthesis the ')' is consumed
        // too, and a '-' Separator is emitted only when revolution is set.
        if (read('H') || read("(H)")) {
            list.add(new Hydro(locantValue, primeCount));
            if (inStereoParen && read(')')) {
                inStereoParen = false;
                if (IUPACParserCore.revolution) {
                    list.add(new Separator('-'));
                }
            }
            return true;
        }
        else if (read('^')) {
            ringNumbering = true;
            if (locantValue == -1) {
                throw new NameImportException("Unexpected superscript");
            }
            locant = readRingNumber(locantValue);
        }
        //stereochemistry followed by locant: (E)-(3)
        else if (isStereoDescriptorNext()) {
            char descriptor = read();
            boolean star = false;
            if ("RSrs".indexOf(descriptor) != -1 && read('*')) {
                star = true;
            }
            if (locant != null) {
                locant = new StereoNumber(locant, descriptor, star);
            }
            else {
                boolean isLocantAbsent = locantValue == -1;
                if (isLocantAbsent) {
                    locantValue = 1;
                }
                locant = new StereoNumber(locantValue, descriptor, star, isLocantAbsent);
            }
            if (inStereoParen && read(')')) {
                inStereoParen = false;
            }
        }
        // The suffix forms below apply only when a number was read and no locant has been built
        // yet.
        if (locant == null && locantValue != -1) {
            // A charge needs ')' right after its sign, so "(2+)" gives IonNumber(2) and "(2-)"
            // gives IonNumber(-2).
            if (peek(1) == ')' && read('+')) {
                locant = new IonNumber(locantValue);
            }
            else if (peek(1) == ')' && read('-')) {
                locant = new IonNumber(-locantValue);
            }
            else if (read("-N")) {
                locant = new AzaLocant(locantValue + "-N");
            }
            else if (isAtomLocantAt(peek(1), 2) && read("-")) {
                read();
                locant = new SimpleLocant(locantValue, primeCount);
            }
            else if (read("$l")) {
                int val = readEnclosedInt();
                locant = new NonStdValenceLocant(locantValue, 0, val);
            }
            else if (read("λ") || read("lambda") || read("-lambda")) {
                int val = readInt();
                locant = new NonStdValenceLocant(locantValue, 0, val);
            }
            else if (read("α") || read("-α")) {
                locant = new SimpleLocant(locantValue, 'a');
            }
            else if (read("β") || read("-β")) {
                locant = new SimpleLocant(locantValue, 'b');
            }
            else if (read("-cis")) {
                locant = new StereoNumber(locantValue, "cis");
            }
            else if (read("-trans")) {
                locant = new StereoNumber(locantValue, "trans");
            }
            else if (read("-exo")) {
                locant = new StereoNumber(locantValue, "exo");
            }
            else if (read("-endo")) {
                locant = new StereoNumber(locantValue, "endo");
            }
            else if (peek() == '.' && after != '\0' && locant == null) {
                locant = new RingNumber(locantValue);
                ringNumbering = true;
            }
        }

        return false;
    }

    private boolean isStereoDescriptorNext() {
        // Uppercase E, Z, R and S always count as descriptors. Lowercase r or s counts only when
        // no letter follows, so a word starting with "s" is not split.
        if ("EZRS".indexOf(peek()) != -1) {
            return true;
        }
        if ("rs".indexOf(peek()) != -1 && !Character.isLetter(peek(1))) {
            return true;
        }
        return false;
    }

    private int countPrimes() {
        int primes = 0;
        // Primes are counted only after a number or locant. Every '"' must come before any '\'',
        // so "\"'" counts 3 while "'\"" counts 1 and leaves the '"' unread.
        if (locantValue != -1 || locant != null) {
            while (read('"')) {
                primes += 2;
            }
            while (read('\'')) {
                primes++;
            }
        }
        return primes;
    }

    private static boolean isLatinLowerCase(char c) {
        return c >= 'a' && c <= 'z';
    }

    private Locant readStereoLocant() {
        // The optional rotation marks and d-/l- prefixes are consumed and discarded even when no
        // stereo locant follows them.
        if (read("cis-")) {
            return StereoNumber.cis;
        }
        if (read("trans-")) {
            return StereoNumber.trans;
        }
        //optional descriptors
        if (read("(+)") || read("(-)") || read("(+-)") || read("(.+-.)")) {
            if (read(' ') || read('-')) {
                //skip optional dash and space
            }
        }
        if (read("d-")) {
            //nothing
        }
        else {
            read("l-");
        }
        if (read("endo-") || read("(endo)")) {
            return StereoNumber.endo;
        }
        if (read("exo-") || read("(exo)")) {
            return StereoNumber.exo;
        }
        // D, L and DL map to StereoNumber codes 4, 3 and 5.
        if (read("D-") || read("(D)")) {
            return new StereoNumber(4);
        }
        if (read("L-") || read("(L)")) {
            return new StereoNumber(3);
        }
        if (read("DL-") || read("(DL)")) {
            return new StereoNumber(5);
        }
        // ortho, meta and para, in full or abbreviated form, become SimpleLocant positions 2, 3
        // and 4 with the flag set.
        if (read("ortho-") || read("o-") || readToEnd("o")) {
            return new SimpleLocant(2, true);
        }
        if (read("meta-") || read("m-") || readToEnd("m")) {
            return new SimpleLocant(3, true);
        }
        if (read("para-") || read("p-") || readToEnd("p")) {
            return new SimpleLocant(4, true);
        }
        return null;
    }

    /**
     * Expects an opening bracket, an int, then either the closer or a comma, an int and the
     * closer: "(2,5)" gives RingNumber(value, 2, 5).
     */
    private Locant readRingNumber(int value) {
        char ob = read();
        int a = readInt();
        char c = read();
        if (c == closingBracket(ob)) {
            return new RingNumber(value, a);
        }
        if (c == ',') {
            int b = readInt();
            c = read();
            if (c == closingBracket(ob)) {
                return new RingNumber(value, a, b);
            }
            else {
                throw new NameImportException(closingBracket(ob) + " expected, " + c + " found");
            }
        }
        throw new NameImportException("Comma or bracket expected in ring number");
    }

    /**
     * Pairs consecutive locants, so four locants give two ComplexLocants. An odd count throws, and
     * every entry must be a SimpleLocant.
     */
    private static LocantList makeComplexLocant(LocantList locants) {
        ArrayList<Locant> cistrans = locants.getLocantsList();
        if (cistrans.size() % 2 != 0) {
            throw new NameImportException("Invalid locant format");
        }
        LocantList resultList = new LocantList();
        int i = 0;
        while (i < cistrans.size()) {
            SimpleLocant l1 = (SimpleLocant) cistrans.get(i++);
            SimpleLocant l2 = (SimpleLocant) cistrans.get(i++);
            resultList.tryAddLocant(new ComplexLocant(l1, l2));
        }
        return resultList;
    }

    private static boolean isAtomLocantStart(char c) {
        return "CNOPSn".indexOf(c) != -1;
    }

    /**
     * Checks whether c starts an atom locant and the character at the given offset may follow it.
     */
    private boolean isAtomLocantAt(char c, int next) {
        // The letter must be one of C, N, O, P, S or n. The character at the offset must be end of
        // input, a prime, dash, comma, E/Z or a digit 1-9, so "N," passes while "Na" fails.
        if (!isAtomLocantStart(c)) {
            return false;
        }
        char d = peek(next);
        if (d == '\0') {
            return true;
        }
        if ("'\"-,EZ123456789".indexOf(d) != -1) {
            return true;
        }
        return false;
    }

    private boolean lexFusedLocant(ArrayList<Token> list) {
        int count = 0;
        // Only one or two lowercase letters between brackets qualify; anything else returns false
        // and consumes nothing.
        if (Character.isLowerCase(peek(1)) && peek(2) == ']') {
            count = 1;
        }
        else if (Character.isLowerCase(peek(1)) && Character.isLowerCase(peek(2)) && peek(3) == ']') {
            count = 2;
        }
        else {
            return false;
        }
        read();
        LocantList locants = new LocantList();
        int id = 1;
        for (int i = 1; i <= count; i++) {
            char target = read();
            // id++ passes the old id first and the incremented id second, so "[ab]" gives
            // FusedLocant(1,2,'a') then (2,3,'b').
            FusedLocant fusedLocant = new FusedLocant(id++, id, target);
            locants.tryAddLocant(fusedLocant);
        }
        list.add(locants);
        read();
        return true;
    }

    private int readEnclosedInt() {
        // reads an integer enclosed in brackets after '^', e.g. ^{4}
        mustRead('^');
        char ob = read();
        char cb = closingBracket(ob);
        if (cb == '\0') {
            throw new NameImportException("Bracket expected");
        }
        int end = source.indexOf(cb, index);
        if (end == -1) {
            throw new NameImportException("Missing closing bracket");
        }
        String num = source.substring(index, end);
        index = end + 1;
        return Integer.parseInt(num);
    }

    /**
     * Ratio formula: (n:m) or (n:?)
     */
    private boolean lexRatio(ArrayList<Token> list) {
        // Matches exactly five characters with single digits, so "(2:1)" and "(1:?)" qualify while
        // "(12:1)" does not. For '?', the second id is -1.
        if (!(peek(0) == '(' && peek(2) == ':' && peek(4) == ')')) {
            return false;
        }
        char a = peek(1);
        char b = peek(3);
        try {
            int id1 = Integer.parseInt(a + "");
            int id2 = (b == '?') ? -1 : Integer.parseInt(b + "");
            String ratio = remainder().substring(0, 5);
            move(5);
            Token ratioToken = new RatioToken(id1, id2);
            ratioToken.setName(ratio);
            list.add(ratioToken);
            return true;
        }
        catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Reads a word of letters and spaces ("compd." and "mixt." included)
     * and lexes it into structure tokens.
     */
    private void lexWord(ArrayList<Token> list) throws NameFormatException {
        StringBuffer word = new StringBuffer();
        LOOP:
        while (true) {
            char c = peek();
            // Collects letters and spaces; a '.' is included only directly after exactly "compd"
            // or "mixt".
            if (Character.isLetter(c) || c == ' ' ||
                    (c=='.'&& (word.toString().equals("compd") || word.toString().equals("mixt")))) {
                word.append(read());
                continue;
            }
            break LOOP;
        }
        String w = word.toString();
        // "cyclohexa" before '[' loses its final 'a'. Because w is one shorter, the rewind lands
        // one character later, so that 'a' stays skipped.
        if (w.contains("cyclo") && w.endsWith("a") && peek() == '[') {
            //normalize prefix
            //1,3,5-cyclohexatrien-1-yl
            w = w.substring(0, w.length() - 1);
        }

        try {
            // The word was consumed by read, so the caret rewinds to its start and then advances
            // only past the lexed prefix; any text after an accepted space is re-read by lexUntil.
            index -= w.length();
            String prefix = lexWordToken(w, list);
            index += prefix.length();
            return;
        }
        catch (UnknownTokenException e) {
            // Both rethrows prefix the error text with the input lexed so far, so the message
            // shows the full context.
            String lexed = alreadyLexed();
            throw new UnknownTokenException(e.getUnknownToken(), lexed + e.getPrefix());
        }
        catch (NamePrefixException npe) {
            String lexed = alreadyLexed();
            throw new NamePrefixException(lexed + npe.getPrefix(), npe.token);
        }
    }

    /**
     * First tries to lex the word as a whole; if that fails and the word contains a space,
     * retries with the part before the last space.
     *
     * returns the part of the input string that has been lexed
     * */
    private String lexWordToken(String str, ArrayList<Token> list) throws NameFormatException {
        // For example, if "acetic acid" fails as a whole, "acetic" is retried and returned, so "
        // acid" is lexed later as a Separator and a word. If the retry also fails, the first
        // exception is thrown.
        UnknownTokenException ut;
        try {
            lexStructure(str, list);
            return str;
        }
        catch (UnknownTokenException e) {
            ut = e;
        }
        int lastSpace = str.lastIndexOf(' ');
        if (lastSpace == -1) {
            throw ut;
        }
        try {
            return lexPrefixBeforeSpace(str, lastSpace, list);
        }
        catch (NameFormatException nfe) {
            throw ut;
        }
    }

    private void lexStructure(String structureString, ArrayList<Token> list) throws NameFormatException {
        StructureLexer.addStructures(structureString, list);
    }

    /**
     * a word may look like "prefix suffix"
     *
     * */
    private String lexPrefixBeforeSpace(String str, int lastSpace, ArrayList<Token> list) throws NameFormatException {
        String prefix = str.substring(0, lastSpace);
        return lexWordToken(prefix, list);
    }

    /**
     * Lexes into a sublist so that list changes only when both halves succeed; it returns the
     * whole string even if only part of the suffix was lexed.
     */
    private String lexSpaceSeparated(String str, int lastSpace, ArrayList<Token> list) throws NameFormatException {
        ArrayList<Token> sublist = new ArrayList<Token>();
        String prefix = str.substring(0, lastSpace);
        String suffix = str.substring(lastSpace + 1);
        lexStructure(prefix, sublist);
        sublist.add(new Separator(' '));
        lexWordToken(suffix, sublist);
        list.addAll(sublist);
        return str;
    }

    /**
     * Lexes the word with the character at the given index removed.
     */
    private String lexWithoutCharAt(String str, int index, ArrayList<Token> list) throws NameFormatException {
        String before = str.substring(0, index);
        String after = str.substring(index + 1);
        String shortened = before + after;
        String lexed = lexWordToken(shortened, list);
        // lexWordToken returns its own argument object after a full success, so reference equality
        // detects that case and reports the original, longer length.
        if (lexed == shortened) {
            return str;
        }
        else {
            return lexed;
        }
    }

    /**
     * A non-bracket gives '\0', which readEnclosedInt treats as a missing bracket; '~' closes
     * itself.
     */
    private char closingBracket(char c) {
        switch (c) {
            case '(':
                return ')';
            case '[':
                return ']';
            case '{':
                return '}';
            case '~':
                return '~';
        }
        return '\0';
    }

    private boolean isOpeningBracket(char c) {
        return (c == '[' || c == '(' || c == '{');
    }
}
