/*
 * Rewrites a lexed token list in place before parsing. postProcess walks the list once, recursing
 * into bracket contents, while last tracks the previous token. Each rule removes, merges, swaps or
 * inserts tokens, then adjusts the index so the right element is visited next. The rules drop
 * ignorable tokens, normalize separators after locant lists, merge locant lists and attach Roman
 * numerals to elements. At the end, an ion ending is appended when the list closes with ion
 * numbering. isNotMultiplier checks the last token against the shared dictionary.
 */
package beldetia.naming.n2s.lex;

import beldetia.naming.NamePrefixException;
import beldetia.naming.n2s.lex.data.AtomLocant;
import beldetia.naming.n2s.lex.data.BondNumber;
import beldetia.naming.n2s.lex.data.BracketToken;
import beldetia.naming.n2s.lex.data.EndingToken;
import beldetia.naming.n2s.lex.data.Hydro;
import beldetia.naming.n2s.lex.data.Locant;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.Separator;
import beldetia.naming.n2s.lex.data.SimpleLocant;
import beldetia.naming.n2s.lex.data.StereoNumber;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.naming.n2s.lex.data.StructureToken;
import beldetia.naming.n2s.lex.data.Token;
import beldetia.naming.n2s.parse.ElementStr;

import java.util.ArrayList;

