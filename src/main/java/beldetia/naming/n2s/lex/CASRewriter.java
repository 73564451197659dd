/*
 * Rewrites a token list for a CAS-style inverted name, where the parent comes first and further
 * fragments follow after commas, into normal reading order. copyStereoAtEnd first moves trailing
 * stereo locant lists into res. The parent (tokens before the first comma) then goes inside the
 * last unclosed bracket or after them, and each later fragment is prepended or appended to res.
 * The tokens list is edited in place: nextComma deletes spaces and copyStereoAtEnd removes tokens.
 * Neither res nor pos is ever reset, so each instance serves a single reorder call.
 */
package beldetia.naming.n2s.lex;

import beldetia.naming.n2s.lex.data.BracketToken;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.Separator;
import beldetia.naming.n2s.lex.data.Token;

import java.util.ArrayList;
import java.util.List;

public class CASRewriter {

    /**
     * When set, canBeCAS can reject a dash-ended parent and handleFragment throws for fragments
     * without one of the accepted endings.
     */
    private final boolean dataMining;
    /**
     * Input list; it is changed in place and is itself returned when the name is not treated as
     * CAS.
     */
    private final ArrayList<Token> tokens;
    /**
     * Output built by prepending and appending; copyStereoAtEnd fills it before the parent is
     * added.
     */
    private final ArrayList<Token> res;
    /**
     * Start index for nextComma; it stays 0 for the first search, and reorder0 sets it before each
     * later fragment.
     */
    int pos;
    /**
     * True only while the first fragment after the parent is handled, where a final dash after a
     * bracket is dropped.
     */
    boolean firstFragment;
    public static boolean dbg = false;

    public CASRewriter(ArrayList<Token> tokenList, boolean dataMining) {
        this.tokens = tokenList;
        this.dataMining = dataMining;
        res = new ArrayList<Token>(tokenList.size());
    }

    /**
     * Spaces around dashes are removed after reordering, so this also applies when reorder0 hands
     * back the unchanged input.
     */
    public ArrayList<Token> reorder() {
        if (dbg) System.out.println("CAS input : " + tokens);
        final ArrayList<Token> ret = reorder0();
        if (dbg) System.out.println("CAS output: " + ret);
        removeSpaceAroundDash(ret);
        return ret;
    }

    private ArrayList<Token> reorder0() {
        while (copyStereoAtEnd());
        int firstComma = nextComma(false);
        // A separator at index 0 (or an empty list, where nextComma returns 0) leaves no parent,
        // so the input list is returned.
        if (firstComma == 0) {
            return tokens;
        }

        // subList is a view of tokens; its elements are copied into res or a bracket below, and
        // setting parentTokens to null marks them as placed.
        List<Token> parentTokens = tokens.subList(0, firstComma);
        if (!canBeCAS(parentTokens)) {
            return tokens;
        }

        Token token;
        int i = tokens.size();
        // Searches backward from the end to the first comma for a bracket that is still open; the
        // last one found receives the parent.
        while (--i >= firstComma) {
            token = tokens.get(i);
            if (!(token instanceof BracketToken)) {
                continue;
            }
            BracketToken bracket = (BracketToken) token;
            if (bracket.closed) {
                continue;
            }
            // Stereo parts already collected in res go inside the bracket before the parent, and
            // res restarts empty.
            bracket.inside.addAll(res);
            res.clear();
            bracket.inside.addAll(parentTokens);
            parentTokens = null;
            break;
        }
        // No open bracket: the parent follows any stereo parts already in res.
        if (parentTokens != null) {
            res.addAll(parentTokens);
        }
        if (dbg) System.out.println("CAS parent: " + res);
        firstFragment = true;
        int next;
        int lastPos = firstComma;
        // Each pass takes the tokens between the previous separator and the next; nextComma(true)
        // may delete a space, so the loop checks the current size.
        while (lastPos != tokens.size()) {
            pos = lastPos + 1;
            next = nextComma(true);
            List<Token> fragment = tokens.subList(pos, next);
            handleFragment(fragment);
            firstFragment = false;
            lastPos = next;
        }
        // A zero-width space at either end and then one trailing space are removed from the
        // result.
        if (res.get(0).is("\u200B")) { // "zero width space"
            res.remove(0);
        }
        if (res.get(res.size() - 1).is("\u200B")) {
            res.remove(res.size() - 1);
        }
        if (res.get(res.size() - 1).is(" ")) { // remove spaces from the end
            res.remove(res.size() - 1);
        }
        return res;
    }

