/*
 * Turns a chemical name string into a list of Token objects by scanning a PreLexer-normalized copy
 * of the name. The static parse entry creates a fresh lexer and calls parseName, which recurses
 * once per opening bracket and tries its recognizers in a fixed order: spaces, fused locants,
 * commas, ignorable markers, locants, ratios, Roman numerals, brackets, dashes, lambda markers and
 * then word text handed to NewStructureLexer. Locant scanning shares the mutable fields num,
 * primes, locant and ringNumbering across parseLocantList, parseOneLocant and makeLocantObject.
 * Afterwards the tokens get 1-based positions, and PostLexer rewrites and validates them.
 * Data-mining mode relaxes several checks for noisy input.
 */
package beldetia.naming.n2s.lex;

import beldetia.marvin.io.formats.name.nameexport.Util;
import beldetia.naming.NameFormatException;
import beldetia.naming.NamePrefixException;
import beldetia.naming.n2s.LanguageRewriter;
import beldetia.naming.n2s.N2S;
import beldetia.naming.n2s.NameImportException;
import beldetia.naming.n2s.UnknownTokenException;
import beldetia.naming.n2s.lex.data.AtomLocant;
import beldetia.naming.n2s.lex.data.BracketToken;
import beldetia.naming.n2s.lex.data.ComplexLocant;
import beldetia.naming.n2s.lex.data.EndingToken;
import beldetia.naming.n2s.lex.data.FusionDescriptor;
import beldetia.naming.n2s.lex.data.Hydro;
import beldetia.naming.n2s.lex.data.IonNumber;
import beldetia.naming.n2s.lex.data.LambdaValence;
import beldetia.naming.n2s.lex.data.Locant;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.NewStructureLexer;
import beldetia.naming.n2s.lex.data.NonStdValenceLocant;
import beldetia.naming.n2s.lex.data.PostLexer;
import beldetia.naming.n2s.lex.data.RatioToken;
import beldetia.naming.n2s.lex.data.RingNumber;
import beldetia.naming.n2s.lex.data.Separator;
import beldetia.naming.n2s.lex.data.SimpleLocant;
import beldetia.naming.n2s.lex.data.SingleFusion;
import beldetia.naming.n2s.lex.data.SpecialLocant;
import beldetia.naming.n2s.lex.data.StereoNumber;
import beldetia.naming.n2s.lex.data.Token;

import java.util.ArrayList;

public class NameLexer extends Lexer {

  /**
   * Kept unprocessed so alreadyLexed can map the consumed part of the normalized text back to the
   * spelling the caller passed in.
   */
  private final String originalName;

  /**
   * When true, accepts '~' and '_' as dashes, tolerates stray or mismatched closing brackets,
   * accepts extra closing characters for fused locants, and skips license reporting and percentage
   * stripping.
   */
  private final boolean dataMining;
  /**
   * Read once from the global N2S options when the lexer is built. When false, a comma is only
   * accepted right after a LocantList, and reaching the end of input inside a bracket throws
   * NamePrefixException.
   */
  private final boolean casNames = N2S.getOptions().casNames;

  /**
   * A new lexer is built for every name because parsing keeps per-name state in instance fields.
   */
  public static ArrayList<Token> parse(String name, boolean dataMining)
          throws NameFormatException {
    return new NameLexer(name, dataMining).parseName();
  }

  @Override
  String alreadyLexed() {
    // The superclass text comes from the normalized source, so PreLexer.undo translates it back
    // and error prefixes then match the caller's original name.
    var s = super.alreadyLexed();
    return PreLexer.undo(originalName, s);
  }

  private static String preParse(String s) {
    return PreLexer.preParseName(s);
  }

  NameLexer(String originalName, boolean dataMining) {
    // All scanning runs on the PreLexer output, never on originalName itself.
    super(new StringSource(preParse(originalName)));
    this.dataMining = dataMining;
    this.originalName = originalName;
  }

  private ArrayList<Token> parseName() throws NameFormatException {
    // A close character of 0 marks the top level, where no closing bracket is expected.
    var tokens = parseName((char) 0);
    savePositions(tokens);
    // Positions are set before PostLexer.fix, so they reflect the raw lexing order on each token
    // object even if fix reorders or replaces the list.
    tokens = PostLexer.fix(tokens, dataMining);
    if (!PostLexer.canBeValidName(tokens, dataMining))
      throw new NameImportException("Invalid name: " + source.getReadText());
    return tokens;
  }
  
  @SuppressWarnings("ConstantConditions")
  private void savePositions(ArrayList<Token> tokens) {
    // Positions start at 1: three tokens get 1, 2 and 3.
    var i = 0;
    for (var t : tokens)
      t.setPosition(++i);
  }

  /**
   * The zero-width space is passed through as its own Separator token.
   */
  public static final char tokenSeparator = 8203; // \u200B
  
  /**
   * A single shared instance, compared by identity in ignoreIrrelevantCharacters. This tells a
   * space inserted between two letter runs apart from a real space Separator.
   */
  private static final Separator addedSpace = new Separator(' ');
  