public class PostLexer {
    static ArrayList postProcess(ArrayList list, boolean text) {
        Token last = null;
        for (int i = 0; i < list.size(); i++) {
            Token lexerToken = (Token) list.get(i);
            if (lexerToken instanceof BracketToken) {
                postProcess(((BracketToken) lexerToken).inside, text);
            }
            // In text mode an ignorable token is kept when it is last and not first. Otherwise it
            // is removed, and i-- makes the loop revisit the same index.
            if (lexerToken.getValue().endsWith("IGNORE!")) {
                if (text && i == list.size() - 1 && i > 0) {
                    continue;
                }
                list.remove(i--);
                continue;
            }
            // Removes both "rac" and the following "-"; the first remove shifts the "-" down to
            // index i.
            if (lexerToken.is("rac") && ((Token) list.get(i + 1)).is("-")) {
                list.remove(i);
                list.remove(i--);
                continue;
            }
            // Applies only when at least two tokens follow a simple locant list. A following space
            // is removed if "-" comes after it. If another list of the same type and stereo flag
            // comes after it, the lists merge and the same index is revisited, so chains merge;
            // otherwise the space becomes "-". A directly following Str or Number gets a "-"
            // inserted.
            if (lexerToken instanceof LocantList && ((LocantList) lexerToken).getType() == LocantList.SIMPLE_LOCANTS) {
                if (i + 2 < list.size()) {
                    Token nextToken = (Token) list.get(i + 1);
                    Token thirdToken = (Token) list.get(i + 2);
                    if (nextToken.is("-") || nextToken.is(",")) {
                        //okay
                    } else if (nextToken.is(" ")) {
                        if (thirdToken.is("-")) {
                            list.remove(i + 1);
                        } else if (thirdToken instanceof LocantList
                                && ((LocantList) lexerToken).getType() == ((LocantList) thirdToken).getType()
                                && ((LocantList) lexerToken).isStereo() == ((LocantList) thirdToken).isStereo()) {
                            ((LocantList) lexerToken).tryAddLocant((LocantList) thirdToken);
                            list.remove(i + 2);
                            list.remove(i + 1);
                            i--;
                            continue;
                        } else {
                            list.set(i + 1, new Separator('-'));
                            continue;
                        }
                    } else if (nextToken instanceof Str || nextToken instanceof beldetia.naming.n2s.lex.data.Number) {
                        list.add(i + 1, new Separator('-'));
                        continue;
                    }
                }
            }
            // Swaps a Hydro with the locant list before it, turning [L, H, x] into [H, L, x], and
            // inserts "-" after L unless x is "-", ",", a space or another Hydro.
            if (lexerToken instanceof Hydro && last instanceof LocantList) {
                list.set(i - 1, lexerToken);
                list.set(i, last);
                Token nextToken = (Token) list.get(i + 1);
                if (nextToken.is("-") || nextToken.is(",") || nextToken.is(" ") || nextToken instanceof Hydro) {
                    //okay
                } else {
                    list.add(i++ + 1, new Separator('-'));
                }
                last = lexerToken;
                i--;
                continue;
            }
            // For [L1, ",", L2], where a single space may precede L2, L2 is merged into L1 and
            // both the comma and L2 are removed; i -= 2 makes the loop revisit the merged L1 with
            // last cleared.
            if (lexerToken.is(",") && last instanceof LocantList) {
                int next = i + 1;
                Token nextToken = (Token) list.get(next);
                if (nextToken.is(" ")) {
                    next++;
                    nextToken = (Token) list.get(next);
                }
                if (nextToken instanceof LocantList) {
                    ((LocantList) last).tryAddLocant((LocantList) nextToken);
                    list.remove(next);
                    list.remove(i);
                    last = null;
                    i -= 2;
                    continue;
                }
            }
            // i++ keeps i on the bracket after the separator is inserted before it.
            if (lexerToken instanceof BracketToken && last instanceof LocantList && last.getType() != 5) {
                list.add(i++, new Separator('-'));
            }
            // Replaces a "benz" token four positions back with the dictionary's "benzo" structure
            // token.
            if ("[ANNULENE]".equals(lexerToken.getValue()) && i >= 4) {
                if (((Token) list.get(i - 4)).getName().equals("benz")) {
                    list.set(i - 4, StructureToken.create("benzo", StructureLexer.getDict().get("benzo")));
                }
            }
            // Two adjacent locant lists. If the first ends with an AtomLocant, that locant may
            // absorb the second list. Otherwise, a second list starting with a StereoNumber is
            // moved in front, giving [L2, -, L1]. Otherwise, a single-locant second list joins a
            // SimpleLocant ending the first as a BondNumber. Absorbed lists are removed.
            if (lexerToken instanceof LocantList && last instanceof LocantList) {
                LocantList lastLocantList = (LocantList) last;
                LocantList locantListToken = (LocantList) lexerToken;
                Locant lastLocant = lastLocantList.getLocant(lastLocantList.size() - 1);
                if (lastLocant instanceof AtomLocant && ((AtomLocant) lastLocant).setLocantIndex(locantListToken)) {
                    list.remove(i--);
                    continue;
                } else if (locantListToken.hasLocant() && locantListToken.getLocant(0) instanceof StereoNumber) {
                    list.remove(i);
                    list.add(i - 1, locantListToken);
                    list.add(i, new Separator('-'));
                    i++;
                    continue;
                } else {
                    Locant bondNumber = locantListToken.getSingleLocant();
                    if (bondNumber != null){
                        if(lastLocant instanceof SimpleLocant){
                            lastLocantList.changeLastLocant(new BondNumber((SimpleLocant) lastLocant, (SimpleLocant) bondNumber));
                            list.remove(i--);
                            continue;
                        }
                    }
                }
            }
            // A Roman numeral after an element becomes its oxidation state and is removed from the
            // list.
            if (lexerToken instanceof RomanNumber && last instanceof ElementStr) {
                ((ElementStr) last).setOxidationState((RomanNumber) lexerToken);
                list.remove(i--);
            }
            last = lexerToken;
        }

        // Read again because the loop may have removed or reordered the final tokens.
        last = list.isEmpty() ? null : (Token) list.get(list.size() - 1);

        if (list.size() > 1 && isNumbering(last)) {
            list.add(new Separator(' '));
            list.add(new EndingToken("ion", "[ION]"));
        }
        return list;
    }

    /**
     * Returns false for an empty list. Otherwise it looks up the last token's name plus "a" (name
     * "x" checks "xa") and returns true unless that entry's value ends with "*", the marker
     * createToken turns into a Number.
     */
    static boolean isNotMultiplier(ArrayList list, boolean text) throws NamePrefixException {
        if(list.isEmpty()){
            return false;
        }
        Token last = (Token) list.get(list.size() - 1);
        String name = last.getName();
        String value = StructureLexer.getDict().get(name + "a");
        return value == null || !value.endsWith("*");
    }

    /**
     * True only for a locant list, or a bracket convertible to one, whose type is ION_NUMBERING.
     */
    private static boolean isNumbering(Token last) {
        LocantList ll = null;
        if (last instanceof LocantList) {
            ll = (LocantList) last;
        }
        if (last instanceof BracketToken) {
            ll = ((BracketToken) last).toNumbering();
        }
        return ll != null && ll.getType() == LocantList.ION_NUMBERING;
    }
}
