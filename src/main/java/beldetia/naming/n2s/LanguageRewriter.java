package beldetia.naming.n2s;

import beldetia.license.LicenseException;

/**
 * Names in other languages are translated to English before they are converted. No translation
 * is available here, so every name is English already.
 */
public class LanguageRewriter {

	/**
	 * @return the English form of the name; the same instance when nothing was translated
	 */
	public static String rewrite(String name) {
		return name;
	}

	/**
	 * Called with text the lexer does not know. Chinese text could only be read through the
	 * translation, which is not licensed.
	 * @throws LicenseException if the text has Chinese characters
	 */
	public static void reportMissingLicense(String unknownText) {
		for (int i = 0; i < unknownText.length(); i = unknownText.offsetByCodePoints(i, 1)) {
			if (Character.UnicodeScript.of(unknownText.codePointAt(i)) == Character.UnicodeScript.HAN) {
				throw new LicenseException("No license for translating: " + unknownText);
			}
		}
	}
}
