/*
 * Expands the "fl" ligature to two letters; any other character gives null.
 */
package beldetia.naming.n2s.lexer;

public class CharacterExpander {
	
	public static String expand(char chr) {
		switch (chr) {
		case '\uFB02': // &#64258
			return "fl";
		default:
			return null;
		}
	}

}
