/*
 * Applies an ordered chain of text substitutions to a string. Each replaceAll or replaceLiteral
 * call appends one rewriter, and rewrite passes the output of each rewriter to the next in the
 * order they were added. A later rule therefore sees the text already changed by earlier ones.
 */
package beldetia.marvin.io.formats.name.util;

import java.util.ArrayList;
import java.util.RandomAccess;
import java.util.regex.Pattern;

public class StringRewriter {

    private ArrayList<Rewriter> rewriters = new ArrayList<Rewriter>();

    public String rewrite(String str) {
        String result = str;
        final ArrayList<Rewriter> list = rewriters;
        // The loop indexes the list by position, which is only cheap for random-access lists such
        // as this ArrayList.
        assert (list instanceof RandomAccess);
        final int length = list.size();
        for (int i = 0; i < length; i++) {
            final Rewriter rewriter = list.get(i);
            result = rewriter.apply(result);
        }
        return result;
    }

    public void replaceAll(String regex, String to) {
        rewriters.add(new RegexRewriter(regex, to));
    }

    public void replaceLiteral(String literal, String to) {
        rewriters.add(new LiteralRewriter(literal, to));
    }


    private static class RegexRewriter extends Rewriter {

        private Pattern pattern;

        private String to;

        RegexRewriter(String regex, String to) {
            this.pattern = Pattern.compile(regex);
            this.to = to;
        }

        @Override
        String apply(String text) {
            return pattern.matcher(text).replaceAll(to);
        }
    }

    private static class LiteralRewriter extends Rewriter {

        private Pattern pattern;

        private String to;

        LiteralRewriter(String literal, String to) {
            // LITERAL makes the search text match character for character, but Matcher.replaceAll
            // still treats $ and \ in the replacement as special.
            this.pattern = Pattern.compile(literal, Pattern.LITERAL);
            this.to = to;
        }

        @Override
        String apply(String text) {
            return pattern.matcher(text).replaceAll(to);
        }
    }

    private static abstract class Rewriter {

        abstract String apply(String text);
    }
}