  /**
   * Scratch state for one locant list: num is -1 when no number was read, primes counts prime
   * marks, locant holds the locant being built, and ringNumbering turns on ring-number syntax such
   * as '.' separators.
   */
  int num, primes;
  Locant locant;
  boolean ringNumbering;
  
  /**
   * Recognizers earlier in the loop win. For example, parseFusedLocants runs before the '['
   * branch, so "[a,b]" becomes a FusionDescriptor rather than a BracketToken. The method returns
   * as soon as closeBracket consumes the expected closer.
   */
  private ArrayList<Token> parseName(char closeBracket)
          throws NameFormatException {
    ArrayList<Token> tokens = new ArrayList<>();
    while (source.hasMore()) {
      if (closeBracket(closeBracket, tokens))
        return tokens;
      // A run of spaces becomes one Separator, but spaces just before the closing bracket produce
      // no token.
      if (read(' ')) {
        skipSpaces();
        if (closeBracket(closeBracket, tokens))
          return tokens;
        tokens.add(new Separator(' '));
      }
      if (parseFusedLocants(tokens))
        continue;
      if (read(',')) {
        // In strict mode a comma must follow a LocantList, as in "2,3"; anything else is rejected.
        if (!casNames && (tokens.isEmpty() ||
                !(tokens.get(tokens.size() - 1) instanceof LocantList)))
          throw new RuntimeException(
                  "Comma found when cas names are disabled");
        tokens.add(Separator.comma);
        continue;
      }
      if (ignoreIrrelevantCharacters(tokens))
        continue;
      if (parseLocants(tokens, closeBracket))
        continue;
      if (parseRatio(tokens))
        continue;
      if (parseRomanNumeral(tokens))
        continue;
      if (read('{'))
        parseBracket(tokens, '{', '}');
      else if (read('(')) {
        // These fixed parenthesized suffixes are consumed and dropped completely, and any space
        // tokens just before them are removed as well, so no bracket token is left.
        if (read("8CI)") || read("VAN8CI)") || read("van 8CI)") ||
                read("9CI)") || read("VAN9CI)") || read("van 9CI)") ||
                read("8CI9CI)") || read("8CI 9CI)") || read("VAN8CI9CI)") ||
                read("7CI,8CI)") || read("8CI,9CI)") || read("7CI,9CI)") ||
                read("van,8CI,9CI)")) {
          // Removing the space before parenthesis
          while (!tokens.isEmpty() && tokens.get(tokens.size() - 1).is(" "))
            tokens.remove(tokens.size() - 1);
        } else
          parseBracket(tokens, '(', ')');
      } else if (read('['))
        parseBracket(tokens, '[', ']');
      else if (read('-') || dataMining && (read('~') || read('_'))) {
        // Inside a bracket, "-," ends the content early. parseBracket then sees ',' as the
        // previous character and marks the bracket as not proper.
        if (closeBracket != 0 && read(',')) {
          return tokens;
        } else {
          // Consumes one more copy of the same dash character, so "--" still yields a single '-'
          // Separator.
          read(prev()); // Skips a repeated separator character
          tokens.add(new Separator('-'));
        }
      } else if (read("rel-"))
        N2S.getState().rel = true;
      else if (read("$l")) {
        // In the "$l^(n)" form, parseLambda reads n, and the valence becomes a one-element
        // LocantList so later stages treat it like any other locant.
        var n = parseLambda();
        LocantList ll = new LocantList();
        ll.tryAddLocant(new LambdaValence(n));
        tokens.add(ll);
      }
      else if (read("λ") || read("lambda")) {
        skipSpaces();
        var n = readCodedInt();
        LocantList ll = new LocantList();
        ll.tryAddLocant(new LambdaValence(n));
        tokens.add(ll);
      } else if (Character.isLetter(peek())) {
        // Returns true only when data-mining mode accepts a stray 'l' as the bracket closer.
        if (parseTextOrClose(tokens, closeBracket != 0))
          return tokens;
        // A word token whose value starts with "!BREAK_" also ends the bracket content.
        if (closeBracket != 0 &&
                tokens.get(tokens.size() - 1).getValue().startsWith("!BREAK_"))
          return tokens;
      }
      else if (read(tokenSeparator))
        tokens.add(new Separator(tokenSeparator));
      else if (read('/'))
        tokens.add(new Separator('/'));
      else {
        // Nothing matched, so the remaining text is checked for a missing language license before
        // the error is thrown.
        var s = source.remainder();
        checkMissingLanguageLicense(s);
        throw new NameImportException("Unrecognized name format: '" + s + "'");
      }
    }
    // Reaching the end of input inside a bracket is an error in strict mode. In CAS mode the
    // partial content is returned and later marked as an improper bracket.
    if (closeBracket != 0 && !casNames)
      throw new NamePrefixException(alreadyLexed());
    return tokens;
  }
  
