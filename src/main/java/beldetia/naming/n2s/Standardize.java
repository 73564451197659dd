/*
 * Normalizes a chemical name through a fixed pipeline: optional HTML entity decoding, removal of
 * trailing qualifiers, mapping of typographic characters to ASCII, selective lower-casing, Greek
 * letter spellings to Greek characters, space collapsing, and a leading "a-" or "b-" to α or β.
 * The entry point is get, and its shorter overloads set the missing flags to true. Lower-casing is
 * the intricate step. toLowerCase first decides whether the whole string keeps its case, using
 * analyze, mostlyNumeric and isDashedPeptide. It then walks the characters and asks
 * keepCharsUnchanged how many to copy verbatim at each position. The rewriters are static and are
 * built once when the class loads.
 */
package beldetia.naming.n2s;

import beldetia.marvin.io.formats.name.util.StringRewriter;
import beldetia.naming.n2s.lex.data.NewStructureLexer;
import beldetia.naming.n2s.util.AutomatonRewriter;
import beldetia.util.LoggingUtil;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Provides var. standardization methods for names.
 */
public class Standardize {
	private static AutomatonRewriter fastRewriter =
		new AutomatonRewriter(
		"\u0092", "'",
		"\u0094", "\"",
		"\u2032", "'",
		"\u2033", "\"",
		"\u2034", "'''",
		"\u2057", "\"\"",

		"\u2018", "'",
		"\u2019", "'",

		"\u2010", "-",
		"\u2013", "-",
		"\u2014", "-",
		"\u2212", "-",
		"\uff0d", "-",
		"\u3010", "[", // Left black lenticular bracket
		"\u3011", "]", // Right black lenticular bracket
		"\u3008", "(", // Left angle bracket
		"\u3009", ")", // Right angle bracket
		"\u00a0", " ",
		"\u2022TFA", ".TFA",
		"\u00bbTFA", ".TFA",
		"\u00bbHCl", ".HCl",
		"<plusmn/>", "\u00b1"
		);

	/**
	 * Runs after lower-casing, so its keys are lower-case. Both the dotted form ".alpha." and the
	 * bracketed form "[alpha]" map to the same Greek letter.
	 */
	private static AutomatonRewriter greekRewriter =
		new AutomatonRewriter(
		".alpha.", "\u03b1",
		".beta.", "\u03b2",
		"\u00df", "\u03b2", // beta
		".gamma.", "\u03b3",
		".omega.", "\u03c9",
		"[alpha]", "\u03b1",
		"[beta]", "\u03b2",
		"[gamma]", "\u03b3",
		"[omega]", "\u03c9"
		);

	/**
	 * Applied after greekRewriter, so it catches bare spellings that the delimited forms missed.
	 * Because of the lookahead, "alpha-d-glucose" becomes "α-d-glucose" while "alphabet" is left
	 * alone.
	 */
	private static StringRewriter rewriter = getRewriter();
	/**
	 * Unwraps an italic tag only when its content holds no '<', so nested tags stay. The tag case
	 * may differ between the two ends, as in "<i>x</I>".
	 */
	private static final Pattern removeITag = Pattern.compile("<[iI]>([^<]*)</[iI]>");
	/**
	 * Capitalised entity names such as "&Alpha;" also map to the lower-case Greek letter.
	 */
	private static final AutomatonRewriter HTMLrewriter =
		new AutomatonRewriter(
		"&alpha;", "\u03b1",
		"&Alpha;", "\u03b1",
		"&agr;", "\u03b1",

		"&beta;", "\u03b2",
		"&Beta;", "\u03b2",
		"&bgr;", "\u03b2",

		"&gamma;", "\u03b3",
		"&Gamma;", "\u03b3",

		"&delta;", "\u03b4",
		"&Delta;", "\u03b4",
		"&dgr;", "\u03b4",

		"&lambda;", "\u03bb",

		"&lt;", "<",
		"&gt;", ">",
		"&laquo;", "\u00ab",
		"&raquo;", "\u00bb",

		"&prime;", "'",

		"&lpar;", "(",
		"&rpar;", ")",
		"&lcub;", "{",
		"&rcub;", "}",
		"&lbrack;", "[",
		"&rbrack;", "]",
		"&lsqb;", "[",
		"&rsqb;", "]",

		"&hyphen;", "-",
		"&sol;", "/",

		"&nbsp;", " ",
		"&thinsp;", " ",

		"&minus;", "-",

		"&plus;", "+",
		"&plusmn;", "\u00b1"
		);

	/**
	 * Checked in this order against the end of the name only. removeQualifiers strips just the
	 * first one that matches.
	 */
	private static String[] qualifiers = { "(USAN)", "\u00ae", "(R)", "\u2122", "(TM)" };