    /**
     * Rejects only in data-mining mode, when the parent has at least three tokens, starts with a
     * locant list followed by a dash, and the whole input ends with a dash.
     */
    private boolean canBeCAS(List<Token> parentTokens) {
        return !dataMining || parentTokens.size() < 3 || !parentTokens.get(1).is("-") ||
                !(parentTokens.get(0) instanceof LocantList) || !tokens.get(tokens.size() - 1).is("-");
    }

    /**
     * "1,3-butadiene, butyl alcohol"
     * if fragment is "butyl alcohol":
     *  butyl alcohol 1,3-butadien
     */
    private void handleFragment(List<Token> fragment) {
        // Two separators in a row give an empty fragment, which adds nothing.
        if (fragment.isEmpty()) {
            return;
        }
        Token t = fragment.get(0);
        // Puts the rest of the fragment, a space, "ester with" and another space before the
        // current result, so the text after it ends up in front.
        if (t.is("ester with")) {
            int lastSpaceIndex = 0;
            // lastSpaceIndex ends on the last space after "ester with", or stays 0 when none
            // follows, so lastSpaceIndex + 1 is the first kept token.
            while (fragment.get(lastSpaceIndex + 1).is(" ")) {
                lastSpaceIndex++;
            }
            res.add(0, Separator.space());
            res.add(0, t);
            res.add(0, Separator.space());
            int i = fragment.size();
            while (--i > lastSpaceIndex) {
                res.add(0, fragment.get(i));
            }
            return;
        }
        Token end = fragment.get(fragment.size() - 1);
        // A fragment ending in ane, ene or yne after a comma makes the whole name invalid.
        if (end.is("ane") || end.is("ene") || end.is("yne")) {
            throw new RuntimeException("Invalid CAS name");
        }

        if (dataMining) {
            if (!end.is("-") && !end.endsWith("ester") && !end.endsWith("acid") &&
                    !end.endsWith("alcohol") && !end.endsWith("acetate") && !end.endsWith("ether") &&
                    !end.endsWith("hydroxide") && !end.endsWith("o") && !end.endsWith(")")) {
                throw new RuntimeException("Invalid CAS name, fragment ends with: " + end);
            }
        }
        // end is "ide"?
        boolean noJoinWithSpace = end.is("ide") || end.endsWith("ide") || end.is("hydrate");
        if (!noJoinWithSpace) {
            // This space is added first, so it ends up between the separator and the old result:
            // fragment, separator, space, result.
            if (end.is("ester") || end.endsWith("ate")) {
                res.add(0, Separator.space());
            }
            res.add(0, new Separator(NameLexer.tokenSeparator));

            int i = fragment.size();
            // Only in the first fragment, a final dash after a bracket is left out by starting the
            // copy one token earlier.
            if (firstFragment && fragment.get(i - 1).is("-") &&
                    fragment.get(i - 2) instanceof BracketToken) { // "1,3-butadien-1-ol"
                // "dash" at the end of the parent name, but it's not supposed to
                // be there:
                i--;
            }
            // Copying from the end with add(0) keeps the fragment's token order at the front of
            // res.
            while (--i >= 0) {
                res.add(0, fragment.get(i));
            }
        } else {
            // No space is added to an empty result, so none appears at the start.
            if (!res.isEmpty()) {
                res.add(Separator.space());
            }
            res.addAll(fragment);
        }
    }