  private boolean parseRomanNumeral(ArrayList<Token> tokens)
          throws NamePrefixException {
    // Every accepted form begins with '(', so other input is rejected cheaply.
    if (peek() != '(')
      return false;
    int n;
    if (read("(IV)"))
      n = 4;
    else if (read("(III)"))
      n = 3;
    else if (read("(II)"))
      n = 2;
    else if (read("(I)"))
      n = 1;
    else if (read("(IX)"))
      n = 9;
    else if (read("(VIII)"))
      n = 8;
    else if (read("(VII)"))
      n = 7;
    else if (read("(VI)"))
      n = 6;
    else if (read("(V)"))
      n = 5;
    else if (read("(0)"))
      n = 0;
    else
      return false;
    // Only "(0)" produces a RomanNumber token. Any other matched numeral throws
    // NamePrefixException carrying the text read so far.
    if (n != 0)
      throw new NamePrefixException(alreadyLexed());
    tokens.add(new RomanNumber(n));
    return true;
  }
  
  private boolean closeBracket(char closeBracket, ArrayList<Token> tokens) {
    // The expected closer ends the current level. A different closer is either an error, or in
    // data-mining mode is accepted as a mismatched closer inside brackets.
    if (read(closeBracket))
      return true;
    else if (read(')') || read('}') || read(']')) {
      if (dataMining) {
        // At the top level in data-mining mode a stray closer is skipped, unless the only token so
        // far is a LocantList and a space follows.
        if (closeBracket == 0) {
          if (tokens.size() == 1 && peek() == ' ' && tokens.get(0) instanceof LocantList)
            throw new NameImportException("Missing opening bracket");
        } else
          return true;
      } else {
        if (closeBracket == 0)
          throw new NameImportException("Closing bracket with no " +
                  "corresponding opening bracket: " + prev());
        else
          throw new NameImportException("Mismatched brackets: " +
                  correspondingOpeningBracket(closeBracket) +
                  "..." + prev());
      }
    }
    return false;
  }
  
  private char correspondingOpeningBracket(char closeBracket) {
    switch (closeBracket) {
      case ')':
        return '(';
      case '}':
        return '{';
      case ']':
        return '[';
      default:
        throw new RuntimeException("Not a bracket: " + closeBracket);
    }
  }
  
  /**
   * In data-mining mode, ')', 'J', 'j' and 'l' also end a fused-locant list.
   */
  private boolean isCloseSquareBracket(char c) {
    if (c == ']')
      return true;
    if (!dataMining)
      return false;
    if (c == ')' || c == 'J' || c == 'j' || c == 'l')
      return true;
    return false;
  }
  
  private boolean ignoreIrrelevantCharacters(ArrayList<Token> tokens) {
    // Racemic markers such as "(+)" or "(±)" are dropped together with one following space or,
    // failing that, one dash.
    if (read("(+)") || read("(-)") ||
        read("(+ )") || read("( +)") ||
        read("(- )") || read("( -)") ||
        read("(+/-)") || read("(+-)") || read("(+ -)") ||
        read("(.+-.)") || read("(.+ -.)") ||
        read("(±)")) {
      if (!read(' '))
        read('-');
      return true;
    }
    // The "d-", "l-" and "dl-" prefixes are dropped unless the previous token is the inserted
    // addedSpace, which means they run on directly from a preceding word.
    if ((tokens.isEmpty() || tokens.get(tokens.size() - 1) != addedSpace) &&
            (read("d-") || read("l-") || read("dl-"))) {
      return true;
    }
    return false;
  }
  
  private void parseBracket(ArrayList<Token> tokens, char open, char close)
          throws NameFormatException {
    // Spaces after the opener are skipped. The content is then lexed recursively and either
    // spliced into the list or wrapped in a BracketToken.
    skipSpaces();
    var content = parseName(close);
    if (avoidBrackets(content, tokens, open, close))
      tokens.addAll(content);
    else {
      // proper is false when the content ended without its own closer: after "-,", after a
      // mismatched closer in data-mining mode, or at the end of input in CAS mode. Empty but
      // properly closed brackets such as "()" are rejected.
      boolean proper = prev() == close;
      if (content.isEmpty() && proper)
        throw new RuntimeException("Empty brackets");
      tokens.add(new BracketToken(open, close, content, proper));
    }
  }
  
  /**
   * Callers pass the bracket content first and the enclosing token list second; true means the
   * content is spliced in without a BracketToken.
   */
  private boolean avoidBrackets(ArrayList<Token> content, ArrayList<Token> tokens,
                                char open, char close) {
    // The locant, separator, locant pattern is spliced without brackets, for example "(2,3-5,6)".
    if (content.size() == 3)
      if (content.get(0) instanceof LocantList && content.get(1) instanceof Separator &&
              content.get(2) instanceof LocantList)
        return true;
    if (allHydro(content))
      return true;
    if (content.size() != 1)
      return false;
    var t = content.get(0);
    if (t instanceof FusionDescriptor)
      return true;
    // A single token of type 2 is spliced.
    if (t.getType() == 2)
      return true;
    // A single simple-locant list in round or curly brackets is spliced. It records its bracket
    // characters, and a lone locant is swapped for its stereo form when toStereoNumber returns
    // one.
    if (t.getType() == LocantList.SIMPLE_LOCANTS &&
            open != '[') {
      LocantList ll = (LocantList) t;
      if (ll.size() == 1) {
        StereoNumber s = ll.getLocant(0).toStereoNumber();
        if (s != null)
          ll.getLocantsList().set(0, s);
      }
      ll.setBrackets(open, close);
      return true;
    }
    if (t instanceof Hydro)
      return true;
    // The last check only runs for a single token: after an EndingToken or a Separator the token
    // stays bracketed, and otherwise a type-0 token is spliced.
    if (tokens.size() != 0 && (tokens.get(tokens.size() - 1) instanceof EndingToken ||
            tokens.get(tokens.size() - 1) instanceof Separator))
      return false;
    if (t.getType() == 0)
      return true;
    return false;
  }
  