	private static final Logger logger = LoggingUtil.getLogger(Standardize.class);

	public static String get( String name ) {
		return get( name, true );
	}

	public static String get( String name, boolean isTrusted ) {
		return get( name, isTrusted, true );
	}

	/**
	 * The changeOCRs flag is handed to removeQualifiers as its isTrusted argument, so it decides
	 * whether bracketed and parenthesised qualifiers are removed.
	 */
	public static String get( String name, boolean isTrusted, boolean changeOCRs ) {
		if( isTrusted )
			name = decodeHTML( name );

		name = removeQualifiers( name, changeOCRs ).trim();

		// Typographic characters are mapped to ASCII before case analysis, so toLowerCase sees
		// plain hyphens and brackets.
		name = toLowerCase( fastRewriter.rewrite( name ) );

		name = greekRewriter.rewrite( name );

		// Trimmed a second time because the rewriters can turn edge characters, such as a
		// non-breaking space, into ordinary spaces.
		name = rewriter.rewrite( name ).trim();

		// if name starts with a-x, b-y, replace "a" or "b" with alpha, beta
		if( name.startsWith( "a-" ) || name.startsWith( "A-" ) )
			name = "\u03b1" + name.substring( 1 );

		// At most one of the two prefix rules can fire, since after the first one the name starts
		// with α. Example: "b-carotene" becomes "β-carotene". The upper-case checks matter when
		// toLowerCase kept the original case.
		if( name.startsWith( "b-" ) || name.startsWith( "B-" ) )
			name = "\u03b2" + name.substring( 1 );

		return name;

	}

	private static StringRewriter getRewriter() {
		StringRewriter rewriter = new StringRewriter();

		// alpha, beta, omega not followed by a lower case letter
		rewriter.replaceAll( "alpha([^a-z]|$)", "\u03b1$1" );

		rewriter.replaceAll( "beta([^a-z]|$)", "\u03b2$1" );

		rewriter.replaceAll( "omega([^a-z]|$)", "\u03c9$1" );

		// Collapses each run of spaces into one space, after the Greek replacements have been
		// applied.
		rewriter.replaceAll( " +", " " );

		return rewriter;
	}

	/**
	 * Numeric references go first, so "&#38;alpha;" still ends as α through the named table.
	 * Italic tags are stripped last, so an escaped "&lt;i&gt;x&lt;/i&gt;" is unwrapped too.
	 */
	public static String decodeHTML( String str ) {
		str = decodeHTMLNumeric( str );
		str = HTMLrewriter.rewrite( str );
		return removeITag.matcher( str ).replaceAll( "$1" );
	}

	/**
	 * All or nothing: if any "&#" lacks a later ';' or holds an unparsable number, the input comes
	 * back unchanged. "&#945;" and "&#x3b1;" both give α; only a lower-case 'x' marks hex.
	 */
	private static String decodeHTMLNumeric( String str ) {
		int k = str.indexOf( "&#" );
		if( k == -1 )
			return str;

		// Copies the text before the first reference unchanged. For "&#x3b1;", num becomes "x3b1",
		// which is parsed in base 16. An empty reference "&#;" fails to parse, so the input is
		// returned unchanged.
		StringBuilder ret = new StringBuilder( str.substring( 0, k ) );

		k += "&#".length();

		while( true ) {
			int l = str.indexOf( ';', k );
			if( l == -1 )
				return str;

			String num = str.substring( k, l );
			int base = 10;
			if( num.startsWith( "x" ) ) {
				num = num.substring( 1 );
				base = 16;
			}

			try {
				char c = (char)Integer.parseInt( num, base );
				ret.append( c );
			} catch( NumberFormatException e ) {
				if( logger.isLoggable( Level.FINE ) )
					logger.fine( "Ignoring invalid numeric character reference in '" + str + "'" );

				return str;
			}

			// next
			k = l + 1;

			// find "&#"
			l = str.indexOf( "&#", k );

			if( l == -1 ) {
				ret.append( str.substring( k ) );
				return ret.toString();
			} else {
				ret.append( str.substring( k, l ) );

				k = l + "&#".length();
			}
		}

	}

