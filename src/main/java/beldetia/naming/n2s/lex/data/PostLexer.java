/*
 * Post-processes a lexed token list in place before parsing. One left-to-right pass does most of
 * the work: it drops ignored tokens, merges adjacent or comma-joined locant lists, moves hydro
 * prefixes and stereo locant lists ahead of their neighbours, inserts dash separators and attaches
 * Roman numerals to element names as oxidation states. After the pass, an ion ending is appended
 * when the list ends in an ion numbering. Bracket tokens have their inner lists fixed recursively
 * first. The loop keeps the previous surviving token in prev, and many branches rewind the index
 * so that a merged or moved token is examined again.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.naming.NamePrefixException;
import beldetia.naming.n2s.lex.RomanNumber;
import beldetia.naming.n2s.parse.ElementStr;

import java.util.ArrayList;

public class PostLexer {

    //remove IGNORE tags, merge and reorder locants, insert missing separators
    public static ArrayList<Token> fix(ArrayList<Token> tokens, boolean keepIgnoredLast) {

        // Last token the loop moved past; branches that remove or reorder tokens reassign or clear
        // it so the next comparison sees the right neighbour.
        Token prev = null;

        // The list changes size inside the loop, so the bound is re-read each pass, and removals
        // step i back so the token that slides into slot i is not skipped.
        for (int i = 0; i < tokens.size(); i++) {
            Token cur = tokens.get(i);

            if (cur instanceof BracketToken) {
                fix(((BracketToken) cur).inside, keepIgnoredLast);
            }

            if (cur.getValue().endsWith("IGNORE!")) {
                // An ignored token survives only as the last of at least two tokens, e.g. [a, b
                // IGNORE!] keeps both, while a lone ignored token is removed.
                if (keepIgnoredLast && i == tokens.size() - 1 && i > 0) {
                    continue;
                }
                tokens.remove(i--);
                continue;
            }

            // Drops a "!rac" token together with the dash after it; removing at i twice removes
            // both because the dash shifts down.
            if (cur.isVal("!rac") && tokens.get(i + 1).is("-")) {
                tokens.remove(i);
                tokens.remove(i);
                i--;
                continue;
            }

            // Applies only to a simple locant list that has at least two tokens after it.
            if (cur instanceof LocantList && ((LocantList) cur).getType() == LocantList.SIMPLE_LOCANTS && i + 2 < tokens.size()) {
                Token dash = tokens.get(i + 1);
                Token next = tokens.get(i + 2);

                // A dash or comma already separates the list from what follows, so nothing changes
                // here.
                if (!dash.is("-") && !dash.is(",")) {
                    // A space after the locant list has three outcomes: a matching locant list
                    // after it is merged in, any other token gets the space turned into a dash,
                    // and a dash after the space makes the space redundant.
                    if (dash.is(" ")) {
                        if (!next.is("-")) {
                            // Both lists must share type and stereo flag. The second is handed to
                            // tryAddLocant and removed with the space, and i-- revisits the first
                            // so it can absorb further lists.
                            if (next instanceof LocantList && ((LocantList) cur).getType() == ((LocantList) next).getType() && ((LocantList) cur).isStereo() == ((LocantList) next).isStereo()) {
                                ((LocantList) cur).tryAddLocant((LocantList) next);
                                tokens.remove(i + 2);
                                tokens.remove(i + 1);
                                i--;
                                continue;
                            }
                            tokens.set(i + 1, new Separator('-'));
                            continue;
                        }
                        // Space followed by a dash: only the space goes, and processing falls
                        // through to the later checks with the list still as cur.
                        tokens.remove(i + 1);
                    } else if (dash instanceof Str || dash instanceof Number) {
                        // A structure or number written right after the locants gets a dash
                        // between them, e.g. 2 then a Str becomes 2, -, Str.
                        tokens.add(i + 1, new Separator('-'));
                        continue;
                    }
                }
            }

            // [L, H, X] becomes [H, L, X], and when X is not a separator or another Hydro a dash
            // follows, giving [H, L, -, X].
            if (cur instanceof Hydro && (prev instanceof LocantList)) {
                // move the hydro prefix before its preceding locant list
                tokens.set(i - 1, cur);
                tokens.set(i, prev);
                prev = cur;
                Token next = tokens.get(i + 1);
                if (!next.is("-") && !next.is(",") && !next.is(" ") && !(next instanceof Hydro)) {
                    i++;
                    tokens.add(i, new Separator('-'));
                }
                // Rewinds so the loop resumes at the moved locant list, or at the inserted dash,
                // with prev already set to the Hydro.
                i--;
                continue;
            }

            // A locant list after the comma, optionally after one space, is merged into the
            // previous list, and the comma and merged list are removed.
            if (cur.is(",") && prev instanceof LocantList) {
                int plusindex = i + 1;
                Token next = tokens.get(plusindex);
                if (next.is(" ")) {
                    next = tokens.get(++plusindex);
                }
                if (next instanceof LocantList) {
                    ((LocantList) prev).tryAddLocant((LocantList) next);
                    tokens.remove(plusindex);
                    tokens.remove(i);
                    // Stepping back twice revisits the merged list with prev cleared, so a chain
                    // such as 1,2,3 collapses into one list over successive passes.
                    i--;
                    i--;
                    prev = null;
                    continue;
                }
            }

            // separate a locant list from a following bracket
            if (cur instanceof BracketToken &&
                    prev instanceof LocantList &&
                    !(prev instanceof FusionDescriptor)) {
                // Inserting at i and post-incrementing keeps i on the bracket, so the later checks
                // still see it as cur.
                tokens.add(i++, new Separator('-'));
            }

            // Four tokens before an annulene, a "benz" token is replaced by a new "benzo"
            // structure token.
            if ("[ANNULENE]".equals(cur.getValue()) && i >= 4 && tokens.get(i - 4).getName().equals("benz")) {
                tokens.set(i - 4, StructureToken.create("benzo", NewStructureLexer.getValue("benzo")));
            }

            // Two locant lists in a row are tried in order: an atom locant ending the first may
            // take the second as its index, a list led by a stereo number moves ahead, and a
            // single locant after a simple one forms a bond number.
            if (cur instanceof LocantList && prev instanceof LocantList) {
                LocantList pre = (LocantList) prev;
                LocantList loci = (LocantList) cur;

                Locant last = pre.getLocant(pre.size() - 1);
                if (last instanceof AtomLocant) {
                    if (((AtomLocant) last).setLocantIndex(loci)) {
                        tokens.remove(i);
                        i--;
                        continue;
                    }
                }
                // [P, C] becomes [C, -, P]; i++ lands on P, so the loop continues with the token
                // after it while prev still points at P.
                if (loci.hasLocant() && loci.getLocant(0) instanceof StereoNumber) {
                    tokens.remove(i);
                    tokens.add(i - 1, loci);
                    tokens.add(i, new Separator('-'));
                    i++;
                    continue;
                }
                // E.g. a list ending in 1 followed by a list holding only 2 has its last locant
                // replaced by a bond number built from 1 and 2.
                Locant single = loci.getSingleLocant();
                if (single != null && last instanceof SimpleLocant) {
                    pre.changeLastLocant(new BondNumber((SimpleLocant) last, (SimpleLocant) single));
                    tokens.remove(i);
                    i--;
                    continue;
                }
            }

            // The numeral is removed from the list once stored on the element.
            if (cur instanceof RomanNumber && prev instanceof ElementStr) {
                ((ElementStr) prev).setOxidationState((RomanNumber) cur);
                tokens.remove(i);
                i--;
            }

            prev = cur;
        }

        // a trailing ion numbering gets an explicit ion ending
        Token last = tokens.isEmpty() ? null : tokens.get(tokens.size() - 1);
        // Needs at least two tokens, so a lone ion numbering gets no ending.
        if (tokens.size() > 1 && isIonNumbering(last)) {
            tokens.add(new Separator(' '));
            tokens.add(new EndingToken("ion", "[ION]"));
        }

        return tokens;
    }

    /**
     * False for an empty list, or when the lexer value for the last token's name with "a" appended
     * ends in "*"; any other outcome, including no value at all, gives true.
     */
    public static boolean canBeValidName(ArrayList<Token> tokens, boolean displayMessages) throws NamePrefixException {
        if (tokens.isEmpty()) {
            return false;
        }

        Token last = tokens.get(tokens.size() - 1);
        String input = last.getName();

        String str = NewStructureLexer.getValue(input + "a");
        if (str != null && str.endsWith("*")) {
            return false;
        }
        return true;
    }

    private static boolean isIonNumbering(Token last) {
        LocantList ll = null;
        // True for an ion numbering list, either given directly or taken from a bracket's
        // numbering.
        if (last instanceof LocantList) {
            ll = (LocantList) last;
        }
        if (last instanceof BracketToken) {
            ll = ((BracketToken) last).toNumbering();
        }
        // Any other token type leaves ll null and yields false.
        if (ll != null && ll.getType() == LocantList.ION_NUMBERING) {
            return true;
        }
        return false;
    }
}
