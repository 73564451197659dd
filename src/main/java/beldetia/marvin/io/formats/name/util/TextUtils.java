package beldetia.marvin.io.formats.name.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class TextUtils {

    /**
     * Splits a string with the given separator character.
     *
     * Unlike the default split implementations, this method returns empty strings between
     * consecutive separator characters and at the ends.
     */
    public static String[] split(String s, char sep) {
        if (s == null) {
            return null;
        }
        final ArrayList<String> texts = new ArrayList<String>();
        final int limit = s.length();
        int start = 0;
        // Every separator closes one part and the end closes the last; "a,,b," split at ',' gives
        // "a", "", "b", "", and "" gives one empty string.
        for (int i = 0; true; i++) {
            if (i == limit || s.charAt(i) == sep) {
                texts.add(s.substring(start, i));
                if (i == limit) {
                    break;
                }
                start = i + 1;
            }
        }
        return texts.toArray(new String[texts.size()]);
    }


    /**
     * Splits the given string at the first occurrence of the given separator character.
     *
     * If the separator is not found, then the result will contain one element only,
     * i.e. the string itself. Separators are not counted as parts of the result.
     */
    public static String[] splitFirst(String s, char sep) {
        if (s == null) {
            return null;
        }
        String[] result;
        // Splits at the first separator only; "a=b=c" split at '=' gives "a" and "b=c".
        final int pos = s.indexOf(sep);
        if (pos == -1) {
            result = new String[]{s};
        } else {
            result = new String[2];
            result[0] = s.substring(0, pos);
            result[1] = s.substring(pos + 1);
        }
        return result;
    }
    
    /**
     * Splits at runs of space, tab, newline, carriage return or form feed, so no empty strings are
     * returned.
     */
    public static String[] splitWhitespaceSeparated(final String str) {
        final List<String> result = new ArrayList<String>();
        StringTokenizer st = new StringTokenizer(str);
        while (st.hasMoreElements()) {
            result.add(st.nextToken());
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * Removes a suffix from a string.
     */
    public static String removeSuffix(String text, String suffix) {
        String ret = text;
        if (text.endsWith(suffix)) {
            ret = text.substring(0, text.length() - suffix.length());
        }
        return ret;
    }
    
    public static String removeStartingFrom(String text, String fromSubstring) {
        // Cuts at the first occurrence: "abc(1)" with "(" gives "abc". An empty fromSubstring is
        // found at 0 and gives "".
        final int pos = text.indexOf(fromSubstring);
        if (pos == -1) {
            return text;
        }
        return text.substring(0, pos);
    }

    
    /**
     * Tests if the text consists of decimal digits only, i.e. is a non-negative integer number.
     */
    public static boolean isNumber(final String text) {
        // Only ASCII digits, with no sign or decimal point; any length is accepted, so the value
        // can exceed the int range.
        if (text == null || text.isEmpty()) {
            return false;
        }
        for (int i = text.length(); --i >= 0; ) {
            if (!isDigit(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }
    
    
    /**
     * Tests if the character represents a digit.
     */
    public static boolean isDigit(final char ch) {
        return ch >= '0' && ch <= '9';
    }
    
    

    public static boolean isWhitespace(final String value) {
        // An empty string returns true.
        for (int i = value.length(); --i >= 0; ) {
            if (!isWhitespace(value.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private static boolean isWhitespace(char c) {
        return Character.isWhitespace(c);
    }


    public static String URLencode(String text) {
        try {
            // URLEncoder encodes a space as '+'; a literal '+' in the text is already encoded as
            // %2B, so only spaces become %20.
            return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

}