	/**
	 * A string of 4 characters or fewer keeps its case unless it is capitalised-first-only and
	 * NewStructureLexer.isShortToken accepts it. For example, "HCl" is kept because 'C' is
	 * upper-case. Of the three TextState values, only ManyUpperAfterLower stops conversion here;
	 * AllUpper and Mixed both fall through.
	 */
	private static String toLowerCase( String str ) {
		int len = str.length();

		if( len <= 4 && ( !firstUpperOnly( str ) || !NewStructureLexer.isShortToken( str ) ) )
			return str;

		TextState state = analyze( str );

		if( state == TextState.ManyUpperAfterLower )
			return str;

		if( mostlyNumeric( str ) )
			return str;

		if( isDashedPeptide( str ) )
			return str;

		// Created lazily at the first character that must be lower-cased. If no character changes,
		// the original string is returned. Example "2-Methylpropane": 'M' fails every keep rule,
		// so keepCount is 0 and it becomes 'm'.
		StringBuffer sb = null;

		for( int k = 0; k < len; ++k ) {
			char ch = str.charAt( k );

			int keepCount = keepCharsUnchanged( ch, k, len, str );

			if( keepCount > 0 ) {
				if( sb != null )
					sb.append( str.substring( k, k + keepCount ) );

				// The loop adds one more, so this skips past the whole span that was copied.
				k += keepCount - 1;

				continue;
			}

			if( sb == null )
				sb = new StringBuffer( str.substring( 0, k ) );

			sb.append( Character.toLowerCase( ch ) );
		}

		if( sb == null )
			return str;

		return sb.toString();

	}

	/**
	 * True when the first character is upper-case and every other character is lower-case or a
	 * space. For example, "Na" gives true, "NaCl" gives false, and "" gives false.
	 */
	private static boolean firstUpperOnly( String str ) {
		int len = str.length();

		if( len == 0 )
			return false;

		if( !Character.isUpperCase( str.charAt( 0 ))  )
			return false;

		for( int k = str.length(); --k >= 1; ) {
			char ch = str.charAt( k );

			if( !Character.isLowerCase( ch ) && ch != ' ' )
				return false;
		}

		return true;
	}

	/**
	 * Counts upper-case letters that follow a lower-case letter within the same space-delimited
	 * word. Letters after ',', '-', '(' or a digit are not counted, and neither are Roman numeral
	 * runs. Example "NaHCO3": 'H', 'C' and 'O' count, so 3*10 >= 6 and the result is
	 * ManyUpperAfterLower. The character at index 0 is only ever seen as prevch.
	 */
	private static TextState analyze( String str ) {
		int len = str.length();

		if( len == 0 )
			return TextState.Mixed;

		boolean sawLower = false;
		int upcountAfterLower = 0;

		boolean lowerInWord = false; // after last space

		char prevch = str.charAt( 0 );

		for( int k = 1; k < len; ++k ) {
			char ch = str.charAt( k );

			// A lower-case letter sitting between two punctuation characters, such as the "a" in
			// "[a]", does not mark the text as lower-case.
			if( Character.isLowerCase( ch ) && !( isPunctuation( prevch ) && isPunctuation( charAt( str, k + 1 ) ) ) ) {
				sawLower = true;
				lowerInWord = true;
			} else if( ch == ' ' ) {
				lowerInWord = false;
			} else if( lowerInWord && Character.isUpperCase( ch ) && prevch != ',' && prevch != '-' && prevch != '('
					&& !Character.isDigit( prevch ) ) {
				if( isRomanNumeral( ch, k, len, str ) )
					;
				else
					++upcountAfterLower;
			}

			prevch = ch;
		}

		if( upcountAfterLower * 10 >= len )
			return TextState.ManyUpperAfterLower;

		if( !sawLower )
			return TextState.AllUpper;

		return TextState.Mixed;
	}

	/**
	 * Returns '\0' past the end. isPunctuation rejects that value, so the last character is
	 * treated as having no punctuation after it.
	 */
	private static char charAt( String str, int pos ) {
		if( pos >= str.length() )
			return '\0';

		return str.charAt( pos );
	}

	/**
	 * Tells if the char is a hyphen or a bracket. These characters make distance between 2 lowercase letters, e.g. in "2-methoxy".
	 */
	private static boolean isPunctuation( char ch ) {
		return ch == '-' || ch == '(' || ch == ')' || ch == '[' || ch == ']';
	}

	/**
	 * True when at least half the characters are digits. For example, "12-3a" has 3 digits out of
	 * 5, and 6 >= 5.
	 */
	private static boolean mostlyNumeric( String str ) {
		int sz = str.length();

		int count = 0;
		for( int i = sz; --i >= 0; ) {
			if( Character.isDigit( str.charAt( i ) ) )
				count++;
		}

		return 2 * count >= sz;
	}

