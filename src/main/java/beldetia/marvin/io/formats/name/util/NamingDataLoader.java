package beldetia.marvin.io.formats.name.util;

import beldetia.util.LoggingUtil;

/**
 * Reads the lines of the encoded data files (.dat). Their decoding is not part of this program:
 * every line is refused and read as an empty line, which each reader skips, so the encoded data
 * counts as absent and the plain sources and dictionaries are used alone.
 */
public class NamingDataLoader {

    private static boolean warned = false;

    /**
     * @return "" for every line
     */
    public static String read(String line) {
        if (!warned) {
            warned = true;
            LoggingUtil.getLogger(NamingDataLoader.class).warning("Encoded data files cannot be read; they are skipped");
        }
        return "";
    }
}