    /**
     * Recurses into bracket contents; for each dash not at index 0, spaces before it are removed
     * while stepping i back so it still points at the dash, then spaces after it are removed.
     */
    private void removeSpaceAroundDash(ArrayList<Token> tokens) {
        for (int i = 0; i < tokens.size(); i++) {
            Token t = tokens.get(i);
            if (t instanceof BracketToken) {
                removeSpaceAroundDash(((BracketToken) t).inside);
            } else if (i != 0 && t.is("-")) {
                while (i > 0 && tokens.get(i - 1).is(" ")) {
                    tokens.remove(--i);
                }
                while (i < tokens.size() - 1 && tokens.get(i + 1).is(" ")) {
                    tokens.remove(i + 1);
                }
            }
        }
    }

    /**
     * "[2S-(exo,endo)]-bicyclo[2.2.1]hept-2-ylmethanol"
     * => bicyclo[2.2.1]hept-2-ylmethanol 2S-(exo,endo)
     */
    private boolean copyStereoAtEnd() {
        // Lists of two or fewer tokens are left alone; at three or more, i - 1 below stays in
        // range.
        if (tokens.size() <= 2) {
            return false;
        }
        int i = tokens.size() - 1;
        Token t = tokens.get(i);
        // A final dash is passed over so the locant list just before it is checked; the dash moves
        // along with it.
        if (t.is("-")) {
            i = tokens.size() - 2;
            t = tokens.get(i);
        }
        if (!(t instanceof LocantList)) {
            return false;
        }
        LocantList ll = (LocantList) t;
        if (!ll.isStereo() && !ll.isAllNumGreek()) {
            return false;
        }
        // The comma or space between the name and the list is dropped, and i is decremented so it
        // still indexes the list.
        if (tokens.get(i - 1).is(",") || tokens.get(i - 1).is(" ")) {
            tokens.remove(--i); // remove , or space
        }
        // Ensures exactly one dash follows the list in res: it is added only when the list has no
        // trailing dash of its own, and it stays after the list because the list is prepended
        // next.
        if (!tokens.get(tokens.size() - 1).is("-")) {
            res.add(0, Separator.dash());
        }
        int begin = i;
        i = tokens.size();
        // Removes from the end back to begin and prepends each, so res gets the list in original
        // order ahead of parts moved earlier.
        while (--i >= begin) {
            res.add(0, tokens.remove(i));
        }
        return true;
    }

    /**
     * With dashBeforeIde, a "-" followed by a space and a later "ide" before the next comma also
     * counts as a separator. A comma counts only if it is last, followed by a bracket, or followed
     * by a space, which is removed. Returns tokens.size() if none is found.
     */
    int nextComma(boolean dashBeforeIde) {
        int i = pos;
        while (i < tokens.size()) {
            Token t = tokens.get(i);
            if (dashBeforeIde && t.is("-") && hasSpaceIde(tokens, i + 1) ||
                    t == Separator.comma) {
                if (i == tokens.size() - 1) {
                    return i;
                }
                t = tokens.get(i + 1);
                // Deleting the space shortens tokens, so the next fragment starts directly at the
                // following token.
                if (t.is(" ")) {
                    tokens.remove(i + 1);
                } else if (!(t instanceof BracketToken)) {
                    i++;
                    continue;
                }
                return i;
            }
            i++;
        }
        return i;
    }

    /**
     * True only when index i holds a space and an "ide" token follows before any "," token or the
     * end.
     */
    private boolean hasSpaceIde(ArrayList<Token> tokens, int i) {
        if (i == tokens.size()) {
            return false;
        }
        Token t = tokens.get(i);
        if (!t.is(" ")) {
            return false;
        }
        while (++i < tokens.size()) {
            t = tokens.get(i);
            if (t.is("ide")) {
                return true;
            } else if (t.is(",")) {
                return false;
            }
        }
        return false;
    }
}