  private boolean allHydro(ArrayList<Token> tokens) {
    // Empty content is not treated as all-hydro, so it does not get spliced by this rule.
    if (tokens.isEmpty())
      return false;
    for (var t : tokens)
      if (!(t instanceof Hydro))
        return false;
    return true;
  }
  
  /**
   * A special prefix such as "cis-" becomes a one-element LocantList. Its dash is pushed back so
   * the main loop still emits the '-' Separator.
   */
  private boolean parseLocants(ArrayList<Token> tokens, char closeBracket) {
    var sl = parseSpecialLocant();
    if (sl == null)
      return parseLocantList(tokens, closeBracket);
    LocantList ll = new LocantList();
    ll.tryAddLocant(sl);
    tokens.add(ll);
    if (prev() == '-')
      source.move(-1);
    return true;
  }
  
  /**
   * For "2,3-": 2 is read and added, the comma is skipped, 3 is added, and the loop stops at '-'
   * because no colon follows an even count. The LocantList [2,3] is added to tokens.
   */
  boolean parseLocantList(ArrayList<Token> tokens, char closeBracket) {
    boolean success = false;
    ringNumbering = false;
    boolean simpleRange = false;
    LocantList ll = new LocantList();
    locant = null;
    while (source.hasMore()) {
      // parseOneLocant returns true only when it consumed a trailing percentage.
      if (parseOneLocant(tokens, closeBracket)) {
        success = true;
        continue;
      }
      if (num != -1 || locant != null) {
        makeLocantObject();
        // A second locant followed by a dash and a lower-case letter forms a fusion. For example,
        // "[2,3-b]" gives SingleFusion(2, 3, 'b') instead of a locant list.
        if (peek() == '-' && ll.getLocantsList().size() == 1 &&
                Character.isLowerCase(next()) && peekAllowingSpace(2, closeBracket)) {
          read();
          char c = read();
          int num1 = ll.getLocant(0).getValue();
          int num2 = locant.getValue();
          tokens.add(new FusionDescriptor(new SingleFusion(num1, num2, c)));
          return true;
        }
        addLocant(ll, locant);
        continue;
      }
      // In ring numbering '.' also separates locants, as in "3.3.1".
      if (read(',') || ringNumbering && read(".")) {
        skipSpaces();
        continue;
      }
      // Pairs of locants separated by a colon form complex locants
      int size = ll.getLocantsList().size();
      // A colon is accepted only after a nonzero even count. "1,2:3,4" continues past the colon,
      // while "1:2" stops there and leaves the colon unread.
      if (size <= 0 || size % 2 != 0 || !read(":"))
        break;
      simpleRange = true;
    }
    if (simpleRange)
      ll = makeComplexLocant(ll);
    // A lone locant followed by H, h or (H) becomes a Hydro token, as in "2H". An optional comma
    // and spaces after it are consumed.
    if (ll.size() == 1 && (read('H') || read('h') || read("(H)"))) {
      tokens.add(new Hydro(ll));
      read(',');
      skipSpaces();
      return true;
    } else if (ll.hasLocant()) {
      tokens.add(ll);
      return true;
    }
    // False here means nothing was recognized, so parseName moves on to the other recognizers.
    return success;
  }
  
  /**
   * Accepts c at offset n, or at n + 1 when offset n holds a space.
   */
  private boolean peekAllowingSpace(int n, char c) {
    var d = peek(n);
    if (d == c)
      return true;
    if (d == ' ' && peek(n + 1) == c)
      return true;
    return false;
  }
  
  private void addLocant(LocantList ll, Locant l) {
    ll.addLocant(l);
  }

  @SuppressWarnings("SpellCheckingInspection")
  private void makeLocantObject() {
    if (locant != null)
      locant.setParent(primes);
    else if (ringNumbering)
      locant = new RingNumber(num);
    else
      locant = new SimpleLocant(num, primes);
  }

  /**
   * Parses one standalone locant with no token list, using the same shared fields.
   */
  Locant parseLocant() {
    parseOneLocant(null, '\0');
    makeLocantObject();
    return locant;
  }
  
