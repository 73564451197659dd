package beldetia.marvin.io.formats.name.nameimport;

/**
 * Standardization of IUPAC name strings. Handles case that are
 * all upper case or all lower case, but avoids to transform strings
 * that appears to be in correct mixed case.
 */
public class Standardize
{
    /** Sanitizes a string. Always returns a non-null string. */
    public static String get(String s)
    {
        // replacing unusual apostrophe and quote characters
        s = s.replace('\u0092', '\'');
        s = s.replace('\u0094', '"');

        return toLowerCase(s);
    }

    /** Converts a name to lower case except in recognizable positions. */
    public static String toLowerCase(String s)
    {
        int n = s.length();
        // Strings of four characters or fewer are returned unchanged, so short all-capital
        // abbreviations keep their case.
        if (n <= 4)
            return s;

        // Assumes that strings with case transitions is correct.
        if (hasCaseTransition(s))
            return s;

        // Created on the first character to lower. Until then nothing is copied, and s itself is
        // returned when nothing changes.
        StringBuffer sb = null;

        for (int i=0; i<n; i++)
        {
            char c = s.charAt(i);

            // Positive length: that many characters are kept as they are.
            int len = tokenLength(c,i,n,s);
            // A token of len characters is skipped as a whole: i += len-1 plus the loop increment
            // moves past it. For example, in "ABC4-x" the run "ABC" gives 3.
            if (len > 0)
            {
                if (sb != null)
                    sb.append(s.substring(i, i+len));
                i += (len-1);
            }
            else
            {
                // Copies the untouched prefix before the first lowered character. Tokens kept
                // earlier were not appended because sb was still null.
                if (sb == null)
                    sb = new StringBuffer(s.substring(0,i));
                sb.append(Character.toLowerCase(c));
            }
        }

        if (sb == null)
            return s;   // no un-preserved upper case letters

        return sb.toString();
    }

    /*
     * Returns true if a lower case letter is directly followed
     * by an upper case letter somewhere in the string.
     */
    private static boolean hasCaseTransition(String s)
    {
        int n = s.length();
        if (n == 0)
            return false;
        char c = s.charAt(0);
        for (int i=1; i<n; i++)
        {
            char d = s.charAt(i);
            if (Character.isLowerCase(c) && Character.isUpperCase(d))
                return true;
            c = d;
        }

        return false;
    }


    /* determines if this upper case letter is intended
       to stay upper case.
       Returns the positive number of characters to keep unchanged,
       or 0 if the character should be converted to lower case.
    */
    static int tokenLength(char c, int i, int n, String s)
    {
        // Characters that are not upper case are never changed; 1 only advances one position.
        if (! Character.isUpperCase(c))
            return 1;   // doesn't matter

        if (isIsolatedChar(c, i, n, s))
            return 1;

        if (isLeadingCapPair(c, i, n, s))
            return 2;

        // Checked after the pair rule, so this rule only decides runs of three or more, such as
        // "XIV".
        if (isRomanNumeral(c, i, n, s))
            return 1;

        // Example: in "3CI)" the 'C' returns 3, keeping "CI)" as written.
        if (isDigitPrecededCI(c, i, n, s))
            return 3;

        // check for "CD4+"
        int len = uppercaseRunToDigit(i, n, s);
        if (len != 0)
            return len;

        return 0;
    }


    // character c is surrounded on both sides
    // by non-letter characters (or nothing)
    static boolean isIsolatedChar(char c, int i, int n, String s)
    {
        return (  (i==0 || ! Character.isLetter(s.charAt(i-1)))
               && (i+1==n || ! Character.isLetter(s.charAt(i+1)))
               );
    }

    // two upper case letters not surrounded by other letters
    static boolean isLeadingCapPair(char c, int i, int n, String s)
    {
        if (i + 1 >= n)
            return false;
        return (  (i==0 || ! Character.isLetter(s.charAt(i-1)))
               && Character.isUpperCase(s.charAt(i+1))
               && (i+2==n || ! Character.isLetter(s.charAt(i+2)))
               );
    }


    // character c is part of roman-digit-only word
    static boolean isRomanNumeral(char c, int i, int n, String s)
    {
        // Only a space or '(' on the left and a space or ')' on the right end the word. Any other
        // neighbour, such as a hyphen or digit, makes this false.
        if (! isRomanDigit(c))
            return false;

        // we must have only roman digits up to the
        // beginning or end of this word
        int j = i;
        while (--j >= 0)
        {
            char d = s.charAt(j);
            if (d == ' ' || d == '(')
                break;
            else if (! isRomanDigit(d))
                return false;
        }
        j = i;
        while (++j < n)
        {
            char d = s.charAt(j);
            if (d == ' ' || d == ')')
                break;
            else if (! isRomanDigit(d))
                return false;
        }

        return true;
    }

    static boolean isRomanDigit(char d)
    {
        return (d=='I' || d=='V' || d=='X');
    }


    // capital 'C' preceded by a digit and followed by 'I'
    // and then by ')' or ','
    static boolean isDigitPrecededCI(char c, int i, int n, String s)
    {
        if (c != 'C')
            return false;
        // The i>=n-2 test also keeps the two look-ahead reads at i+1 and i+2 inside the string.
        if (i==0 || i>=n-2)     // must be preceded by digit
            return false;
        if (   Character.isDigit(s.charAt(i-1))
            && s.charAt(i+1)=='I'
            && (s.charAt(i+2)==')' || s.charAt(i+2)==','))
            return true;
        else
            return false;
    }


    // upper case letters followed by a digit, e.g., CD4+, CD19-;
    // returns the offset of the digit or 0
    static int uppercaseRunToDigit(int i, int n, String s)
    {
        // Returns the offset of the first digit after an unbroken upper-case run. A lower-case
        // letter, any other character or the string end gives 0.
        for (int off=1; i+off<n; off++)
        {
            char c1 = s.charAt(i+off);
            if (Character.isDigit(c1))
                return off;
            if (! Character.isUpperCase(c1))
                return 0;
        }
        return 0;
    }
}
