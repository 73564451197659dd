/*
 * Normalises a chemical name before lexing by trimming it and applying fixed literal replacements
 * from one shared rewriter. undo maps a preparsed name back toward the original spelling where
 * characters were only removed.
 */
package beldetia.naming.n2s.lex;

import beldetia.marvin.io.formats.name.util.StringRewriter;

public class PreLexer {

    /**
     * Built once when the class loads and shared by every call.
     */
    private static StringRewriter rewriter = getRewriter();

    static String preParseName(String chemName) {
        chemName = chemName.trim();
        chemName = rewriter.rewrite(chemName);
        return chemName;
    }

    private static StringRewriter getRewriter() {
        StringRewriter sr = new StringRewriter();
        sr.replaceLiteral(" -", "-");
        sr.replaceLiteral("iso-", "iso");
        sr.replaceLiteral("sulph", "sulf");
        sr.replaceLiteral("oylamido", "oylamino"); //not a standard
        return sr;
    }

    public static void main(String[] args) {
        String name = args[0];
        System.out.println();
        System.out.println("Original name : " + name);
        System.out.println();
        System.out.println("Preparsed name: " + preParseName(name));
        System.out.println();
    }

    /**
     * Re-inserts characters of the original name that are missing from the
     * preparsed one, where the next original character matches again.
     */
    static String undo(String originalName, String preparsed) {
        // When the original starts with the preparsed text, e.g. only trailing whitespace was
        // trimmed, nothing needs restoring.
        if (originalName.startsWith(preparsed)) {
            return preparsed;
        }
        StringBuilder sb = new StringBuilder();
        int j = 0;
        for (int i = 0; i < preparsed.length(); i++) {
            char c = preparsed.charAt(i);
            char oc = originalName.charAt(j);
            // On a mismatch, if the next original char equals c, the original char was removed and
            // is copied back, e.g. "iso-propyl" and "isopropyl" give "iso-propyl"; otherwise c
            // stands in its place and j advances by one.
            if (c != oc) {
                if (j < originalName.length() - 1 &&
                        originalName.charAt(j + 1) == c) {
                    sb.append(oc);
                    j++;
                }
            }
            sb.append(c);
            j++;
        }
        return sb.toString();
    }
}