  /**
   * @param tokens the token list; null when called from parseLocant
   * @param closeBracket the expected closing bracket, or 0 outside brackets
   */
  private boolean parseOneLocant(ArrayList<Token> tokens, char closeBracket) {
    // A Greek letter ends the scan at once, apart from its prime marks.
    locant = parseGreekLetter();
    if (locant != null) {
      primes = parsePrimes();
      if (primes != 0)
        locant.setPrimes(primes);
      return false;
    }
    // Right after an opening parenthesis, "+2" or "-2" gives a signed IonNumber.
    if (prev() == '(' && read("+")) {
      int n = readInt();
      skipSpaces();
      locant = new IonNumber(n);
      return false;
    }
    if (prev() == '(' && read("-")) {
      int n = readInt();
      skipSpaces();
      locant = new IonNumber(-n);
      return false;
    }
    if (readMessedUpVonBayer())
      return false;
    // In ring numbering a leading zero, as in "03", gives RingNumber(0, 3).
    if (ringNumbering && peek() == '0') {
      num = readOptionalInt();
      if (num > 0) {
        locant = new RingNumber(0, num);
        return false;
      }
    } else
      num = readOptionalInt();
    if (num != -1) {
      // A superscript number after the digits gives RingNumber(num, n2). A comma and a second
      // superscript number give the three-part form, and a missing second number throws.
      int n2 = readOptionalSuperscriptInt();
      if (n2 != -1) {
        if (read(',')) {
          int n3 = readOptionalSuperscriptInt();
          if (n3 == -1)
            throw new NameImportException("Expected second superscript number");
          locant = new RingNumber(num, n2, n3);
          return false;
        } else {
          locant = new RingNumber(num, n2);
          return false;
        }
      }
    }
    // Skip percentages:
    if (num != -1) {
      skipSpaces();
      // A percentage is only accepted at the end of input. Trailing space and comma tokens are
      // removed and the whole tail is consumed.
      if (!dataMining && (read("%") || read("+%"))) {
        if (!eol())
          throw new RuntimeException("Percentage");
        // Removing now useless tokens at the end:
        while (!tokens.isEmpty()) {
          var t = tokens.get(tokens.size() - 1);
          if (t.is(" ") || t.is(","))
            tokens.remove(tokens.size() - 1);
          else
            break;
        }
        return true;
      }
    }
    // The forms ortho, meta and para and their one-letter spellings become locants 2, 3 and 4.
    // They are matched only with the listed follow characters, or at end of input through
    // readToEnd.
    if (num == -1)
      if (read("ortho", "-", ",", " ") || read("o", "-", ",", "'", " ") ||
          readToEnd("o"))
        locant = new SimpleLocant(2, true);
      else if (read("meta", "-", ",", " ") || read("m", "-", ",", "'", " ") ||
          readToEnd("m"))
        locant = new SimpleLocant(3, true);
      else if (read("para", "-", ",", " ") || read("p", "-", ",", "'", " ") ||
          readToEnd("p"))
        locant = new SimpleLocant(4, true);
    // An atom locant starts with an element letter, and lowercase n and c are normalized. Its
    // number may come as plain digits, as an 'i' before a dash (read as 1), as "(sup n)" or as
    // "*n*".
    if (num == -1 && locant == null && isAtomLocant(peek(), 1, true)) {
      char c = read();
      if (c == 'n')
        c = 'N';
      else if (c == 'c')
        c = 'C';
      skipSpaces();
      num = readOptionalInt();
      if (num == -1) {
        if (isDashOCR(peek(1)) && read('i'))
          num = 1;
        if (num == -1 && read("(sup")) {
          skipSpaces();
          num = readInt();
          mustRead(')');
        }
        if (num == -1 && read('*')) {
          num = readInt();
          mustRead('*');
        }
      }
      // "C1-2" is split: C1 is emitted as its own LocantList, and scanning continues with 2 read
      // after the dash.
      if (c == 'C' && num != -1) {
        if (isDashOCR(peek()) && isNumOCR(peek(1)) && peek(1) != '0' ||
            (peek("- ") || peek("_ ")) && isNumOCR(peek(2)) && peek(2) != '0' ||
            (peek(" - ") || peek(" _ ")) && isNumOCR(peek(3)) && peek(3) != '0') {
          var atomLocant = AtomLocant.create(num, c);
          tokens.add(LocantList.create(atomLocant));
          skipSpaces();
          char c1 = read();
          assert isDashOCR(c1);
          skipSpaces();
          num = readIntOCR();
        }
      }
      if (num == -1)
        locant = AtomLocant.create(c);
      else
        locant = AtomLocant.create(num, c);
    }
    primes = parsePrimes();
    if (num != -1) {
      // A letter from a to g other than e, not followed by another Latin lowercase letter except r
      // or s, folds into the number: "4a" gives 4*100+1 = 401, and "4b" gives 402.
      if (peek() >= 'a' && peek() < 'h' && peek() != 'e') {
        char c1 = peek(1);
        if (!isLatinLowerCase(c1) || c1 == 'r' || c1 == 's') {
          num *= 100;
          num += read() - 'a' + 1;
        }
      }
    }
    if (primes == 0)
      primes = parsePrimes();
    // Sets ringNumbering so later '.' separators and the run-together digit forms are accepted;
    // "3^(1,5)" gives RingNumber(3, 1, 5), and so does "3~1,5~" inside ring numbering.
    if (read('^') || ringNumbering && peek() == '~') { // Bridgehead number
      ringNumbering = true;
      if (num == -1)
        throw new NameImportException("Unexpected superscript");
      locant = parseRingNumbering(num);
    }
    // When no number was read and the letter is 'S', a second stereo letter is tried. If one
    // follows, num becomes 5 and that second letter is used.
    char stereo = stereoLetter(num < 0);
    if (num == -1 && stereo == 'S') {
      char c = stereoLetter(true);
      if (c != 0) {
        num = 5;
        stereo = c;
      }
    }
    boolean inLocantList = false;
    if (num != -1 && stereo == 0) {
      // A parenthesized "(R)" or "(S)" after a number is emitted at once as its own simple
      // LocantList.
      if (read("(R)")) {
        stereo = 'R';
        inLocantList = true;
      } else if (read("(S)")) {
        stereo = 'S';
        inLocantList = true;
      }
    }
    if (stereo > 0) {
      skipSpaces();
      boolean racemic = false;
      // Only R and S take the '*' racemic mark. A bare letter with no locant gets number 1 and is
      // flagged as a letter.
      if ("RSrs".indexOf(stereo) != -1 && read('*'))
        racemic = true;
      if (locant != null)
        locant = new StereoNumber(locant, stereo, racemic);
      else {
        boolean letter = (num == -1);
        if (num == -1)
          num = 1;
        locant = new StereoNumber(num, stereo, racemic, letter);
      }
      if (read("-cis"))
        ((StereoNumber)locant).setExtraCis();
      else if (read("-trans"))
        ((StereoNumber)locant).setExtraTrans();
      if (inLocantList) {
        tokens.add(LocantList.simpleList(locant));
        locant = null;
      }
    }
    // Suffixes after a plain number: "2+" gives IonNumber(2), "2-)" gives IonNumber(-2), "2-N"
    // gives an atom locant, and then come lambda, α/β, and cis, trans, exo or endo forms. Inside
    // brackets, "3." starts CAS-style ring numbering.
    if (locant == null && num != -1) {
      if (read('+'))
        locant = new IonNumber(num);
      else if (peek(1) == ')' && read('-'))
        locant = new IonNumber(-num);
      else if (isAtomLocant(peek(1), 2, false) && read("-")) {
        var c = read();
        locant = AtomLocant.create(num, primes, c);
      } else if (read("$l")) {
        var n = parseLambda();
        locant = new NonStdValenceLocant(num, 0, n);
      } else if (read("λ") || read("lambda") || read("-lambda")) {
        skipSpaces();
        var n = readCodedInt();
        locant = new NonStdValenceLocant(num, 0, n);
      }
      else if (read("α") || peek("-α)") && read("-α"))
        locant = new SimpleLocant(num, 'a');
      else if (read("β") || peek("-β)") && read("-β"))
        locant = new SimpleLocant(num, 'b');
      else if (read("-cis"))
        locant = new StereoNumber(num, "cis");
      else if (read("-trans"))
        locant = new StereoNumber(num, "trans");
      else if (read("-exo"))
        locant = new StereoNumber(num, "exo");
      else if (read("-endo"))
        locant = new StereoNumber(num, "endo");
      // CAS-style ring numbers (without superscript):
      else if (peek() == '.' && closeBracket != 0 && locant == null) {
        locant = new RingNumber(num);
        ringNumbering = true;
      }
    }
    return false;
  }
  