	/**
	 * Matches three-letter residue codes joined by hyphens, such as "Gly-Ala-Ser". Such strings
	 * have length 3 + 4n, and the length check also ensures that every charAt in the loop stays
	 * inside the string.
	 */
	private static boolean isDashedPeptide( String str ) {
		int len = str.length();
		if( len % 4 != 3 )
			return false;

		for( int i = 0;; ) {
			char c = str.charAt( i++ );
			if( c < 'A' || c > 'Z' )
				return false;
			c = str.charAt( i++ );
			if( c < 'a' || c > 'z' )
				return false;
			c = str.charAt( i++ );
			if( c < 'a' || c > 'z' )
				return false;

			if( i == len )
				return true;

			if( str.charAt( i++ ) != '-' )
				return false;
		}
	}

	/**
	 * Returns how many characters starting at k are copied unchanged; 0 means this character is
	 * lower-cased. The tests run in order and the first match wins. The fusion tests come first,
	 * so "benzo[B]thiophene" becomes "benzo[b]thiophene" even though 'B' would also pass isSingle.
	 */
	static int keepCharsUnchanged( char ch, int k, int len, String str ) {
		if( !Character.isUpperCase( ch ) ) {
			return 1;
		}

		if( isUppercaseFusionLocant( ch, k, len, str ) ) {
			return 0;
		} else if( isUppercaseFusionLetter( ch, k, len, str ) ) {
			return 0;
		} else if( isSingle( ch, k, len, str ) )
			return 1;
		else if( isDoubleUpper( ch, k, len, str ) ) {
			return 2;
		} else if( isUpperAfterLocant( ch, k, len, str ) ) {
			return 1;
		} else if( isRomanNumeral( ch, k, len, str ) ) {
			return 1;
		} else if( isCasNameVersion( ch, k, len, str ) ) {
			return 3;
		} else {
			int n = countUpperThenNumber( k, len, str );
			if( n != 0 )
				return n;
		}

		return 0;
	}

	/**
	 * An upper-case letter from A to D between a digit and ',' or '-', as in "4A,8a". Such a
	 * letter is lower-cased.
	 */
	private static boolean isUppercaseFusionLocant( char ch, int k, int len, String str ) {
		if( ch < 'A' || ch >= 'E' ) {
			return false;
		}

		if( k == 0 ) { // check if isNotFirst
			return false;
		}

		char chPrev = str.charAt( k - 1 );

		if( !Character.isDigit( chPrev ) )
			return false;

		if( k == len - 1 ) { // check if isNotLast
			return false;
		}

		char chNext = str.charAt( k + 1 );
		if( chNext != ',' && chNext != '-' )
			return false;

		return true;
	}

	/**
	 * Requires '[' directly before the letter, or ',' with a '[' somewhere earlier. It also
	 * requires ',' or ']' directly after.
	 */
	private static boolean isUppercaseFusionLetter( char ch, int k, int len, String str ) {
		if( ch < 'A' || ch > 'Z' ) {
			return false;
		}

		if( k == 0 || k == len - 1 ) { // check if isNotFirst and isNotLast
			return false;
		}

		char chPrev = str.charAt( k - 1 );

		if( chPrev != '[' )
			if( chPrev == ',' && str.substring( 0, k ).contains( "[" ) )
				;
			else
				return false;

		char chNext = str.charAt( k + 1 );

		if( chNext != ',' && chNext != ']' )
			return false;

		return true;
	}

