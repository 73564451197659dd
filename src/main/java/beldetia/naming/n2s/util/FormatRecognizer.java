package beldetia.naming.n2s.util;

/**
 * Tells whether an input is in the format of its implementor.
 */
public interface FormatRecognizer {

	boolean recognize(String input);
}