  private boolean isDashOCR(char c) {
    return c == '-' || c == '_';
  }

  /**
   * ocrDigit returns a non-negative value for characters taken as digits.
   */
  private boolean isNumOCR(char c) {
    if (c >= '0' && c <= '9')
      return true;
    if (ocrDigit(c) >= 0)
      return true;
    return false;
  }
  
  @SuppressWarnings("SpellCheckingInspection")
  private boolean readMessedUpVonBayer() {
    if (!ringNumbering)
      return false;
    char c0 = peek(0);
    char c1 = peek(1);
    char c2 = peek(2);
    char c3 = peek(3);
    if (c3 == ' ')
      c3 = peek(4);
    if (Util.isDigit(c0) && Util.isDigit(c1)) {
      if (isCommaLike(c2) && Util.isDigit(c3) || Util.isDigit(c2) && isCommaLike(c3)) {
        char o = read();
        assert o == c0;
        int n1 = o - '0';
        int n2 = readInt();
        char c = read();
        assert isCommaLike(c);
        skipSpaces();
        int n3 = readInt();
        locant = new RingNumber(n1, n2, n3);
        return true;
      }
      if (Util.isDigit(c2) && c3 == ']') {
        char o = read();
        assert o == c0;
        read();
        read();
        locant = new RingNumber(c0 - '0', c1 - '0', c2 - '0');
        return true;
      }
    }
    return false;
  }

  private boolean isCommaLike(char c) {
    return (c == ',') || (c == '\'');
  }