	/**
	 * An upper-case letter with no letter on either side, such as the 'N' in "N-methyl". The
	 * string ends count as non-letters.
	 */
	static boolean isSingle( char ch, int k, int len, String str ) {
		if( k != 0 ) {
			char prev = str.charAt( k - 1 );
			if( Character.isLetter( prev ) ) {
				return false;
			}
		}

		if( k + 1 != len ) { // zero-based
			char next = str.charAt( k + 1 );
			if( Character.isLetter( next ) ) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Two upper-case letters forming a standalone word, as in "DL-alanine". The pairs "YL" and
	 * "OL" are rejected, as is "DI" followed by '-', so "DI-" is lower-cased to "di-".
	 */
	static boolean isDoubleUpper( char ch, int k, int len, String str ) {
		if( k + 1 >= len )
			return false;

		if( ch == 'Y' && str.charAt( k + 1 ) == 'L' )
			return false;
		else if( ch == 'O' && str.charAt( k + 1 ) == 'L' ) // 'OL'
			return false;
		else if( ch == 'D' && k + 2 < len && str.charAt( k + 1 ) == 'I' && str.charAt( k + 2 ) == '-' ) // 'DI-'
			return false;

		if( k != 0 ) {
			char prev = str.charAt( k - 1 );
			if( Character.isLetter( prev ) ) {
				return false;
			}
		}

		if( !Character.isUpperCase( str.charAt( k + 1 ) ) )
			return false;

		if( k + 2 != len ) { // 0-based
			char next = str.charAt( k + 2 );
			if( Character.isLetter( next ) ) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Keeps an upper-case letter that follows a digit and a lower-case letter, such as the 'H' in
	 * "4aH".
	 */
	static boolean isUpperAfterLocant( char ch, int k, int len, String str ) {
		if( k < 2 ) {
			return false;
		}

		return Character.isDigit( str.charAt( k - 2 ) ) && Character.isLowerCase( str.charAt( k - 1 ) );
	}

	/**
	 * Every character of the run, bounded by a space or '(' before and by a space or ')' after,
	 * must be I, V or X. In "iron(III)" each 'I' is kept.
	 */
	static boolean isRomanNumeral( char ch, int k, int len, String str ) {
		if( !isRomanNumeral( ch ) ) {
			return false;
		}

		for( int j = k; --j >= 0; ) {
			char ch2 = str.charAt( j );

			if( ch2 == ' ' || ch2 == '(' )
				break;

			if( !isRomanNumeral( ch2 ) )
				return false;
		}

		// the char at k is already tested
		for( int j = k; ++j < len; ) { // zero-based
			char ch2 = str.charAt( j );

			if( ch2 == ' ' || ch2 == ')' )
				break;

			if( !isRomanNumeral( ch2 ) )
				return false;
		}

		return true;
	}

	static boolean isRomanNumeral( char ch ) {
		return ch == 'I' || ch == 'V' || ch == 'X';
	}

	/**
	 * Matches a digit followed by "CI" and then ')' or ','. The caller keeps all three characters,
	 * so "(9CI)" stays unchanged.
	 */
	static boolean isCasNameVersion( char ch, int k, int len, String str ) {
		if( ch != 'C' ) {
			return false;
		}

		if( k == 0 ) {
			return false;
		}

		if( k >= len - 2 )
			return false;

		if( !Character.isDigit( str.charAt( k - 1 ) ) || str.charAt( k + 1 ) != 'I'
				|| !( str.charAt( k + 2 ) == ')' || str.charAt( k + 2 ) == ',' ) )
			return false;

		return true;
	}

	/**
	 * Returns the distance from k to the first digit after a run of upper-case letters, or 0 when
	 * the run ends without one. For "CH3" at 'C', the result is 2, so "CH" is kept and the digit
	 * is copied by the non-upper path.
	 */
	static int countUpperThenNumber( int k, int len, String str ) {
		for( int j = 1; k + j < len; ++j ) {
			char ch = str.charAt( k + j );

			if( Character.isDigit( ch ) )
				return j;

			if( !Character.isUpperCase( ch ) )
				return 0;
		}

		return 0;
	}

	/**
	 * A listed suffix is cut without trimming; the caller trims. Example: in "aspirin [INN]" the "
	 * [" starts at index 7, and 13 - 7 = 6 <= 12, so "aspirin" is returned.
	 */
	public static String removeQualifiers( String name, boolean isTrusted ) {

		// simply remove (USAN)
		for( String qualifier : qualifiers ) {
			if( name.endsWith( qualifier ) )
				return name.substring( 0, name.length() - qualifier.length() );
		}

		if( !isTrusted )
			return name;

		if( name.endsWith( "]" ) ) {
			int k = name.lastIndexOf( " [" );
			if( k != -1 ) {
				// s.substring(k) starts with " ["
				// allow for CAS name, with a space in it
				if( name.length() - k <= 12 )
					return name.substring( 0, k );
			}
		}

		// remove (German) and (VAN)
		if( name.endsWith( ")" ) ) {
			int k = name.lastIndexOf( "(" );
			if( k != -1 ) {
				String qual = name.substring( k + 1, name.length() - 1 );
				// "german" is matched in any case, but "VAN" only in upper-case. The last '(' in
				// the name is used.
				if( qual.equalsIgnoreCase( "german" ) || qual.equals( "VAN" ) )
					return name.substring( 0, k ).trim();
			}
		}

		return name;
	}

	/**
	 * Example: "2 - methyl ( x )" becomes "2-methyl (x)". The space before '(' is kept, because
	 * only spaces inside the brackets and around hyphens are removed.
	 */
	public static String normalize( String str ) {
		str = str.replaceAll( " +", " " );
		str = str.replace( "( ", "(" );
		str = str.replace( " )", ")" );
		str = str.replace( " -", "-" );
		str = str.replace( "- ", "-" );

		return str;
	}

	/**
	 * Results of analyze.
	 */
	enum TextState {
		AllUpper, ManyUpperAfterLower, Mixed
	}
}
