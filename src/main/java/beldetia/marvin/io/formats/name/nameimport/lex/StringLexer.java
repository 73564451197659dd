package beldetia.marvin.io.formats.name.nameimport.lex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This lexer takes a hash of {String,Object} to lex any string into a sequence of
 * the most maximal possible String tokens.
 *
 */
public class StringLexer<T> {

    /**
     * Known tokens mapped to their types.
     */
    private Map<String, T> tokenMap;

    /**
     * Shortest token length
     */
    private final int minTokenLength = 1;

    /**
     * Longest token length
     */
    private final int maxTokenLength;

    /**
     * Without a limit every suffix length is tried.
     */
    public StringLexer(Map<String, T> tokenMap) {
        this(tokenMap, Integer.MAX_VALUE);
    }

    /**
     * @param tokenMap token map. Currently all tokens must have token type which is not a null object
     * @param maxLength length of the longest token
     */
    public StringLexer(Map<String, T> tokenMap, int maxLength) {
        this.tokenMap = tokenMap;
        this.maxTokenLength = maxLength;
    }

    /**
     * Lexes a string into a sequence of tokens of the map, segmenting from the end.
     * If no segmentation exists, the unknown part is lexed from the front and a
     * <code>LexingFailure</code> describing the longest lexable prefix and the unknown token is thrown.
     *
     * @param input string to lex
     * @return list of tokens
     * @throws LexingFailure if non lexable part is found
     */
    public List<String> lex(String input) throws LexingFailure {
        ArrayList<String> tokens = new ArrayList<String>();
        try {
            // ignored is indexed by the length already consumed, so its size is input.length()+1.
            // Empty input finds no token and fails.
            segmentSuffix(input, tokens, "", new boolean[input.length() + 1]);
            return tokens;
        } catch (LexingFailure ex) {
            tokens = new ArrayList<String>();
            // The failure thrown from here is the forward one, which carries the longest lexable
            // prefix. The RuntimeException is reached only if the forward pass succeeds where the
            // backward one failed.
            segmentPrefix(ex.unknownToken, tokens, "", new boolean[input.length() + 1]);
            throw new RuntimeException("If there is no backwards solution, there is also no forwards solution");
        }
    }

    /**
     * Segments a string into its maximal prefixes.
     * Implementation is analogous to segmentSuffix.
     *
     * @param input string to lex
     * @param list receives the tokens
     * @param unknowns the already lexed part preceding input
     * @param ignored bitmap of ignored endings at the index of the length of the string
     * @throws LexingFailure if the current substring cannot be lexed
     */
    void segmentPrefix(String input,
            ArrayList<String> list, String unknowns,
            boolean[] ignored) throws LexingFailure {
        String longestUnknownToken = input;
        String longestUnknownPrefix = unknowns;
        //iterate through the possible length of the next prefix
        for (int nextTokenLength = Math.min(input.length(), maxTokenLength); nextTokenLength >= minTokenLength; nextTokenLength--) {
            // Memoisation: a split point that already failed is not retried. This bounds the
            // backtracking.
            if (!ignored[unknowns.length() + nextTokenLength]) {
                String prefix = input.substring(0, nextTokenLength);
                Object type = tokenMap.get(prefix);

                //invalid if type is bad
                if ((type != null) && !type.equals("[PREFIX]")) {
                    int listSize = list.size();
                    if (nextTokenLength < input.length()) {
                        //not end of string yet
                        String newUnknowns = unknowns + prefix;
                        try {
                            segmentPrefix(input.substring(nextTokenLength),
                                    list, newUnknowns, ignored);
                        } catch (LexingFailure ex) {
                            ignored[newUnknowns.length()] = true; // if we failed with this prefix, we will not try this again
                            if (ex.prefix.length() > longestUnknownPrefix.length()) {
                                //if we cannot go further, and this prefix is the longest we checked so far
                                //put it up for parent requester
                                longestUnknownToken = ex.unknownToken;
                                longestUnknownPrefix = ex.prefix;
                            }
                            continue;
                        }
                    }
                    // Deeper calls have already appended the rest, so inserting at the saved size
                    // keeps front-to-back order. The list changes only on success.
                    list.add(listSize, prefix);
                    return;
                }
            }
        }
        // The failure reports the longest prefix reached and the unknown token after it.
        throw new LexingFailure(longestUnknownPrefix, longestUnknownToken);
    }

    /**
     * Segments a string into its maximal suffixes
     *
     * @param input string to lex
     * @param list receives the tokens
     * @param unknowns the already lexed part following input
     * @param ignored bitmap of ignored beginings
     * @throws LexingFailure with the shortest unknown token if the string cannot be lexed
     */
    void segmentSuffix(String input,
            ArrayList<String> list, String unknowns,
            boolean[] ignored) throws LexingFailure {
        String longestMaximumToken = input;
        //iterate through the possible length of the next suffix
        int endOfString = input.length();
        // i counts upward, so the longest suffix is tried first. Math.max keeps the start at 0
        // when maxTokenLength is Integer.MAX_VALUE.
        for (int i = Math.max(0, endOfString - maxTokenLength); i <= endOfString - 1; i++) {
            if (!ignored[unknowns.length() + (endOfString - i)]) {
                String suffix = input.substring(i, endOfString);
                Object type = tokenMap.get(suffix);
                if (type != null) {
                    if (i > 0) {
                        //not end of string yet
                        String newUnknowns = suffix + unknowns;
                        try {
                            segmentSuffix(input.substring(0, i),
                                    list, newUnknowns, ignored);
                        } catch (LexingFailure ex) {
                            // The index is the suffix length consumed, so the same remaining
                            // prefix is never retried.
                            ignored[newUnknowns.length()] = true;
                            //we get long prefix, but short suffix...
                            if (ex.unknownToken.length() < longestMaximumToken.length()) {
                                longestMaximumToken = ex.unknownToken;
                            }
                            continue;
                        }
                    }
                    // This is appended after the recursion for the earlier part returns, so tokens
                    // end up in input order.
                    list.add(suffix);
                    return;
                }
            }
        }
        // Backward failures carry no prefix, only the unknown token.
        throw new LexingFailure(null, longestMaximumToken);
    }

    public static class LexingFailure extends Exception {

        final String prefix;
        final String unknownToken;

        LexingFailure(String prefix, String unknownToken) {
            this.prefix = prefix;
            this.unknownToken = unknownToken;
        }

        @Override
        public String toString() {
            return "LexingFailure(prefix='" + prefix + "', unknown token='" + unknownToken + "')";
        }
    }
}