  private Locant parseGreekLetter() {
    // Each Greek letter maps to a distinct value just below Integer.MAX_VALUE, rising from α
    // through β and γ to ω. A Latin a, b or c followed by a dash is also accepted, but "b-" gives
    // AtomLocant.B.
    if (read("α") || peek(1) == '-' && !eol(2) && (read("a") || read("A")))
      return new SimpleLocant(Integer.MAX_VALUE - 3);
    if (read("β"))
      return new SimpleLocant(Integer.MAX_VALUE - 2);
    if (peek(1) == '-' && !eol(2) && (read("b") || read("B")))
      return AtomLocant.B;
    if (read("γ") || readBeforeSymbol("gamma") ||
        peek(1) == '-' && !eol(2) && (read("c") || read("C")))
      return new SimpleLocant(Integer.MAX_VALUE - 1);
    if (read("ω"))
      return new SimpleLocant(Integer.MAX_VALUE);
    return null;
  }

  private char stereoLetter(boolean afterDash) {
    // "RS" or "R/S" returns '?', and "EZ" or "E/Z" returns '‽'.
    if ("EZRS".indexOf(peek()) != -1) {
      char c = read();
      if (c == 'R' && (read('S') || read("/S")))
        return '?';
      if (c == 'E' && (read('Z') || read("/Z")))
        return '‽';
      return c;
    }
    // A lowercase letter counts only when no letter follows it and, after a dash, no letter comes
    // before it, so it cannot be the start of a word.
    if ("ezrs".indexOf(peek()) != -1 && !Character.isLetter(peek(1)) &&
        // Not the beginning of the word:
        (!afterDash || !Character.isLetter(peek(-1)))) {
      return read();
    }
    return 0;
  }
  
  /**
   * Primes are read only after a number or a locant. Double quotes come first and count two each,
   * so `2"'` gives 3.
   */
  private int parsePrimes() {
    var n = 0;
    if (num != -1 || locant != null) {
      while (read('"'))
        n += 2;
      while (read('\''))
        n++;
    }
    if (n != 0)
      skipSpaces();
    return n;
  }
  
  private static boolean isLatinLowerCase(char c) {
    return 'a' <= c && c <= 'z';
  }
  
  private Locant parseSpecialLocant() {
    // Both dashed forms such as "endo-" and parenthesized forms such as "(endo)" are accepted.
    // Their order matters because "as-" must not be taken as "s-".
    if (read("cis-"))
      return StereoNumber.cis;
    if (read("trans-"))
      return StereoNumber.trans;
    if (read("s-") || read("sym-"))
      return SpecialLocant.sym;
    if (read("as-") || read("asym-"))
      return SpecialLocant.asym;
    if (read("v-") || read("vic-"))
      return SpecialLocant.vicinal;
    if (read("n-"))
      return SpecialLocant.n;
    if (read("endo-") || read("(endo)"))
      return StereoNumber.endo;
    if (read("exo-") || read("(exo)"))
      return StereoNumber.exo;
    if (read("D-") || read("(D)"))
      return new StereoNumber(StereoNumber.STEREO_D);
    if (read("L-") || read("(L)"))
      return new StereoNumber(StereoNumber.STEREO_L);
    if (read("DL-") || read("(DL)"))
      return new StereoNumber(StereoNumber.STEREO_DL);
    return null;
  }
  
  /**
   * The opener is read first and must be matched by closingBracket, where '~' closes itself.
   * "^(1)" gives RingNumber(n, 1), and "^(1,5)" gives (n, 1, 5).
   */
  private Locant parseRingNumbering(int n) {
    char open = read();
    int i = readInt();
    char c = read();
    if (c == closingBracket(open))
      return new RingNumber(n, i);
    if (c == ',') {
      skipSpaces();
      int j = readInt();
      c = read();
      if (c != closingBracket(open))
        throw new NameImportException(closingBracket(open) + " expected, " + c + " found");
      return new RingNumber(n, i, j);
    }
    throw new NameImportException("Comma or bracket expected in ring number");
  }
  
  /**
   * Consecutive pairs become ComplexLocants, so [1,2,3,4] gives (1,2) and (3,4). Each element is
   * cast to SimpleLocant.
   */
  private static LocantList makeComplexLocant(LocantList ll) {
    var locants = ll.getLocantsList();
    if (locants.size() % 2 != 0)
      throw new NameImportException("Invalid locant format");
    LocantList complexLocants = new LocantList();
    for (var i = 0; i < locants.size(); ) {
      var l1 = locants.get(i++);
      var l2 = locants.get(i++);
      complexLocants.tryAddLocant(new ComplexLocant((SimpleLocant)l1, (SimpleLocant)l2));
    }
    return complexLocants;
  }

  private static boolean isAtomLocantStart(char c) {
    return "CNOPScn".indexOf(c) != -1;
  }

