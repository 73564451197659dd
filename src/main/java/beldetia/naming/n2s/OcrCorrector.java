/*
 * Repairs character confusions found in OCR'd chemical names in three separate stages. Each stage
 * is a static AutomatonRewriter table exposed through its own method, so callers decide which
 * stages to apply and in what order. Stage 1 also fixes a leading locant. Stage 3 adds
 * position-based cleanups after its table rewrite.
 */
package beldetia.naming.n2s;

import beldetia.naming.n2s.util.AutomatonRewriter;

public class OcrCorrector {

    /**
     * Arguments alternate: each pattern is followed by its replacement.
     */
    private static final AutomatonRewriter stage1 = new AutomatonRewriter(
            "曱", "甲",
            "埸", "烷",
            "笨", "苯",
            "氣", "氧",
            "石克", "硫",
            "lH-", "1H-",
            "lh-", "1H-",
            "lS", "1S",
            "lR", "1R",
            "(l-", "(1-",
            "(l,", "(1,",
            "[l,", "[1,",
            "(l ,", "(1,",
            "(l -", "(1-",
            "( l -", "(1-",
            "(-l", "(1-",
            "-l-", "-1-",
            "-l -", "-1-",
            "-i -", "-1-",
            "-l ,", "-1,",
            "- l -", "-1-",
            "- I -", "-1-",
            "-l,", "-1,",
            "-l(", "-1(",
            ",l-", ",1-",
            ",l ", ",1",
            "I H", "1H",
            "IH-", "1H-",
            "(I ", "(1 ",
            "lE", "1E",
            "lZ", "1Z",
            "yI", "yl",
            "y I)", "yl)",
            "y l", "yl",
            "y\\", "yl",
            "y1", "yl",
            "|H", "1H",
            "|", "l",
            "fIuor", "fluor",
            "\uFB02uor o", "fluoro",
            "\u039Br", "N",
            " \uFB02", "fl",
            "- -", "-",
            "-- ", "-"
    );

    private static final AutomatonRewriter stage2 = new AutomatonRewriter(
            "l H", "1H",
            "lH", "1H",
            "lff", "1H",
            "-y)", "-yl",
            "-y]", "-yl",
            "ethy)", "ethyl",
            "ethy]", "ethyl",
            "rn", "m",
            "hn", "im",
            " 1 ", "1",
            "d1Hydro", "dihydro",
            "()", "0",
            "[phi]", "rp"
    );

    private static final AutomatonRewriter stage3 = new AutomatonRewriter(
            "- ", "",
            "pli", "ph",
            "-S-", "-5-",
            "-s-", "-5-",
            "(5)", "(S)",
            "8)", "S)"
    );

    public static String correctOCRerrors(String s) {
        s = stage1.rewriteOverlapping(s);
        // Turns a leading "l" locant into "1": in "l -chloro" the first '-' is at index 2, giving
        // "1-chloro".
        if (s.startsWith("l-") || s.startsWith("l -")) {
            s = "1-" + s.substring(s.indexOf('-') + 1);
        }
        return s;
    }

    public static String correctOCRerrorsStage2(String s) {
        return stage2.rewrite(s);
    }

    public static String correctOCRerrorsStage3(String s) {
        s = stage3.rewrite(s);
        if (s.length() >= 2) {
            char c1 = s.charAt(0);
            char c2 = s.charAt(1);
            // When the first two characters are both digits 1 to 9, the first is dropped: "23-x"
            // becomes "3-x". A 0 in either place leaves the string unchanged.
            if (c1 >= '1' && c1 <= '9' && c2 >= '1' && c2 <= '9') {
                s = s.substring(1);
            }
        }
        // Drops one trailing 'o' from strings of at least 10 characters, so the 11-character
        // "methylbenzo" becomes "methylbenz". This runs before the "(i)-" check, which therefore
        // sees the shortened length.
        if (s.endsWith("o") && s.length() >= 10) {
            s = s.substring(0, s.length() - 1);
        }
        if (s.length() >= 10 && s.startsWith("(i)-")) {
            s = "(±)-" + s.substring(4);
        }
        return s;
    }
}
