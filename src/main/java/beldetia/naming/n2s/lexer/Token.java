package beldetia.naming.n2s.lexer;

/**
 * A word the lexer recognises.
 */
public interface Token {
	String getName();

	/**
	 * @param c the character after the token, or -1 at the end of the text
	 */
	boolean acceptableBefore(int c);
}