  /**
   * The letter must be followed by the end of input, one of the listed characters, '*' plus a
   * digit, or, for C or c, an 'i' and a dash.
   */
  private boolean isAtomLocant(char c, int lookahead, boolean allowsLowerCase) {
    if (!isAtomLocantStart(c))
      return false;
    if (!allowsLowerCase && Character.isLowerCase(c))
      return false;
    var c2 = peek(lookahead);
    if (c2 == 0)
      return true;
    if (" '\"-,EZ123456789(".indexOf(c2) == -1 &&
        (c2 != '*' || !Character.isDigit(peek(lookahead + 1))) &&
        !((c == 'c' || c == 'C') && c2 == 'i' && isDashOCR(peek(lookahead + 1))))
      return false;
    return true;
  }
  
  /**
   * Requires an opener of '[' or '/', a letter from a to l, then a comma or a closer. Each letter
   * becomes SingleFusion(1, 2, letter), so "[a,c]" gives two fusions.
   */
  private boolean parseFusedLocants(ArrayList<Token> tokens) {
    if (!lookahead('[') && !lookahead('/'))
      return false;
    if (!isFusedLetter(peek(1)) || peek(2) != ',' && !isCloseSquareBracket(peek(2)))
      return false;
    int endBracket = read() == '[' ? ']' : '/';
    FusionDescriptor fusionDescriptor = new FusionDescriptor();
    while (true) {
      char letter = read();
      if (!isFusedLetter(letter))
        throw new RuntimeException("Wrong fused locant:" + letter);
      fusionDescriptor.add(new SingleFusion(1, 2, letter));
      char c = read();
      if (c == endBracket || isCloseSquareBracket(c))
        break;
      if (c != ',')
        throw new RuntimeException("Unexpected fused locant: " + c);
      skipSpaces();
    }
    tokens.add(fusionDescriptor);
    return true;
  }
  
  private boolean isFusedLetter(char x) {
    return 'a' <= x && x <= 'l';
  }
  
  private int parseLambda() {
    // "^(3)" returns 3. Text that is not a number makes Integer.parseInt throw
    // NumberFormatException.
    mustRead('^');
    char closeChar = closingBracket(read());
    if (closeChar == 0)
      throw new NameImportException("Bracket expected");
    String s = readUntil(closeChar);
    if (s == null)
      throw new NameImportException("Missing closing bracket");
    return Integer.parseInt(s);
  }
  
  private boolean parseRatio(ArrayList<Token> tokens) {
    // Matches exactly five characters "(d:d)", with '?' as the second value giving -1. "(1:2)"
    // gives RatioToken(1, 2) named "(1:2)"; a non-digit leaves the input unread.
    if (peek(0) != '(' || peek(2) != ':' || peek(4) != ')')
      return false;
    char c1 = peek(1);
    char c2 = peek(3);
    try {
      int n1 = Integer.parseInt(c1 + "");
      int n2 = c2 == '?' ? -1 : Integer.parseInt(c2 + "");
      String name = source.remainder().substring(0, 5);
      source.move(5);
      var ratio = new RatioToken(n1, n2);
      ratio.setName(name);
      tokens.add(ratio);
      return true;
    } catch (NumberFormatException e) {
    }
    return false;
  }

  private boolean parseTextOrClose(ArrayList<Token> tokens, boolean canClose)
          throws UnknownTokenException, NamePrefixException {
    // NewStructureLexer reads through a separate reader and returns the count it consumed, which
    // is then applied with move(n).
    var r = source.getReader();
    try {
      var n = NewStructureLexer.addStructures(r, tokens);
      if (n == 0) {
        if (canClose && dataMining && read('l'))
          return true;
        var s = unknownToken();
        checkMissingLanguageLicense(s);
        throw new UnknownTokenException(s, alreadyLexed());
      }
      source.move(n);
    } catch (NamePrefixException e) {
      var prefix = this.alreadyLexed();
      // The nested exception's prefix is relative to this word, so the text lexed before it is
      // prepended.
      throw new NamePrefixException(prefix + e.getPrefix(), e.token);
    }
    // When the match ends inside a letter run, the shared addedSpace is inserted as a word
    // boundary.
    if (Character.isLetter(peek()) && Character.isLetter(peek(-1)))
      tokens.add(addedSpace);
    return false;
  }

  private void checkMissingLanguageLicense(String s) {
    if (dataMining)
      return;
    LanguageRewriter.reportMissingLicense(s);
  }

  private String unknownToken() {
    // Returns source.remainder(i) for the first offset i at which a structure is recognized,
    // skipping offsets that throw NamePrefixException. It falls back to the whole remainder.
    for (var i = 1; i < source.remaining(); i++) {
      var r = source.getReader(i);
      int n;
      try {
        n = NewStructureLexer.addStructures(r, new ArrayList<>());
      } catch (NamePrefixException e) {
        continue;
      }
      if (n > 0)
        return source.remainder(i);
    }
    return source.remainder();
  }
  
  private char closingBracket(char c) {
    // Returns 0 for any character that is not an opener, which parseLambda rejects.
    switch (c) {
      case '(': return ')';
      case '[': return ']';
      case '{': return '}';
      case '~': return '~';
    }
    return 0;
  }
}
