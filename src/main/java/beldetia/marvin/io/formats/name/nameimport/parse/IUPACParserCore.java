/*
 * Builds a Structure tree from the lexed tokens of a chemical name by walking the token list from
 * its last token toward its first. Each pass of parseSequence asks findMainGroup for the span and
 * type code of the next group and lets IUPACParser build that span into a Structure. It then
 * consumes that group's suffixes to the right, and its multiplier, hydro prefixes, stereo locants
 * and separators to the left, and hangs the result on the node held in NodeSet. The helpers share
 * the cursor, the current group span, currentStructure, dashConnected and pending stereo data, so
 * they rely on being called in the order parseSequence uses. Consumed tokens are dropped from
 * remainingTokens, and any non-separator left over raises NameImportException, after which a fixed
 * chain of tree refactorings rewrites the finished tree.
 */
package beldetia.marvin.io.formats.name.nameimport.parse;

import beldetia.marvin.io.formats.name.nameimport.NameImportException;
import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Atom;
import beldetia.marvin.io.formats.name.nameimport.lex.data.AtomLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.AzaLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.BracketToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.EndingToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Hydro;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.NonStdValenceLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Number;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Separator;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SpecialGroup;
import beldetia.marvin.io.formats.name.nameimport.lex.data.StereoNumber;
import beldetia.marvin.io.formats.name.nameimport.lex.data.StructureToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;
import beldetia.marvin.io.formats.name.nameimport.parse.data.AcidGenerator;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Amine;
import beldetia.marvin.io.formats.name.nameimport.parse.data.BenzoFusedSystem;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Compound;
import beldetia.marvin.io.formats.name.nameimport.parse.data.EsterGenerator;
import beldetia.marvin.io.formats.name.nameimport.parse.data.FusedSystem;
import beldetia.marvin.io.formats.name.nameimport.parse.data.HantzschWidmanSystem;
import beldetia.marvin.io.formats.name.nameimport.parse.data.HeteroAtom;
import beldetia.marvin.io.formats.name.nameimport.parse.data.HeteroChain;
import beldetia.marvin.io.formats.name.nameimport.parse.data.MultipliedSystem;
import beldetia.marvin.io.formats.name.nameimport.parse.data.PolyCyclicSpiroSystem;
import beldetia.marvin.io.formats.name.nameimport.parse.data.SaltEnding;
import beldetia.marvin.io.formats.name.nameimport.parse.data.SimpleStructure;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Suffix;
import beldetia.marvin.io.formats.name.nameimport.parse.data.SuffixFactory;
import beldetia.marvin.io.formats.name.nameimport.parse.data.VonBaeyerSystem;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"SameParameterValue", "unused"})
public class IUPACParserCore {

    // Turns a token sublist plus a group type code into a Structure; one instance serves every
    // group of this parse.
    private IUPACParser parser = new IUPACParser();
    // Structure built from the most recent group, bracket or re-parsed span; most helpers read and
    // replace it through this field rather than through parameters.
    private Structure currentStructure = null;

    // Becomes true when a hyphen-joined locant is attached while the current node is the main
    // root; a space separator or a new bracket clears it, and while it is true later
    // dash-connected prefixes are pulled back to the main root.
    private boolean dashConnected = false;

    // Angle (non-bond) stereo locant lists waiting for a holder; attachStereoLocants fills it and
    // assignStereoLocants empties it on every call.
    private ArrayList<StereoInfo> stereoInfos = new ArrayList<IUPACParserCore.StereoInfo>();
    // Filled by attachYlSuffix in pairs, the former locant owner followed by the structure that
    // received the yl suffix; a full stereo check moves stereo locants from the first of each pair
    // to the second. Created only when first needed.
    private ArrayList<Structure> stereoStructures;
    // The full token list, read by index; findMainGroup, parseBracket and replaceFusedPhenyl
    // insert, replace or remove entries in it, so a saved index can shift, which parseGroup
    // corrects by the change in list size.
    private ArrayList<Token> tokens;
    // Starts as a copy of tokens and loses each token as it is consumed through
    // List.remove(Object); inserted tokens appear here only when a helper adds them explicitly.
    private ArrayList<Token> remainingTokens; //takes away used tokens
    // Cursor moving from right to left over tokens; -1 or below means every token has been
    // visited. Several helpers take a parameter of the same name that hides this field.
    private int tokenIndex;

    // Start index, end index and type code of the group being processed, as returned by
    // findMainGroup; parseSuffixes and parseSuffix use the end index as the left limit for suffix
    // tokens.
    private int[] groupSpan;

    // Handed to InvalidLocantChecker when the refactoring chain is built.
    private final boolean validateLocants;

    // Process-wide switch read by parseTokens(ArrayList): true routes parsing to RevolutionParser,
    // false to oldParseTokens.
    public static boolean revolution = true;

    // Only stores the arguments; remainingTokens is created on the first parseSequence call.
    public IUPACParserCore(ArrayList<Token> tokens, boolean validateLocants) {
        this.tokens = tokens;
        this.validateLocants = validateLocants;
    }

    // Used by the static helpers that parse directly; locant validation is always on for these
    // instances.
    private IUPACParserCore(ArrayList<Token> tokens) {
        this.tokens = tokens;
        this.validateLocants = true;
    }

    // A ratio recognised by Compound.parseRatio takes precedence over both parsers; only when it
    // returns null does the revolution flag pick the parser.
    public static Structure parseTokens(ArrayList<Token> tokens) {
        Structure resultStructure;
        if ((resultStructure = Compound.parseRatio(tokens)) != null) {
            return resultStructure;
        }
        if (revolution) {
            return new RevolutionParser().parse(tokens);
        } else {
            return oldParseTokens(tokens);
        }

    }

    // Parses a whole name at top level: the cursor starts on the last token and embedCount is 0,
    // so multipliers may reshape the main root.
    public static Structure oldParseTokens(ArrayList<Token> tokens) {
        int[] tokenIndex = new int[]{tokens.size() - 1};
        return new IUPACParserCore(tokens).parseSequence(tokenIndex, 0);
    }

    // Used for bracket contents with embedCount 1; a nonzero embedCount stops a group's multiplier
    // from being kept for splitMultiRoot and disables the azan adjustment in chooseStructure.
    public static Structure parseTokens(ArrayList<Token> tokens, int embedCount) {
        int[] tokenIndex = new int[]{tokens.size() - 1};
        return new IUPACParserCore(tokens).parseSequence(tokenIndex, embedCount);
    }

    // Same top-level parse as oldParseTokens, but lets the caller decide whether
    // InvalidLocantChecker validates locants.
    static Structure parseTokens(ArrayList<Token> tokens, boolean validateLocants) {
        int[] tokenIndex = new int[]{tokens.size() - 1};
        return new IUPACParserCore(tokens, validateLocants).parseSequence(tokenIndex, 0);
    }

    // Main loop: each pass handles one group and everything between it and the previous group,
    // then moves the cursor left of it; tokenIndex is read as the start position and receives the
    // final cursor when the loop ends.
    private Structure parseSequence(int[] tokenIndex, int embedCount) {
        // Each bracket is parsed by a fresh instance, so every instance tracks consumption of its
        // own token list only.
        if (remainingTokens == null) {
            remainingTokens = new ArrayList<Token>();
            remainingTokens.addAll(tokens);
        }
        this.tokenIndex = tokenIndex[0];
        // Whether a parent locant has been turned into a yl suffix; it is carried from pass to
        // pass and can also be reset by tryMoveLocant.
        boolean moved = false;
        NodeSet nodeSet = new NodeSet();
        boolean spaceSeparated = false;
        // Multiplier found to the left of the previous group; it stays 0 unless that group was the
        // main root at top level, and splitMultiRoot only acts when it is at least 2.
        int multiplier = 0;
        boolean multiRoot = false;
        ArrayList<Suffix> multiRootSuffixes = new ArrayList<Suffix>();
        //main loop
        while (this.tokenIndex > -1) {

            // parseGroup also consumes the group's tokens and links currentStructure into the tree
            // before suffixes are read.
            groupSpan = parseGroup(embedCount, nodeSet, spaceSeparated); //sets currentStructure
            if (debug && groupSpan[0] >= 0) {
                System.out.print("Parsing: ");
                for (int i = groupSpan[0]; i <= groupSpan[1] && i < tokens.size(); ++i) {
                    System.out.print(tokens.get(i));
                }
                System.out.println();
            }
            // Overwritten on every call, so only the latest call's result decides whether the
            // multi-root suffixes receive locants after the loop.
            multiRoot = splitMultiRoot(nodeSet, multiplier, spaceSeparated, multiRootSuffixes);
            // Runs before suffix parsing so a locant on the parent node can become a yl suffix of
            // this group while the cursor still sits right of the group.
            moved = tryMoveLocant(moved, nodeSet, true);
            // Consumes the tokens between the cursor and the group end, which in a right-to-left
            // walk are the group's suffixes.
            moved = parseSuffixes(moved, nodeSet);
            currentStructure.setSpaceSeparated(spaceSeparated);
            currentStructure.setDashConnected(dashConnected);
            // The space flag belongs only to the group just parsed and must not carry over to the
            // next one.
            spaceSeparated = false;

            // From here on the cursor is left of the group, where multipliers, hydro prefixes,
            // stereo locants and separators are expected.
            this.tokenIndex = groupSpan[0] - 1;
            int groupEndIndex = groupSpan[1];
            // Defaults to 1 when no Number precedes the group; resolveMultiplier overwrites it
            // with the multiplier it finds.
            int[] tempInt = new int[]{1};
            Token multiEnding = resolveMultiplier(tempInt, nodeSet);
            int tempMultiplier = tempInt[0];
            // Example: a multiplier of 2 in front of the top-level main root is kept and acted on
            // by splitMultiRoot in the next pass; in a bracket parse or for any other group it
            // becomes 0.
            multiplier = (nodeSet.getMainRoot().equals(currentStructure) && embedCount == 0) ? tempMultiplier : 0;
            attachHydro(currentStructure);
            // Stereo locants found here go to the current node when it is space-separated,
            // otherwise to the main root.
            attachStereoLocants(currentStructure, (nodeSet.getCurrent().isSpaceSeparated() ? nodeSet.getCurrent() : nodeSet.getMainRoot()), currentStructure);
            boolean noSeparator = true;
            // Consumes the run of hyphens, spaces and non-ending brackets separating this group
            // from the next one on its left.
            while (hasPendingSeparator()) {
                noSeparator = false;
                adjustForCharbonOxy(nodeSet, groupEndIndex);
                Token token = tokens.get(this.tokenIndex);

                if (token instanceof BracketToken) {
                    // The bracket's own multiplier replaces tempMultiplier, which the attach
                    // decision after this loop reads.
                    tempMultiplier = parseBracket(tokenIndex, nodeSet, spaceSeparated, tempMultiplier);
                    multiRoot = splitMultiRoot(nodeSet, multiplier, spaceSeparated, multiRootSuffixes);
                    continue;
                }
                // A hyphen: the locant or atom left of it belongs to the structure just parsed.
                if (token.getType() == 2) {
                    attachPrecedingLocant(moved, nodeSet);
                    continue;
                }
                // A space separator: the next group is attached to the main root and marked
                // space-separated.
                if (token.getType() == 3) {
                    spaceSeparated = moveToRootSubstituent(nodeSet);
                    continue;
                }
                // Other separator types are stepped over without removal; the final check
                // tolerates them because they are separators.
                --this.tokenIndex;
            }
            // Evaluated as (no separator and multiplier 1 and attachable) or parent is a
            // parentless oxy; when true the next group to the left nests inside this one instead
            // of joining the current node.
            if (noSeparator && tempMultiplier == 1 && (isAttachable(multiEnding)) || isOxyWithoutParent(currentStructure)) {
                nodeSet.setCurrent(currentStructure);
            }
        }
        // By now the cursor has passed the first token, so every token still in remainingTokens
        // that is not a separator is reported.
        checkNoUnknownTokens();
        if (multiRoot) {
            // Gives the suffixes created by splitMultiRoot their locants.
            ParserUtil.addLocantsToMultiRoot(nodeSet.getMainRoot(), multiRootSuffixes);
        }
        applyTreeRefactorings(nodeSet);
        // Hands the final cursor back through the in/out array.
        tokenIndex[0] = this.tokenIndex;
        return nodeSet.getTopStructure();
    }
    //--------------------------- END parseSequence ----------------------------------

    private boolean hasPendingSeparator() {
        // Ending brackets are left to findMainGroup, so only plain brackets and separators count
        // as pending.
        return tokenIndex > -1 && (tokens.get(tokenIndex) instanceof Separator ||
                (tokens.get(tokenIndex) instanceof BracketToken) && !Util.isEnding(tokens.get(tokenIndex)));
    }

    // Decides whether a group can become the parent of the unseparated group to its left: false at
    // the start of the name and for HeteroAtom structures; other hetero structures qualify only
    // when they have no locant and the token found by resolveMultiplier is a Separator; everything
    // else qualifies.
    private boolean isAttachable(Token multiEnding) {
        if (tokenIndex < 0) {
            return false;
        }
        if (Util.isHetero(currentStructure)) {
            if (currentStructure.hasLocant() || !(multiEnding instanceof Separator)) {
                return false;
            }
        }
        if (currentStructure instanceof HeteroAtom) {
            return false;
        }
        if (multiEnding instanceof EndingToken) {
            return true;
        }
        return true;
    }

    // True only when the parent is a SimpleStructure named oxy that has no parent itself.
    private boolean isOxyWithoutParent(Structure structure) {
        if (structure.getParent() instanceof SimpleStructure && ((SimpleStructure) structure.getParent()).getName().equals("oxy")) {
            return structure.getParent().getParent() == null;
        }
        return false;
    }

    private void checkNoUnknownTokens() {
        throwIfUnknownTokens(remainingTokens);
    }

    // An empty list passes; the message lists every remaining token, separators included.
    private void throwIfUnknownTokens(ArrayList<Token> remainingTokens) {
        if (!allSeparators(remainingTokens)) {
            String tokenString = "";
            for (int i = 0; i < remainingTokens.size(); ++i) {
                tokenString += remainingTokens.get(i).toString() + " ";
            }
            throw new NameImportException("There is an unknown part of the name: " + tokenString);
        }
    }

    // Inverts a multiplied root: the previous main root, stripped of its substituents, is cloned
    // once per substituent it had and each clone becomes a fromstructure suffix of the new group
    // or of that group's matching clone substituents. The new group then becomes the parentless
    // main root and current node. Example with two substituents: the first suffix takes
    // substituent 0's locant, nothing is removed because 0 is not less than rootCount - 2, and the
    // second suffix takes the old main root's own locant.
    private boolean splitMultiRoot(NodeSet nodeSet, int mainMultiplier, boolean prevSpaceSeparated, ArrayList<Suffix> multiRootSuffixes) {
        if (mainMultiplier >= 2 && !prevSpaceSeparated) {
            int rootCount = nodeSet.getMainRoot().substituentCount(true);
            LocantList suffixLocant = nodeSet.getMainRoot().getSubstituent(0).getLocantInParent();
            Structure curSuffixParent = selectCloneSubstituent(currentStructure, rootCount, 0);
            // Runs before the root is cloned, so no clone carries the multiplicity that counted
            // all roots.
            resetSuffixMultiplicity(nodeSet.getMainRoot(), rootCount);
            for (int i = 0; i < rootCount; ++i) {
                Suffix newSuffix = SuffixFactory.createSuffix("fromstructure", "fromstructure", suffixLocant, 1, 8);
                newSuffix.setStructure(nodeSet.getMainRoot().cloneStructure());
                newSuffix.getStructure().clearSubstituentList(true);
                newSuffix.getStructure().setLocantInParent(suffixLocant);
                curSuffixParent.addSuffix(newSuffix);
                multiRootSuffixes.add(newSuffix);
                newSuffix.getStructure().setParent(curSuffixParent);
                // Only the first rootCount - 2 substituents are removed; the last suffix takes the
                // main root's own locant instead of a substituent's.
                if (i < rootCount - 2) {
                    nodeSet.getMainRoot().removeSubstituent(0);
                    suffixLocant = nodeSet.getMainRoot().getSubstituent(0).getLocantInParent();
                } else {
                    suffixLocant = nodeSet.getMainRoot().getLocantInParent();
                }
                // When the first suffix went onto a clone substituent, each later suffix goes onto
                // the clone with the next index.
                if (!curSuffixParent.equals(currentStructure)) {
                    curSuffixParent = selectCloneSubstituent(currentStructure, rootCount, i + 1);
                }

            }
            nodeSet.setMainRoot(currentStructure);
            nodeSet.setCurrent(currentStructure);
            currentStructure.setParent(null);
            return true;
        } else {
            return false;
        }
    }

    // A type 3 suffix whose multiplicity equals the root count, for example 2 with two roots, is
    // set to 1.
    private void resetSuffixMultiplicity(Structure mainRoot, int rootCount) {
        for (int i = 0; i < mainRoot.suffixCount(); ++i) {
            Suffix suffix = mainRoot.getSuffix(i);
            if (suffix.getType() == 3 && suffix.getMultiplicity() == rootCount) {
                suffix.setMultiplicity(1);
            }
        }
    }

    // Returns the i-th non-hetero substituent only when the substituent count matches rootCount
    // and all non-hetero substituents follow the leading HeteroAtoms and report the same
    // getCloneOf; otherwise returns the structure itself. Example: substituents HeteroAtom, A, A'
    // with A and A' cloned from the same structure and i = 1 give index 1 + 1 = 2, that is A'.
    private Structure selectCloneSubstituent(Structure currentStructure, int rootCount, int i) {
        if (currentStructure.substituentCount(true) != rootCount) {
            return currentStructure;
        }
        Structure referenceStructure = null;
        int heteroCount = 0;
        for (int j = 0; j < currentStructure.substituentCount(); j++) {
            Structure substructure = currentStructure.getSubstituent(j);
            if (!(substructure instanceof HeteroAtom)) {
                // A non-hetero substituent after an earlier one whose clone origin was null stops
                // the search.
                if (j > heteroCount && referenceStructure == null) {
                    return currentStructure;
                }
                if (referenceStructure != null && !referenceStructure.equals(substructure.getCloneOf())) {
                    return currentStructure;
                }
                referenceStructure = substructure.getCloneOf();
            } else {
                heteroCount++;
            }
        }
        return currentStructure.getSubstituent(i + heteroCount);
    }

    // When the group ends in a carbon chain token (per Util.isCharbonChain) directly followed by a
    // token named oxy, the current node switches to this group so the next prefix binds to it.
    private void adjustForCharbonOxy(NodeSet nodeSet, int groupEnd) {
        if (!(nodeSet.getCurrent() instanceof SimpleStructure)) {
            return;
        }
        // groupEnd indexes the last token of the group, so the next token is the one just right of
        // it.
        Token curToken = tokens.get(groupEnd);
        Token nextToken = (groupEnd < tokens.size() - 1) ? tokens.get(groupEnd + 1) : null;
        if (Util.isCharbonChain(curToken.getValue()) && nextToken != null && nextToken.getName().equalsIgnoreCase("oxy")) {
            nodeSet.setCurrent(currentStructure);
        }
    }

    // Filled once per instance by initRefactorings and run in list order, so each checker sees the
    // tree as changed by the checkers before it; HydrogenChecker runs twice, first with false and
    // then with true.
    ArrayList<Refactoring<Structure>> refactorings = new ArrayList<Refactoring<Structure>>();

    private void initRefactorings() {
        if (refactorings.isEmpty()) {
            refactorings.add(new HantzschWidmanChecker());
            refactorings.add(new MultiAmineChecker());
            refactorings.add(new SaltChecker());
            refactorings.add(new CarbanilideChecker());
            refactorings.add(new PhenoxyChecker());
            refactorings.add(new AlcoholAcetateChecker());
            refactorings.add(new HydrogenChecker(false));
            refactorings.add(new PeroxyChecker());
            refactorings.add(new HydrazideChecker());
            refactorings.add(new NumberingChecker());
            refactorings.add(new CarbonicAcidChecker());
            refactorings.add(new SpaceSeparatedLigandChecker());
            // This checker receives the parser instance itself.
            refactorings.add(new StereoDataChecker(this));
            refactorings.add(new NLocantChecker());
            refactorings.add(new KetoneChecker());
            refactorings.add(new FunctionalGroupChecker());
            refactorings.add(new InvalidLocantChecker(validateLocants));
            refactorings.add(new DisulfideChecker());
            refactorings.add(new AmineChecker());
            refactorings.add(new HydrogenChecker(true));
            refactorings.add(new DLConfigChecker());
            refactorings.add(new MultiParentChecker());
        }
    }

    // Also called from parseGroup for type 22 and 25 groups, so the chain can run on a partial
    // tree before the whole name is parsed.
    private void applyTreeRefactorings(NodeSet nodeSet) {
        if (nodeSet.getTopStructure() == null) {
            // Before any multiplied or fused wrapping the main root is the top of the tree.
            nodeSet.setTopStructure(nodeSet.getMainRoot());
        }
        Structure topStructure = nodeSet.getTopStructure();
        if (debug) {
            printDebug("Before tree refactoring", topStructure);
        }
        // Runs on the node set rather than on a single structure, and before the generic chain.
        SulfonamidoChecker sulfonamidoChecker = new SulfonamidoChecker();
        if (sulfonamidoChecker.checkTree(nodeSet) && debug) {
            printDebug("Change by SulfonAmidoChecker", topStructure);
        }
        refactorTree(topStructure);
        // An ester detected after refactoring replaces the top structure with the generated ester
        // structure.
        if (EsterGenerator.isEster(topStructure)) {
            nodeSet.setTopStructure(EsterGenerator.createEster(topStructure));
            if (debug) {
                printDebug("Change by EsterGenerator", nodeSet.topStructure);
            }
        }
    }

    // Each checker's boolean result is used only to decide whether to print the tree in debug
    // mode.
    public void refactorTree(Structure structure) {
        initRefactorings();
        for (Refactoring refactoring : refactorings) {
            if (refactoring.checkTree(structure) && debug) {
                printDebug("Change by " + refactoring.getClass().getSimpleName(), structure);
            }
        }
    }

    private void printDebug(String refactoring, Structure topStructure) {
        System.out.println();
        System.out.println(refactoring + ":");
        topStructure.print();
        System.out.println();
    }

    // Handles a plain bracket found among separators: parses its inside recursively, picks the
    // node it attaches to, then consumes an optional multiplier and locant list to its left and
    // adds clones; returns the bracket multiplier, or tempMultiplier unchanged for a charge
    // bracket.
    private int parseBracket(int[] tokenIndex, NodeSet nodeSet, boolean curSpaceSeparated, int tempMultiplier) {
        //parse inside of bracket
        boolean hyphenInside = this.tokenIndex < tokens.size() - 1 && tokens.get(this.tokenIndex + 1).getType() == 2;
        // The cursor is on the bracket token itself.
        BracketToken bracketToken = (BracketToken) tokens.get(this.tokenIndex);
        LocantList bracketNumbering = bracketToken.toNumbering();
        // A charge bracket is not parsed; a space and an ion ending are inserted right of it,
        // giving bracket, space, ion, and the cursor moves onto the inserted ending so the
        // separator loop stops and the outer loop treats it as the next group.
        if (bracketNumbering != null && bracketNumbering.getType() == 4) { //skipping ion charge
            tokens.add(this.tokenIndex + 1, new EndingToken("ion", "[ION]"));
            tokens.add(this.tokenIndex + 1, new Separator(' '));
            this.tokenIndex += 2;
            return tempMultiplier;

        }
        // Only remainingTokens shrinks here, so the cursor still indexes the bracket in tokens.
        removeTokenAt(this.tokenIndex);
        tokenIndex[0] = this.tokenIndex;
        // The group parsed just before the bracket, which lies to its right in the name and is a
        // candidate parent for the bracket.
        Structure lastStructure = currentStructure;
        dashConnected = false;
        // The bracket inside is parsed by a new parser with embedCount 1 and becomes a root of its
        // own subtree.
        currentStructure = parseTokens(bracketToken.getInside(), 1);
        currentStructure.setSpaceSeparated(curSpaceSeparated);
        currentStructure.setRoot(true);

        //add bracket to structure tree with braces
        //if right before 'bracket' there is a multiplier with no hyphen, parent is last parent
        if (!hyphenInside && shouldAttachToParent(nodeSet.getCurrent(), lastStructure, currentStructure, tempMultiplier)) {
            nodeSet.setCurrent(lastStructure);
        } else if (lastStructure.isSpaceSeparated() && !currentStructure.isSpaceSeparated()) {
            nodeSet.setCurrent(lastStructure);

        } else if (isOxyWithoutParent(lastStructure)) {
            nodeSet.setCurrent(lastStructure);
        }
        // A hyphen-joined bracket goes to the main root unless the current node is space-separated
        // or a parentless oxy's child.
        if (hyphenInside && !nodeSet.getCurrent().isSpaceSeparated() && !isOxyWithoutParent(nodeSet.getCurrent())) {
            nodeSet.setCurrent(nodeSet.getMainRoot());
        }
        // Pending angle stereo locants are placed before the bracket joins the tree.
        flushStereoInfo();
        nodeSet.getCurrent().addSubstituent(currentStructure);

        // Records the bracket position, then moves the cursor to the token left of it.
        tokenIndex[0] = this.tokenIndex--;

        // get bracket multiplier
        int bracketMultiplier = 1;
        LocantList bracketLocants = null;
        // An optional hyphen, a Number multiplier and another hyphen may precede the bracket, in
        // that order from right to left.
        if (this.tokenIndex > -1 && isHyphen(tokens.get(this.tokenIndex))) {
            --this.tokenIndex;
        }
        if (this.tokenIndex > -1 && tokens.get(this.tokenIndex) instanceof Number) {
            bracketMultiplier = ((Number) tokens.get(this.tokenIndex)).getData();
            removeTokenAt(this.tokenIndex--);
            if (this.tokenIndex > -1 && isHyphen(tokens.get(this.tokenIndex))) { //skip hyphen
                --this.tokenIndex;
            }
        }

        // A bracket that already carries a locant and has no multiplier takes nothing more; if the
        // token right of the cursor is a separator, the cursor steps back onto it so the separator
        // loop handles it again, a hyphen then going through attachPrecedingLocant.
        if (bracketMultiplier == 1 && currentStructure.hasLocant()) {
            if (this.tokenIndex < tokens.size() - 1 && tokens.get(this.tokenIndex + 1) instanceof Separator) {
                ++this.tokenIndex;
            }
            return bracketMultiplier;
        }
        // get and consume LocantList, including () brackets
        if (this.tokenIndex > -1 && Util.isNumbering(tokens.get(this.tokenIndex))) {
            bracketLocants = Util.getNumbering(tokens.get(this.tokenIndex));
            // A stereo list is not consumed; the cursor moves one step right and the list is left
            // for attachStereoLocants.
            if (bracketLocants.getLocant(0) instanceof StereoNumber) {
                bracketLocants = null;
                ++this.tokenIndex;
            } else {
                removeTokenAt(this.tokenIndex--);
            }
        }
        //add bracket numbering and multiplier to currentStructure
        if (bracketLocants != null) {
            // Example: multiplier 2 with locants 2,4 gives the original locant 2 and its one clone
            // locant 4; with multiplier 1 the whole list goes to the single structure.
            if (bracketMultiplier == 1) {
                currentStructure.addLocant(bracketLocants);
            } else {
                currentStructure.addLocant(bracketLocants.getLocant(0));
            }
        }
        // Clones are made after the original received its locant; when locants exist each clone's
        // locant is then set to the next entry of the list.
        for (int i = 0; i < bracketMultiplier - 1; i++) {
            Structure newStructure = currentStructure.cloneStructure();
            if (bracketLocants != null) {
                newStructure.setLocantInParent(bracketLocants.getLocant(i + 1));
            }
            nodeSet.getCurrent().addSubstituent(newStructure);
        }
        return bracketMultiplier;
    }

    // Consumes the space separator and returns true, which becomes the spaceSeparated flag of the
    // next group.
    private boolean moveToRootSubstituent(NodeSet nodeSet) {
        removeTokenAt(tokenIndex--);
        nodeSet.setCurrent(nodeSet.getMainRoot());
        dashConnected = false;
        return true;
    }

    // Called with the cursor on a hyphen: the token left of it may be a non-stereo locant list or
    // an Atom, either of which becomes the locant of currentStructure.
    private void attachPrecedingLocant(boolean moved, NodeSet nodeSet) {

        // attach locant in case of "dash connected" structures
        LocantList suffLocant = tokens.get(tokenIndex - 1) instanceof LocantList ? (LocantList) tokens.get(tokenIndex - 1) : null;
        if (suffLocant != null && !(suffLocant.getLocant(0) instanceof StereoNumber)) { // attach "regular" locant
            attachLocantList(suffLocant);
        } else if ((tokens.get(tokenIndex - 1) instanceof Atom)) { // AtomLocants
            attachAtomLocant((Atom) tokens.get(tokenIndex - 1));
        }
        // Together with the removal inside attachLocantList or attachAtomLocant this consumes both
        // the hyphen and the locant; when neither applies only the hyphen is consumed.
        removeTokenAt(tokenIndex--); // cleanup token list

        // More hydro prefixes and stereo locants may sit left of the locant just consumed.
        attachHydro(currentStructure);
        Structure stereoParent = nodeSet.getCurrent().isSpaceSeparated() ? nodeSet.getCurrent() : nodeSet.getMainRoot();
        // Stereo locants go to the stereo parent when currentStructure is a root and that parent
        // has no substituents or a first substituent that is not space-separated; otherwise they
        // go to currentStructure.
        attachStereoLocants((currentStructure.isRoot() && (stereoParent.substituentCount() == 0 || !stereoParent.getSubstituent(0).isSpaceSeparated())) ? stereoParent : currentStructure, stereoParent, currentStructure);
        if (nodeSet.getMainRoot().equals(nodeSet.getCurrent())) {
            dashConnected = true;
        }
        // Once a dash connection was made at the main root, a later hyphen-joined group is not
        // allowed to nest under a deeper, non-space-separated node unless a locant was moved.
        if (!nodeSet.getCurrent().equals(nodeSet.getMainRoot()) && !moved && dashConnected && !nodeSet.getCurrent().isSpaceSeparated()) { //so connected substituents are not deeper then current center
            nodeSet.setCurrent(nodeSet.getMainRoot());

        }
    }

    // Before this runs the cursor sits on the hyphen; the list itself lies one token left of it.
    private void attachLocantList(LocantList suffLocant) {

        Suffix mergeSuffix;
        // If currentStructure already has a locant and the new list is not of type 6, the old
        // locant moves onto the first suffix ParserUtil finds for ligand addition, freeing the
        // slot for the new list.
        if (currentStructure.hasLocant() && suffLocant.getType() != 6 && (mergeSuffix = ParserUtil.getFirstSuffixForLigandAddition(currentStructure, suffLocant.size())) != null) {
            mergeSuffix.setLocant(currentStructure.getLocantInParent());
            currentStructure.setLocantInParent((LocantList) null);
        }
        Structure locantOwner;
        // A simple locant still on currentStructure sends the new list to the nearest
        // space-separated ancestor, provided that ancestor has no locant yet.
        if ((locantOwner = findLocantOwner(currentStructure)) != null) {
            locantOwner.setLocantInParent(suffLocant);
        } else {
            Structure cloneStructure;
            // A multi-locant list on a structure with a radical suffix is spread over its clone
            // substituents when selectCloneSubstituent finds them.
            if (suffLocant.size() > 1 && currentStructure.getFirstRadicalSuffixIndex() > -1 && (cloneStructure = selectCloneSubstituent(currentStructure, suffLocant.size(), 0)) != currentStructure) {
                if (cloneStructure.hasLocant(suffLocant.getLocant(0))) {
                    currentStructure.setLocantInParent(suffLocant);
                } else {
                    // Example: locants 1,3 over two clones give the first clone 1 and the second
                    // clone 3; when the first clone already holds locant 1 the list stays whole on
                    // currentStructure instead.
                    suffLocant.setParentIndex(0);
                    cloneStructure.addLocant(suffLocant.getLocant(0));
                    for (int j = 1; j < suffLocant.size(); j++) {
                        selectCloneSubstituent(currentStructure, suffLocant.size(), j).addLocant(suffLocant.getLocant(j));
                    }
                }
            } else {
                currentStructure.setLocantInParent(suffLocant);
            }
        }
        removeTokenAt(tokenIndex--);
    }

    // Returns a new owner only when the first locant is a SimpleLocant, not a NonStdValenceLocant,
    // with a value of at most 100, and the nearest space-separated ancestor has no locant of its
    // own.
    private Structure findLocantOwner(Structure structure) {
        if (!structure.hasLocant()) {
            return null;
        }
        Locant firstLocant = structure.getLocantInParent().getLocant(0);
        if (firstLocant instanceof SimpleLocant && !(firstLocant instanceof NonStdValenceLocant) && firstLocant.getValue() <= 100) {
            Structure spaceAncestor = findSpaceSeparatedAncestor(structure);
            return spaceAncestor.hasLocant() ? null : spaceAncestor;
        }
        return null;
    }

    private void attachAtomLocant(Atom atom) {
        // Reads the atom from the token left of the cursor, the same token the caller passes in,
        // and uses its name as the locant.
        AtomLocant atomLocant = new AtomLocant(((Atom) tokens.get(tokenIndex - 1)).getName());
        currentStructure.setLocantInParent(atomLocant);
        removeTokenAt(tokenIndex--);
    }

    // Climbs until the parent is space-separated and returns that parent; with no such ancestor it
    // returns the topmost structure. Example: A under B under space-separated C returns C.
    private Structure findSpaceSeparatedAncestor(Structure structure) {
        while (structure.getParent() != null && !structure.getParent().isSpaceSeparated()) {
            structure = structure.getParent();
        }
        if (structure.getParent() != null) {
            structure = structure.getParent();
        }
        return structure;
    }

    private boolean allSeparators(ArrayList<Token> subList) {
        for (int i = 0; i < subList.size(); ++i) {
            if (!(subList.get(i) instanceof Separator)) {
                return false;
            }
        }
        return true;
    }

    // Both indices are inclusive and indices outside tokens are skipped, so callers may pass -1 or
    // an index past the end.
    private void removeTokenRange(int[] tokenGroup) {
        for (int index = tokenGroup[0]; index < tokenGroup[1] + 1; ++index) {
            if (index > -1 && index < tokens.size()) {
                remainingTokens.remove(tokens.get(index));
            }
        }
    }

    // Removing a token that is already gone leaves remainingTokens unchanged, as
    // List.remove(Object) simply returns false.
    private void removeTokenAt(int index) {
        remainingTokens.remove(tokens.get(index));
    }

    // Reads a multiplier left of the group and applies it; mainMultiplier receives the number, and
    // the returned token is the locant list that goes with it when one is found, otherwise the
    // token at the cursor.
    private Token resolveMultiplier(int[] mainMultiplier, NodeSet nodeSet) {
        Token multiplierEnding = tokenIndex > -1 ? tokens.get(tokenIndex) : null;
        // A hyphen with a Number on its left is stepped over so the cursor lands on the number.
        if (tokenIndex > 0 && multiplierEnding instanceof Separator && multiplierEnding.getType() == 2 && tokens.get(tokenIndex - 1) instanceof Number) {
            multiplierEnding = --tokenIndex > -1 ? tokens.get(tokenIndex) : null;
        }
        if (tokenIndex > -1 && multiplierEnding instanceof Number) { // muliplier found
            int suffixIndex = ParserUtil.getBaseSuffixIndex(currentStructure);
            // A multiplied main root with a base suffix is turned inside out: the suffix value, or
            // a SaltEnding's atom, becomes a new SimpleStructure named acid that takes over as
            // main root with the old root as its substituent.
            if ((currentStructure == nodeSet.getMainRoot()) && suffixIndex > -1) {

                Suffix reparentSuffix = currentStructure.getSuffix(suffixIndex);
                String reparentValue = reparentSuffix instanceof SaltEnding ? ((SaltEnding) reparentSuffix).getAtom() : currentStructure.getSuffix(suffixIndex).getValue();
                SimpleStructure reparentSubstructure = new SimpleStructure(reparentValue, "acid");
                currentStructure.removeSuffix(suffixIndex);
                nodeSet.setMainRoot(reparentSubstructure); //e.g. dibenzoyl or diacetic
                nodeSet.setCurrent(reparentSubstructure);
                reparentSubstructure.addSubstituent(currentStructure);
            }
            mainMultiplier[0] = ((Number) multiplierEnding).getData(); // the number

            // The locant list normally sits two tokens left of the number with a hyphen between;
            // otherwise a list directly left of it, or the first token inside a numbering bracket,
            // is used.
            multiplierEnding = tokenIndex > 1 ? tokens.get(tokenIndex - 2) : null; // the locantlist before the multiplier
            if (!(multiplierEnding instanceof LocantList)) {
                Token tempToken = (tokenIndex > 0) ? tokens.get(tokenIndex - 1) : null;
                if (tempToken instanceof LocantList) {
                    multiplierEnding = tempToken;
                } else if (Util.isNumbering(tempToken)) {
                    multiplierEnding = ((BracketToken) tempToken).getInside().get(0);
                }
            }
            // True when the main root is the group just parsed and its locant list refers to more
            // than one parent index.
            boolean multiOxy = nodeSet.getMainRoot() == currentStructure && multiplierEnding instanceof LocantList && ((LocantList) multiplierEnding).getMaxParentIndex() > 0;
            boolean singleAtom = currentStructure instanceof SimpleStructure && Util.atomCount(((SimpleStructure) currentStructure).getValue()) == 1;
            // A single-atom simple structure repeats its own value: value v with multiplier 3
            // becomes vvv, and one token is consumed per extra copy, starting with the number.
            if (multiOxy && singleAtom) {
                SimpleStructure simpleStructure = (SimpleStructure) currentStructure;
                String initialValue = simpleStructure.getValue();
                for (int value = 1; value < mainMultiplier[0]; value++) {
                    simpleStructure.setValue(simpleStructure.getValue() + initialValue);
                    removeTokenAt(tokenIndex--);
                }
            } else if (multiOxy) {
                // Wraps the current node in a MultipliedSystem built with count 2 and moves the
                // old main root's suffixes onto the wrapper.
                Structure newStructure = new MultipliedSystem(2, nodeSet.getCurrent(), (LocantList) multiplierEnding);
                newStructure.addSuffix(nodeSet.getMainRoot().getSuffixList());
                nodeSet.getMainRoot().clearSuffixList();
                nodeSet.setMainRoot(newStructure);
                nodeSet.setCurrent(newStructure);
                currentStructure = newStructure;
                // Example: with the number at index i the cursor moves to i - 3 and the locant
                // list, hyphen and number at i - 2 through i are consumed; the multiplier is then
                // reset to 1.
                tokenIndex -= 3;
                removeTokenRange(new int[]{tokenIndex + 1, tokenIndex + 3});
                mainMultiplier[0] = 1;

            } else {

                applyMultiplier(nodeSet.getCurrent(), mainMultiplier, multiplierEnding);
            }
        }
        return multiplierEnding;
    }

    // Adds mainMultiplier - 1 clones of currentStructure to the given node, consumes the number,
    // then hands out the locant list if one was found; with multiplier 1 the structure is only
    // marked explicitly single.
    private void applyMultiplier(Structure curSuffixParent, int[] mainMultiplier, Token multiplierEnding) {
        Structure newStructure = currentStructure.cloneStructure();
        if (mainMultiplier[0] == 1) {
            currentStructure.setExplicitSingle(true);
        }
        for (int k = 0; k < mainMultiplier[0] - 1; ++k) {
            curSuffixParent.addSubstituent(newStructure);
            newStructure = newStructure.cloneStructure();
        }
        removeTokenAt(tokenIndex--);

        // Stereo locant lists are not treated as substituent locants here and stay for
        // attachStereoLocants.
        if (multiplierEnding != null && multiplierEnding instanceof LocantList && !(((LocantList) multiplierEnding).getLocant(0) instanceof StereoNumber)) { // has prefix locant

            int j = 0;
            // A single locant goes to the parent node itself when that node has no locant and has
            // a parent of its own.
            if (((LocantList) multiplierEnding).isSingleLocant() && curSuffixParent.getLocantInParent() == null && curSuffixParent.getParent() != null) {
                curSuffixParent.setLocantInParent((LocantList) multiplierEnding);
            } else {

                // Otherwise locants are assigned from the most recently added substituent
                // backwards. Example: multiplier 2 and locants 1,4 give the clone, which was added
                // last, locant 1 and currentStructure, added before it, locant 4.
                for (; mainMultiplier[0] > j && j < ((LocantList) multiplierEnding).size(); j++) {
                    Structure substituent = curSuffixParent.getSubstituent(curSuffixParent.substituentCount() - j - 1);
                    // When no substituent comes back for that position the node itself takes the
                    // locant.
                    if (substituent == null) {
                        substituent = curSuffixParent;
                    }
                    substituent.setLocantInParent(((LocantList) multiplierEnding).getLocant(j));
                }
            }
            // After the number's removal the cursor is on the hyphen, so this consumes the locant
            // list and that hyphen and moves the cursor past both.
            removeTokenRange(new int[]{tokenIndex - 1, tokenIndex});
            tokenIndex--;
            tokenIndex--;
        }
    }

    // Finds and builds the next group, then links it: the first group becomes main root and
    // current node, a space-separated group goes under the top structure when one exists, and any
    // other group goes under the current node. Returns the group bounds, or throws when no
    // structure could be built.
    private int[] parseGroup(int embedCount, NodeSet nodeSet, boolean spaceSeparated) {
        int tokenCount = tokens.size();
        int[] bounds = findMainGroup(tokenIndex, nodeSet.getMainRoot());
        // findMainGroup may add or remove tokens, for example the thiol exchange adds one net
        // token and the biphenyl replacement removes two, so the cursor is shifted by the size
        // change.
        tokenIndex += tokens.size() - tokenCount;
        // Type 22 is a multiplier over everything parsed so far; the cursor is on its Number
        // token, and a locant list two tokens left of it is used only when the span covers more
        // than one token.
        if (bounds[2] == 22) {
            int reparentCount = ((Number) tokens.get(tokenIndex)).getData();
            LocantList multiOxyLocants = bounds[0] == bounds[1] ? null : (LocantList) tokens.get(tokenIndex - 2);
            Structure firstSubstituent = nodeSet.getMainRoot().substituentCount() > 0 ? nodeSet.getMainRoot().getSubstituent(0) : null;
            // If the main root's first substituent is space-separated and has a parent, that
            // substituent is cloned reparentCount - 1 more times; otherwise the tree so far is
            // refactored and wrapped in a MultipliedSystem.
            if (firstSubstituent != null && firstSubstituent.getParent() != null && firstSubstituent.isSpaceSeparated()) {

                for (int i = 0; i < reparentCount - 1; ++i) {
                    firstSubstituent.getParent().addSubstituent(firstSubstituent.cloneStructure());
                }
                applyTreeRefactorings(nodeSet);
            } else {
                applyTreeRefactorings(nodeSet);
                nodeSet.setMainRoot(new MultipliedSystem(reparentCount, nodeSet.getTopStructure(), multiOxyLocants));

            }
            // The wrapped tree becomes the group's structure and the node set is cleared, so the
            // linking code below makes it the new main root.
            currentStructure = nodeSet.getMainRoot();
            nodeSet.setMainRoot(null);
            nodeSet.setTopStructure(null);
        } else if (bounds[2] == 25) {
            // Type 25 builds a fused system from the span and the current main root; any finished
            // tree is refactored first, then the node set is cleared the same way.
            if (nodeSet.getTopStructure() != null) {
                applyTreeRefactorings(nodeSet);
            }

            nodeSet.setMainRoot(IUPACParser.createFusedSystem(this.tokens.subList(Math.max(bounds[0], 0), Math.min(bounds[1] + 1, tokens.size())), nodeSet.getMainRoot()));
            currentStructure = nodeSet.getMainRoot();
            nodeSet.setMainRoot(null);
            nodeSet.setTopStructure(null);
        } else if (bounds[2] == 27) {
            // Type 27 is a bracket used as the group itself; its inside is parsed as a complete
            // top-level name.
            currentStructure = parseTokens(((BracketToken) tokens.get(bounds[0])).getInside());
        } else {
            // The span is clamped to the list, since some type codes carry a start of -1.
            List<Token> currentTokens = this.tokens.subList(Math.max(bounds[0], 0), Math.min(bounds[1] + 1, tokens.size()));
            currentStructure = parser.getStructure(currentTokens, bounds[2]);
            currentStructure.setSpaceSeparated(spaceSeparated);
        }
        if (currentStructure != null) {
            if (nodeSet.getMainRoot() == null) {
                nodeSet.setMainRoot(currentStructure);
                nodeSet.setCurrent(currentStructure);
                currentStructure.setRoot(true);
            } else if (spaceSeparated && nodeSet.getTopStructure() != null) {
                nodeSet.getTopStructure().addSubstituent(currentStructure);
            } else {
                // A bracket group keeps the current node, while other groups may be redirected by
                // chooseStructure.
                if (bounds[2] != 27) { //IF NOT WAS BRACKET
                    nodeSet.setCurrent(chooseStructure(embedCount, nodeSet.getCurrent(), currentStructure));
                }
                nodeSet.getCurrent().addSubstituent(currentStructure);
            }
            // The whole span is consumed only after linking has succeeded.
            removeTokenRange(bounds);
            return bounds;
        }
        throw new NameImportException("Name is not supported yet.");
    }
    //-------------------------------------END parseGroup----------------------------------

    protected int[] findMainGroup(int tokenIndex, Structure multiRoot) {
        int thiolTokenIndex = -1;
        int savedIndex = -1;
        ArrayList<Token> endings = new ArrayList<Token>();
        ArrayList<Token> suffixMainGroups = new ArrayList<Token>();
        boolean canBeSpecialGroup = true;
        Object temp = null;
        for (int i = tokenIndex; i > -1; i--) {
            Token curToken = tokens.get(i);
            if (curToken instanceof BracketToken) {
                BracketToken bracketToken = (BracketToken) curToken;
                // A bracket is remembered only when it is neither a numbering nor an ending and
                // the tokens right of it ruled out a special group; any bracket re-enables the
                // special-group check.
                if (!canBeSpecialGroup && bracketToken.toNumbering() == null && bracketToken.toEnding() == null) {
                    savedIndex = i;
                }
                canBeSpecialGroup = true;
            } else if (curToken instanceof Separator) {
                // separators are skipped
            } else if (curToken instanceof EndingToken && savedIndex > -1) {
                // An ending reached after a remembered bracket makes that bracket the group, with
                // type 27.
                return new int[]{savedIndex, savedIndex, 27};
            } else if (curToken instanceof LocantList && curToken.getType() == 5) {
                // A type 5 locant list anchors a fused span starting just after the preceding dash
                // or brace.
                return new int[]{ParserUtil.getDashOrBracerIndex(tokens, i) + 1, i, 25};
            } else {
                if (curToken.getName().equals("thiol") || curToken.getName().equals("thiole")) {
                    thiolTokenIndex = i;
                }
                // Number tokens that anchor a group are first rewritten as carbon chain structure
                // tokens.
                if (isParentTerminal(curToken, i, suffixMainGroups)) {
                    if (curToken instanceof Number) {
                        expandNumberToCarbons(i); //try expand number tokens as carbon-chains
                    }
                    return findGroupBounds(i, multiRoot);
                } else if (curToken.getClass() == SpecialGroup.class) {
                    if (endings.isEmpty() && temp != null) {
                        endings.add((Token) temp);
                    }
                    return findSpecialGroups(tokens, i, endings);
                } else if (curToken.getName().endsWith("carbonic acid") && AcidGenerator.structureLength(tokens, i) > 1) { // diacid or tracid
                    return carbonicAcidRange(i);
                } else if (curToken.getName().endsWith("acid")) {
                    // Together with the loop's own decrement this resumes the scan just left of
                    // the acid's tokens. Example: an acid of length 3 at index 9 resumes at 6.
                    i -= AcidGenerator.structureLength(tokens, i) - 1;
                } else if (curToken.getName().endsWith("peroxol")) {
                    // The loop's decrement also applies here, so with a count of 1 the scan
                    // resumes two tokens left of the peroxol.
                    i = i - countPeroxolTokens(i);
                } else if (isAmidoAt(i)) {
                    return new int[]{i, i, 0};
                } else if (canBeSpecialGroup && tokens.get(i) instanceof Number) {
                    //selecting longest range
                    int endType;
                    // Only the first Number reached while a special group is still possible is
                    // classified.
                    if ((endType = classifyNumberSuffix(i)) > -1) {
                        removeTokenAt(0);
                        int end = i + 1;
                        // A locant list two tokens left, with a separator between, is included in
                        // the span.
                        if (i > 1 && tokens.get(i - 2) instanceof LocantList) {
                            i -= 2;
                        }
                        // A result of 0 means a bracket follows the number, giving span number to
                        // bracket, type 17; a result of 1 gives type 22, with locant, hyphen and
                        // number when the list was found, otherwise the number alone.
                        if (endType == 0) {
                            return new int[]{i, end, 17};
                        } else if (endType > 1) {
                            return new int[]{i, endType, 17};
                        } else if (tokens.get(i) instanceof LocantList) {
                            return new int[]{i, i + 2, 22};
                        } else {
                            return new int[]{i, i, 22};
                        }
                    }
                } else {
                    // Any other token ends the chance of a special group, so later numbers are not
                    // classified and a later plain bracket is remembered.
                    canBeSpecialGroup = false;

                }
            }

        }
        // The fallbacks start with the token at the starting index: an acid name gives a carbonic
        // acid span.
        if (tokens.get(tokenIndex).getName().endsWith("acid")) { // CARBONIC ACID
            return carbonicAcidRange(tokenIndex);
        } else if (tokens.size() == 1 && tokens.get(0) instanceof EndingToken) { //ANYUM
            return new int[]{-1, -1, 21};
        } else if (thiolTokenIndex > -1) { //exchanging thiol to thiosol
            // The thiol token is replaced by a thi structure token followed by an ol ending token
            // at the same position in both lists, and the new structure token anchors the group.
            StructureToken newToken = new StructureToken("thi", "S");
            EndingToken olToken = new EndingToken("ol", "O.");
            int exchangeIndex = remainingTokens.indexOf(tokens.get(thiolTokenIndex));
            remainingTokens.add(exchangeIndex, newToken);
            remainingTokens.add(exchangeIndex + 1, olToken);
            remainingTokens.remove(exchangeIndex + 2);
            tokens.add(thiolTokenIndex, newToken);
            tokens.add(thiolTokenIndex + 1, olToken);
            tokens.remove(thiolTokenIndex + 2);

            return findGroupBounds(thiolTokenIndex, multiRoot);
        } else if (!suffixMainGroups.isEmpty()) {
            // suffixMainGroups gets each candidate inserted at its front, so entry 0 is the
            // leftmost candidate seen by the scan.
            return findGroupBounds(tokens.indexOf(suffixMainGroups.get(0)), multiRoot); //finds main parent chain
        } else if (savedIndex > -1) {
            return new int[]{savedIndex, savedIndex, 27};
        } else
            throw new NameImportException("Could not find main parent");
    }
    //----------------------- END findMainGroup ---------------------------------------------

    private boolean tryMoveLocant(boolean moved, NodeSet nodeSet, boolean multirootCondition) {
        if (!multirootCondition || !nodeSet.getMainRoot().equals(currentStructure) && nodeSet.getCurrent().equals(nodeSet.getMainRoot()) && nodeSet.getMainRoot().substituentCount() == 1) {
            Structure parentStructure = nodeSet.getCurrent();
            Locant firstLocant = parentStructure.hasLocant() ? parentStructure.getLocantInParent().getLocant(0) : null;
            boolean simpleLocant = firstLocant instanceof SimpleLocant && !(firstLocant instanceof NonStdValenceLocant);

            if (simpleLocant) {
                moved = attachYlSuffix(tokens, tokenIndex, currentStructure, parentStructure);
                if (moved) {
                    parentStructure = currentStructure;
                }
            }
            nodeSet.setCurrent(parentStructure);
            // In the multi-root case the first move makes the old main root the top structure and
            // the new group the main root.
            if (multirootCondition && moved && nodeSet.getTopStructure() == null) { //END MULTIROOT -> MAIN ROOT REPLACED WITH TOP STRUCTURE
                nodeSet.setTopStructure(nodeSet.getMainRoot());
                nodeSet.setMainRoot(nodeSet.getCurrent());
            }
        }
        return moved;
    }

    // Walks from the cursor down to the group end, turning ending tokens into suffixes of
    // currentStructure; a bracket is remembered and its contents added after the next suffix to
    // its left is parsed, and hydro tokens that follow a parsed suffix go onto the structure.
    private boolean parseSuffixes(boolean moved, NodeSet nodeSet) {
        boolean currentSubstructure = true;
        int addBracket = -1;
        Suffix parsedSuffix = null;
        while (tokenIndex > groupSpan[1]) {
            Suffix currentSuffix;
            Token curToken = tokens.get(tokenIndex);
            if (curToken instanceof BracketToken) {
                addBracket = tokenIndex--;
            } else if (parsedSuffix != null && curToken instanceof Hydro && tokenIndex < tokens.size() - 1) { //e.g. -1,8a,11
                currentStructure.addHydro((Hydro) curToken);
                removeTokenAt(tokenIndex);
                --tokenIndex;
            } else {
                // parseSuffix returns two flags through this array: the moved state and whether no
                // ending has been parsed yet in this group.
                boolean[] tempBool = new boolean[]{moved, currentSubstructure};
                currentSuffix = parseSuffix(curToken, tempBool, nodeSet);
                parsedSuffix = currentSuffix;
                moved = tempBool[0];
                currentSubstructure = tempBool[1];
                if (addBracket > -1) {
                    addBracketSubstituents(addBracket, nodeSet);
                    addBracket = -1;
                }
            }

        }
        return moved;
    }


    // A Number left of the bracket gives the copy count and is consumed with it; otherwise a
    // single copy is made.
    private void addBracketSubstituents(int bracket, NodeSet nodeSet) {
        Token previousToken = bracket > 0 ? tokens.get(bracket - 1) : null;
        BracketToken bracketToken = (BracketToken) tokens.get(bracket);
        if (previousToken instanceof Number) {
            addBracketCopies(((Number) previousToken).getData().intValue(), bracket - 1, bracketToken.getInside(), nodeSet);
            removeTokenRange(new int[]{bracket - 1, bracket});
        } else {
            addBracketCopies(1, bracket, bracketToken.getInside(), nodeSet);
            removeTokenAt(bracket);
        }
    }

    // The bracket index passed in is the position of the number when there is one, so the space
    // test and the locant list lookup are relative to that position.
    private void addBracketCopies(int count, int bracket, ArrayList<Token> insideTokens, NodeSet nodeSet) {
        boolean isNextSpace = bracket > 0 && tokens.get(bracket - 1) instanceof Separator && tokens.get(bracket - 1).getType() == 3;
        LocantList bracketedSubstituents = bracket > 2 && tokens.get(bracket - 2) instanceof LocantList ? (LocantList) tokens.get(bracket - 2) : null;
        if (bracketedSubstituents != null) {
            // A locant list two tokens left is consumed here and its locants are handed out to the
            // copies below.
            removeTokenAt(bracket - 2);
        }
        Structure insideBracket = parseTokens(insideTokens);
        insideBracket.setSpaceSeparated(isNextSpace);
        // A single unlocated copy may take over as main root, with the current structure becoming
        // its substituent.
        if (count == 1 && bracketedSubstituents == null && canAttachAsRoot(currentStructure, insideBracket)) {
            nodeSet.setMainRoot(insideBracket);
            insideBracket.addSubstituent(currentStructure);
        } else {
            for (int i = 0; i < count; i++) {
                Structure insideBracketClone = insideBracket.cloneStructure();

                currentStructure.addSubstituent(insideBracketClone);
                if (bracketedSubstituents != null && bracketedSubstituents.size() > 0) {
                    // Each copy takes the next locant in order, and the list token itself is
                    // shortened. Example: locants 2,5 and count 2 give the first copy 2 and the
                    // second 5.
                    insideBracketClone.setLocantInParent(bracketedSubstituents.removeLocant(0));
                }
            }
        }
    }


    // A structure that already has a parent cannot be moved below the bracket, and a
    // SimpleStructure with an empty name is not accepted as the new root.
    private boolean canAttachAsRoot(Structure currentStructure, Structure insideBracket) {
        if (currentStructure.getParent() != null) {
            return false;
        }
        if (insideBracket instanceof SimpleStructure && ((SimpleStructure) insideBracket).getName().length() == 0) {
            return false;
        }
        return true;
    }

    // An ending token becomes a suffix that may span several tokens; all of them are consumed and
    // the cursor moves left by that count. Other tokens are stepped over. If consuming the suffix
    // carried the cursor into the group, the group is re-found and rebuilt and takes
    // currentStructure's place in the tree with its suffixes.
    private Suffix parseSuffix(Token curToken, boolean[] moved, NodeSet nodeSet) {
        Suffix currentSuffix = null;
        if (curToken instanceof EndingToken) {
            currentSuffix = SuffixFactory.createSuffix(tokens, tokenIndex, groupSpan[1]);
            removeTokenRange(new int[]{tokenIndex - currentSuffix.tokenCount() + 1, tokenIndex});
            tokenIndex -= currentSuffix.tokenCount();
            validateEnding(currentSuffix, tokenIndex, currentStructure);
            currentStructure.addSuffix(currentSuffix);
            // Only the first ending of a group, with an empty value, on a group that is not the
            // main root while the main root has one substituent, may move the parent's locant.
            if (moved[1] && currentSuffix.getValue().equals("") && !nodeSet.getMainRoot().equals(currentStructure) && nodeSet.getMainRoot().substituentCount() == 1) {
                moved[0] = tryMoveLocant(moved[0], nodeSet, false);
            }
            moved[1] = false;
        } else {
            tokenIndex--;
        }
        if (this.tokenIndex < groupSpan[1]) { // find new groupspan if (xy)ol suffix
            groupSpan = findMainGroup(this.tokenIndex, nodeSet.getMainRoot());
            List<Token> currentTokens = this.tokens.subList(groupSpan[0], groupSpan[1] + 1);
            Structure parsedStructure;
            parsedStructure = parser.getStructure(currentTokens, groupSpan[2]);
            // The rebuilt structure keeps every suffix already parsed for the group.
            parsedStructure.addSuffix(currentStructure.getSuffixList());
            if (nodeSet.getMainRoot().equals(currentStructure)) {
                nodeSet.setMainRoot(parsedStructure);
                nodeSet.setCurrent(parsedStructure);
            } else {
                // The old structure was the last substituent added to the current node, so it is
                // removed and replaced by the rebuilt one.
                nodeSet.getCurrent().removeSubstituent(nodeSet.getCurrent().substituentCount() - 1);
                nodeSet.getCurrent().addSubstituent(parsedStructure);
            }
            currentStructure = parsedStructure;
        }
        return currentSuffix;
    }

    // nextTokenIndex is the cursor after the suffix was consumed, so it points at the token just
    // left of the suffix.
    private void validateEnding(Suffix currentSuffix, int nextTokenIndex, Structure currentStructure) {
        // A space directly before an ending of type -1 whose value has no atoms is rejected; the
        // message shows the suffix's rightmost token, found by adding the token count back.
        if (nextTokenIndex > -1 && tokens.get(nextTokenIndex) instanceof Separator && ((Separator) tokens.get(nextTokenIndex)).getType() == 3
                && Util.atomCount(currentSuffix.getValue()) == 0 && currentSuffix.getType() == -1) {
            String space = tokens.get(nextTokenIndex + currentSuffix.tokenCount()).toString();
            throw new NameImportException("Space can't stand before ending: " + space);
        } else if (currentSuffix.getValue().equals("[HWE]")) {
            if (!(currentStructure instanceof HantzschWidmanSystem)) {
                String suffixName = currentSuffix.getName() + (!currentSuffix.getName().endsWith("e") ? "e" : "");
                if (suffixName.equals("ine") && isComplexStructure(currentStructure)) {
                    currentSuffix.setValue("");
                } else {
                    throw new NameImportException("Invalid ending found: " + suffixName);
                }
            } else {
                currentSuffix.setValue("");
            }
        }
    }

    // Any structure that is not a SimpleStructure counts as complex; a simple one counts when it
    // is not a carbon chain and has more than one atom.
    private boolean isComplexStructure(Structure currentStructure) {
        if (!(currentStructure instanceof SimpleStructure)) {
            return true;
        }
        SimpleStructure asSimple = (SimpleStructure) currentStructure;
        return !Util.isCharbonChain(asSimple.getValue()) && Util.atomCount(asSimple.getValue()) > 1;
    }

    private Structure chooseStructure(int group, Structure currentParent, Structure currentStructure) {
        return adjustForAzan(group, currentParent, currentStructure);
    }

    // At top level only, when the current node and the new group are both carbon-chain
    // SimpleStructures and the node's parent is a SimpleStructure whose name contains azan, the
    // new group attaches to that parent as a sibling of the node.
    private Structure adjustForAzan(int group, Structure currentParent, Structure currentStructure) {
        if (group == 0 && currentParent instanceof SimpleStructure && currentStructure instanceof SimpleStructure
                && currentParent.getParent() != null && currentParent.getParent() instanceof SimpleStructure) {
            String parentName = ((SimpleStructure) currentParent.getParent()).getName();
            String currentParentValue = ((SimpleStructure) currentParent).getValue();
            String currentValue = ((SimpleStructure) currentStructure).getValue();
            if (parentName.indexOf("azan") > -1 && Util.isCharbonChain(currentParentValue) && Util.isCharbonChain(currentValue)) {
                currentParent = currentParent.getParent();
            }
        }
        return currentParent;
    }

    // Decides whether a bracket nests into the group parsed just before it (mainRootCandidate, to
    // its right in the name) instead of the current node; mainParent is the bracket's own
    // structure.
    private boolean shouldAttachToParent(Structure currentMainParent, Structure mainRootCandidate,
                                         Structure mainParent, int multiplier) {
        if (mainRootCandidate.isRoot() && mainRootCandidate.getParent() != null) { // e.g. METH BRACE OL
            return false;
        }

        // All of these must hold: the current node differs from that group, its last substituent
        // has no locant, the multiplier is 1 and neither structure is space-separated.
        boolean shouldAttachAsSubstituent = !currentMainParent.equals(mainRootCandidate) && currentMainParent.substituentCount() > 0
                && currentMainParent.getSubstituent(currentMainParent.substituentCount() - 1).getLocantInParent() == null && multiplier == 1
                && !mainParent.isSpaceSeparated() && !mainRootCandidate.isSpaceSeparated();
        if (!shouldAttachAsSubstituent) {
            return false;
        }
        // The bracket qualifies as a parent part when it has a locant, a locanted suffix or
        // substituents.
        boolean canBeParent = mainParent.getLocantInParent() != null || countLocantedSuffixes(mainParent) != 0
                || mainParent.substituentCount() != 0;
        String currentName = currentMainParent.getName();
        boolean isThisSubstituent = (currentName != null && currentName.endsWith("yl")) || ParserUtil.getRadical(currentMainParent) > -1 || currentMainParent.isSpaceSeparated();
        boolean isParentAnyEther = mainRootCandidate.getName() != null && ("oxy".equals(mainRootCandidate.getName()) || (mainRootCandidate.getName().startsWith("carbo") && mainRootCandidate.getName().endsWith("yl")));
        // parseBracket leaves the cursor on the bracket, so the search normally returns the
        // bracket's own index; 0 means the bracket is the first token or none was found.
        int bracketIndex = findPrecedingBracket(tokenIndex + 1);
        // attach if the bracket part has locant, suffix or substituents and the parent is a substituent or ether,
        // or an amine without bracket before, a hyphen before the bracket, or an oxy parent
        return canBeParent & (isThisSubstituent | isParentAnyEther)
                | (currentMainParent instanceof Amine && bracketIndex == 0)
                | (bracketIndex > 0 && tokens.get(bracketIndex - 1) instanceof Separator && ((Separator) tokens.get(bracketIndex - 1)).getType() == 2)
                | (currentMainParent instanceof SimpleStructure && ((SimpleStructure) currentMainParent).getName().equals("oxy"))
                ;
    }

    // Returns 0 both for a bracket at index 0 and when no bracket is found.
    private int findPrecedingBracket(int tokenIndex) {
        for (int i = tokenIndex; i > -1; --i) {
            if (tokens.get(i) instanceof BracketToken) {
                return i;
            }
        }
        return 0;
    }

    private int countLocantedSuffixes(Structure mainRootCandidate) {
        int counted = 0;
        // With a connection point the last suffix is left out of the count. Example: three
        // suffixes, one of them the connection point, check only the first two.
        int endIndex = (mainRootCandidate.hasConnectionPoint()) ? mainRootCandidate.suffixCount() - 1 : mainRootCandidate.suffixCount();
        for (int i = 0; i < endIndex; ++i) {
            if (mainRootCandidate.getSuffix(i).getLocant() != null && mainRootCandidate.getSuffix(i).getLocant().size() > 0) {
                ++counted;
            }
        }
        return counted;
    }

    private void flushStereoInfo() {
        assignStereoLocants(false);
    }

    // Places each pending angle stereo list: candidates run from its structure up through parents,
    // stopping at and including the first space-separated one, and are tried from the outermost
    // down. Failing that, a substituent of the parent that can hold them is used, then the parent
    // itself. With fullCheck the pairs recorded by attachYlSuffix then move stereo locants.
    // Returns whether anything was placed.
    boolean assignStereoLocants(boolean fullCheck) {
        boolean assignCompleted = false;
        for (int i = 0; i < stereoInfos.size(); ++i) {
            StereoInfo stereoInfo = stereoInfos.get(i);
            Structure stereoStructure = stereoInfo.getStructure();
            LocantList locants = stereoInfo.getLocants();
            boolean added = false;

            Structure current = stereoStructure;
            int curIndex = 0;
            ArrayList<Structure> stereoCandidates = new ArrayList<Structure>();
            while (current != null) {
                // curIndex stays 0, so each parent is inserted in front and removal at 0 tries the
                // outermost candidate first. Example: S under P under G is tried as G, then P,
                // then S.
                stereoCandidates.add(curIndex, current);
                if (current.isSpaceSeparated()) {
                    break;
                }
                current = current.getParent();
            }
            while (!added && !stereoCandidates.isEmpty()) {
                Structure stereoParentCandidate = stereoCandidates.remove(curIndex);
                if (canHoldStereo(stereoParentCandidate, locants)) {
                    added = true;
                    stereoParentCandidate.addStereoLocant(locants);
                    assignCompleted = true;
                }
            }

            if (!added) {
                // A parentless structure offers its own substituents as fallback holders.
                Structure holder = stereoStructure.getParent() == null ? stereoStructure : stereoStructure.getParent();
                for (int j = 0; j < holder.substituentCount(); j++) {
                    if (canHoldStereo(holder.getSubstituent(j), locants)) {
                        holder.getSubstituent(j).addStereoLocant(locants);
                        added = true;
                        assignCompleted = true;
                        break;
                    }
                }
                // A root structure whose substituents all fail keeps no locants, and the list is
                // dropped when stereoInfos is cleared.
                if (!added && stereoStructure.getParent() != null) {
                    stereoStructure.getParent().addStereoLocant(locants);
                    assignCompleted = true;
                }
            }
        }
        stereoInfos.clear();

        if (fullCheck) {
            while (stereoStructures != null && !stereoStructures.isEmpty()) {
                Structure parent = stereoStructures.remove(0);
                LocantList stereoLocants = parent.getStereoLocants();
                parent.clearStereoLocants();
                // Pairs are consumed two at a time: the stereo locants of the first entry are
                // moved onto the second.
                stereoStructures.remove(0).addStereoLocant(stereoLocants);
                assignCompleted = true;
            }
        }

        return assignCompleted;
    }

    // Hetero atoms, hetero chains and oxy names with fewer than 3 atoms are refused; bridged,
    // spiro, benzo-fused and fused systems always accept; others must have enough atoms for every
    // locant. Example: locant 12 needs at least 12 atoms, while a value of 100 or more is divided
    // by 100, so 205 needs at least 2.
    private boolean canHoldStereo(Structure candidate, LocantList locants) {
        if (candidate == null) {
            return false;
        }
        if (candidate instanceof HeteroAtom || candidate instanceof HeteroChain) {
            return false;
        }
        if (candidate instanceof SimpleStructure && ((SimpleStructure) candidate).getName().indexOf("oxy") > -1 && Util.atomCount(((SimpleStructure) candidate).getValue()) < 3) {
            return false;
        }
        if (candidate instanceof VonBaeyerSystem || candidate instanceof PolyCyclicSpiroSystem || candidate instanceof BenzoFusedSystem) {
            return true;
        }
        if (candidate instanceof FusedSystem) {
            return true;
        }
        for (int i = 0; i < locants.size(); ++i) {
            Locant locant = locants.getLocant(i);
            if (locant.getValue() < 100 && candidate.getAtomCount() < locant.getValue()) {
                return false;
            } else if (candidate.getAtomCount() < locant.getValue() / 100) {
                return false;
            }
        }
        return true;
    }

    // Moves the locant list of aminoOrMulti into a new yl suffix on mainParent when isYlPattern
    // matches; an Amine also gets the list as its numbering, other structures are recorded for the
    // stereo transfer. Returns whether the move happened.
    private boolean attachYlSuffix(ArrayList<Token> tokens, int tokenIndex, Structure mainParent, Structure aminoOrMulti) {
        if (isYlPattern(tokens, tokenIndex, aminoOrMulti, mainParent)) {
            LocantList suffixLocant = new LocantList();
            suffixLocant.tryAddLocant(aminoOrMulti.getLocantInParent());
            // The parent index of the new suffix is the number of moved locants. Example: locants
            // 2,4 give 2.
            int parentIndex = aminoOrMulti.getLocantInParent().size();
            aminoOrMulti.setLocantInParent((LocantList) null);
            if (aminoOrMulti instanceof Amine) {
                ((Amine) aminoOrMulti).setNumbering(suffixLocant);
            } else {
                if (stereoStructures == null) {
                    stereoStructures = new ArrayList<Structure>();
                }
                stereoStructures.add(aminoOrMulti);
                stereoStructures.add(mainParent);

            }
            mainParent.addSuffix(SuffixFactory.createSuffix("|", "yl", suffixLocant, parentIndex, 2));
            return true;
        } else {
            return false;
        }
    }

    private boolean isYlPattern(ArrayList<Token> tokens, int tokenIndex, Structure aminoOrMulti, Structure mainParent) {
        // Right of the cursor there must be a token not starting with yl, then hyphen, locant
        // list, hyphen, and at least one more token after that.
        boolean beforeYl = tokenIndex < tokens.size() - 4 && !tokens.get(tokenIndex).getName().startsWith("yl") && isHyphen(tokens.get(tokenIndex + 1))
                && tokens.get(tokenIndex + 2) instanceof LocantList
                && isHyphen(tokens.get(tokenIndex + 3));
        if (!beforeYl) { //aminophenyl pattern
            return false;
        }
        // Only when aminoOrMulti carries its own first locant is its first unlocated suffix
        // considered for merging.
        int suffixIndex = aminoOrMulti.hasLocant() && aminoOrMulti.hasLocant(aminoOrMulti.getLocantInParent().getLocant(0)) ? aminoOrMulti.getFirstSuffixWithoutLocant() : -1;
        Suffix locantSuffix = suffixIndex > -1 ? aminoOrMulti.getSuffix(suffixIndex) : null;
        if (!isSuffixMergeable(aminoOrMulti, locantSuffix)) {
            locantSuffix = null;
        }

        // The move needs either a located structure whose locant mainParent lacks, or whose
        // mainParent has a connection point without default suffix numbering, or a mergeable
        // suffix without locant.
        boolean afterSuffix = (aminoOrMulti.hasLocant() && (mainParent.hasConnectionPoint() && !mainParent.hasDefaultSuffixNumbering() || !mainParent.hasLocant(aminoOrMulti.getLocantInParent().getLocant(0))))
                || (locantSuffix != null && !locantSuffix.hasLocant());

        if (!afterSuffix) {
            return false;
        }

        // A one-atom SimpleStructure can take the yl suffix only when its value is C.
        return !(mainParent instanceof SimpleStructure) || Util.atomCount(((SimpleStructure) mainParent).getValue()) > 1 || ((SimpleStructure) mainParent).getValue().equals("C");
    }

    // Type 0 suffixes always merge; type 4, space-separated suffixes and an ol suffix on the
    // simple structure with value CC do not.
    private boolean isSuffixMergeable(Structure aminoOrMulti, Suffix locantSuffix) {
        if (locantSuffix == null) {
            return false;
        }
        int suffixType = locantSuffix.getType();
        if (suffixType == 0) {
            return true;
        }
        return !(suffixType == 4
                || locantSuffix.isSpaceSeparated()
                || locantSuffix.getName().equals("ol") && aminoOrMulti instanceof SimpleStructure && ((SimpleStructure) aminoOrMulti).getValue().equals("CC"));
    }


    private boolean isHyphen(Token token) {
        return token instanceof Separator && ((Separator) token).getType() == 2;
    }

    // Collects the hydro prefixes left of the cursor onto the structure, or onto its parent for
    // hetero or cloned structures. A Number left of them adds copies of the leftmost hydro, and a
    // locant list of simple locants then numbers the hydros in order. Example: locants 1,2,3,4,
    // hyphen, Number 4, Hydro give four hydros numbered 1 through 4.
    private void attachHydro(Structure currentParent) {
        if (tokenIndex < 0) {
            return;
        }
        if (Util.isHetero(currentParent) || Util.hasClone(currentParent)) {
            currentParent = currentParent.getParent();
        }
        //get Substituent ending tokens
        int tempTokenIndex = tokenIndex;
        skipHyphens();
        Hydro hydro = null;
        int locantCount = 1;
        ArrayList<Hydro> hydroList = new ArrayList<Hydro>();
        while (tokenIndex > -1 && tokens.get(tokenIndex) instanceof Hydro) {
            hydro = (Hydro) tokens.get(tokenIndex);
            currentParent.addHydro(hydro);
            // Inserting at the front keeps the list in left-to-right name order while the cursor
            // walks leftwards.
            hydroList.add(0, hydro);
            removeTokenAt(tokenIndex--);
            skipHyphens();
        }
        if (hydro != null && this.tokenIndex > -1 && tokens.get(this.tokenIndex) instanceof Number) {
            locantCount = ((Number) tokens.get(this.tokenIndex)).getData();
            for (int i = 0; i < locantCount - 1; i++) {
                Hydro newHydro = hydro.cloneToken();
                currentParent.addHydro(newHydro);
                hydroList.add(0, newHydro);
            }
            removeTokenAt(tokenIndex--);
        }
        skipHyphens();
        if (hydro != null && this.tokenIndex > -1 && tokens.get(tokenIndex) instanceof LocantList && ((LocantList) tokens.get(tokenIndex)).getLocant(0) instanceof SimpleLocant) {
            LocantList curTokenLocants = ((LocantList) tokens.get(tokenIndex));
            for (int i = 0; i < locantCount; i++) {
                hydroList.get(i).setLocant((SimpleLocant) curTokenLocants.getLocant(i));
            }
            removeTokenAt(tokenIndex--);
        }
        // With no hydro found the cursor is restored, but hyphens skipped on the way stay removed
        // from remainingTokens; being separators, they would not fail the final check.
        if (hydro == null) {
            tokenIndex = tempTokenIndex;
        }
    }

    // Reads consecutive stereo locant lists left of the cursor and splits them into bond and angle
    // lists. Bond stereo goes onto the structure when ParserUtil.canBeStereo accepts it and the
    // parent is not space-separated, otherwise onto the parent; angle stereo is queued in
    // stereoInfos for the parent. The currentStructure parameter hides the field of that name.
    private void attachStereoLocants(Structure currentParent, Structure currentStructure, Structure left) {
        if (tokenIndex < 0) {
            return;
        }
        int tempTokenIndex = tokenIndex;

        // Below an Amine the first AzaLocant stereo entry moves the target one level up, and only
        // once.
        boolean deeper = currentStructure.getParent() instanceof Amine; // e.g. 2,2,7-trimethylazocane-1,4,7-triamine

        skipHyphens();
        LocantList bondLocants = new LocantList();
        LocantList angleLocants = new LocantList();
        while (tokenIndex > -1 && tokens.get(tokenIndex) instanceof LocantList && ((LocantList) tokens.get(tokenIndex)).getLocant(0) instanceof StereoNumber) {

            StereoNumber stereo = (StereoNumber) ((LocantList) tokens.get(tokenIndex)).getLocant(0);
            if (deeper && stereo.getLocant() instanceof AzaLocant) {
                currentStructure = currentStructure.getParent();
                deeper = false;
            }
            if (stereo.isBondStereo()) {
                bondLocants.tryAddLocant((LocantList) tokens.get(tokenIndex));
            } else {
                angleLocants.tryAddLocant((LocantList) tokens.get(tokenIndex));
            }
            removeTokenAt(tokenIndex--);
            // When another locant list sits two tokens left, hyphen skipping is bypassed for this
            // step.
            if (tokenIndex > 0 && tokens.get(tokenIndex - 1) instanceof LocantList) { //e.g. 2,2-dimethyl-5-heptene
                continue;
            }
            skipHyphens();
        }
        // Without stereo lists the cursor is restored, but any hyphens already skipped stay
        // consumed.
        if (bondLocants.size() == 0 && angleLocants.size() == 0) {
            tokenIndex = tempTokenIndex;
        } else {
            if (bondLocants.size() != 0) {
                if (ParserUtil.canBeStereo(currentStructure, bondLocants) && !currentParent.isSpaceSeparated()) {
                    currentStructure.addStereoLocant(bondLocants);
                } else {
                    currentParent.addStereoLocant(bondLocants);
                }
            }
            if (angleLocants.size() != 0) {
                stereoInfos.add(new StereoInfo(currentParent, angleLocants));
            }
        }
    }

    // Consumes every hyphen at the cursor, removing each from remainingTokens.
    private void skipHyphens() {
        while (tokenIndex > -1 && tokens.get(tokenIndex) instanceof Separator && tokens.get(tokenIndex).getType() == 2) {
            removeTokenAt(tokenIndex--);
        }
    }

    // Counts the tokens that make up a peroxol group ending at currentIndex: 1 for peroxol alone,
    // 2 with a thio, seleno or telluro token before it, and 5 when a separator and two Atom tokens
    // precede those. Any other token gives 0.
    private int countPeroxolTokens(int currentIndex) {
        int count = 0;
        if (currentIndex < tokens.size() && tokens.get(currentIndex).getName().equals("peroxol")) {
            count++;
            Token thio = currentIndex - count > 0 ? tokens.get(currentIndex - count) : null;
            if (currentIndex > 0 && thio != null && (thio.getName().equals("thio") || thio.getName().equals("seleno") || thio.getName().equals("telluro"))) {
                count++;
            }
            Token hyphen = currentIndex - 2 > 0 ? tokens.get(currentIndex - 2) : null;
            Token locantList = currentIndex - 3 > 0 ? tokens.get(currentIndex - 3) : null;
            Token previous = currentIndex - 4 > 0 ? tokens.get(currentIndex - 4) : null;
            if (count == 2 && currentIndex > 3 && hyphen instanceof Separator && locantList instanceof Atom && previous instanceof Atom) {
                count = count + 3;
            }
        }
        return count;
    }

    // True only for an amido token preceded by a hyphen and a locant list before that.
    private boolean isAmidoAt(int i) {
        if (i < 2) {
            return false;
        }
        if (tokens.get(i - 1) instanceof Separator && tokens.get(i - 2) instanceof LocantList) {
            Token ending = tokens.get(i);
            Token separator = tokens.get(i - 1);
            if (!ending.getName().equals("amido") || separator.getType() != 2) {
                return false;
            }
            return true;
        }

        return false;
    }

    // Returns -1 unless the Number is not preceded by a SpecialGroup, is not followed by a bracket
    // starting with an ending, is at the start or after a non-space separator or a bracket, and
    // has no locant list with maximum parent index 0 two tokens left. Then a following bracket
    // gives 0, a following separator gives 1, and anything else gives -1.
    private int classifyNumberSuffix(int i) {
        Token previousToken = i > 0 ? tokens.get(i - 1) : null;
        Token nextToken = i < tokens.size() - 1 ? tokens.get(i + 1) : null;
        boolean isInteger = tokens.get(i) instanceof Number && !(previousToken instanceof SpecialGroup);
        boolean isAnyated = nextToken instanceof BracketToken && ((BracketToken) nextToken).getInside().get(0) instanceof EndingToken;
        boolean isNextDeeperThanStartNumber = previousToken == null || (previousToken instanceof Separator) && previousToken.getType() != 3 || (previousToken instanceof BracketToken);
        boolean previousHasLowLocant = i > 1 && tokens.get(i - 2) instanceof LocantList && ((LocantList) tokens.get(i - 2)).getMaxParentIndex() == 0;
        if (!isInteger || isAnyated || !isNextDeeperThanStartNumber || previousHasLowLocant) {
            return -1;
        }
        boolean nextLocant = nextToken instanceof BracketToken;
        if (isInteger && nextLocant) {
            return 0;
        }
        if (!isInteger || i >= tokens.size() - 1 || !(tokens.get(i + 1) instanceof Separator)) {
            return -1;
        }
        return 1;
    }

    // The span covers the acid's structure length ending at index; an exact carbonic acid name
    // gets type 12, any longer acid name type 13.
    private int[] carbonicAcidRange(int index) {
        Token token = tokens.get(index);
        int datumLength = AcidGenerator.structureLength(tokens, index);
        int datumType = token.getName().equals("carbonic acid") ? 12 : 13; // or more
        return new int[]{index - datumLength + 1, index, datumType};
    }

    // Replaces a Number with a structure token of that many C characters at the same place in both
    // lists, so a 3 becomes CCC; a number followed by a poly ring system ending is left alone.
    void expandNumberToCarbons(int index) {
        if (tokens.size() <= index || !(tokens.get(index) instanceof Number)) {
            return;
        }
        //not expanding polycyclics
        if (tokens.size() > index + 1 && SuffixFactory.isPolyRingSystemEnding(tokens.get(index + 1))) {
            return;
        }
        Number number = (Number) tokens.get(index);
        StringBuilder newStructureValue = new StringBuilder();
        for (int i = 0; i < number.getData(); ++i) {
            newStructureValue.append("C");
        }

        StructureToken newStructureToken = new StructureToken(number.getName(), newStructureValue.toString());
        tokens.remove(index);
        tokens.add(index, newStructureToken);
        // The new token is placed where the number was in remainingTokens before the number is
        // removed.
        remainingTokens.add(remainingTokens.indexOf(number), newStructureToken);
        remainingTokens.remove(number);
    }


    // Structure tokens always anchor a group, tert and salt acid endings never do; a Number
    // anchors when it is a multiplier candidate, precedes a poly ring ending or has sec or tert
    // two tokens left. Other tokens fall through to isSuffixParent, which may record them as
    // candidates.
    private boolean isParentTerminal(Token currentToken, int currentIndex, ArrayList<Token> suffixMainGroups) {
        if (currentToken.getName().equals("tert") || isSaltAcidEnding(currentToken, currentIndex)) {
            return false;
        }
        if (currentToken instanceof StructureToken) {
            return true;
        } else if (currentToken instanceof Number) {
            if (isMultiplierCandidate((Number) currentToken, currentIndex)) {
                return true;
            }
            Token nextToken = currentIndex < tokens.size() - 1 ? tokens.get(currentIndex + 1) : null;
            boolean isPolycyclic = SuffixFactory.isPolyRingSystemEnding(nextToken);
            if (isPolycyclic) {
                return true;
            }
            Token previousToken = currentIndex > 1 ? tokens.get(currentIndex - 2) : null;
            if (previousToken != null && (previousToken.getName().equals("sec") || previousToken.getName().equals("tert"))) {
                return true;
            }
        }
        return isSuffixParent(currentIndex, suffixMainGroups);
    }


    // Applies only before a [SALT] ending; an ending token, or a name ending in o other than
    // hydro, directly left rules it out, and so does a separator preceded by hydrogen.
    private boolean isSaltAcidEnding(Token currentToken, int currentIndex) {
        Token nextToken = currentIndex < tokens.size() - 1 ? tokens.get(currentIndex + 1) : null;
        boolean isSalt = nextToken != null && nextToken instanceof EndingToken && ((EndingToken) nextToken).getValue().equals("[SALT]");
        if (!isSalt) {
            return false;
        }
        Token previousToken = currentIndex > 0 ? tokens.get(currentIndex - 1) : null;
        boolean isSaltEnding = previousToken != null && (previousToken instanceof EndingToken || (previousToken.getName().endsWith("o")) && !previousToken.getName().equals("hydro"));
        if (isSaltEnding) {
            return false;
        }
        Token previousPrevToken = currentIndex > 1 ? tokens.get(currentIndex - 2) : null;
        return (previousPrevToken == null || !(previousToken instanceof Separator) || !previousPrevToken.getName().equals("hydrogen"));
    }

    // Number type 2 always qualifies; type 0 qualifies before a separator and locant list or
    // before a number and ending; other numbers below 5 never do. From 5 up the number must be at
    // the start or follow a radical ending or a space, and must not be followed by a separator,
    // bracket or structure token.
    private boolean isMultiplierCandidate(Number currentNumber, int currentIndex) {
        Token nextToken = currentIndex < tokens.size() - 1 ? tokens.get(currentIndex + 1) : null;

        if (currentNumber.getType() == 2) {
            return true;
        } else if (currentNumber.getType() == 0) {
            Token nextToken2 = currentIndex < tokens.size() - 2 ? tokens.get(currentIndex + 2) : null;
            return (nextToken instanceof Separator && nextToken2 instanceof LocantList) ||
                    (nextToken instanceof Number && nextToken2 instanceof EndingToken);
        } else if (currentNumber.getData() < 5) {
            return false;
        } else { // >= 5
            Token previousToken = currentIndex > 0 ? tokens.get(currentIndex - 1) : null;
            boolean isCyclicMultiplier = !(previousToken != null && (!(previousToken instanceof EndingToken) || previousToken.getType() != EndingToken.RADICAL_ENDING) && (!(previousToken instanceof Separator) || previousToken.getType() != 3));
            boolean isLonger = !(nextToken instanceof Separator) && !(nextToken instanceof BracketToken) && !(nextToken instanceof StructureToken);
            return isCyclicMultiplier && isLonger;
        }

    }

    // An ending qualifies outright when it can be a parent, has atoms and starts the name or
    // follows a bracket; a [SALT] ending when the name has two tokens or a bracket sits two left;
    // an ide ending at the start or after a bracket unless a number or locant list sits two left.
    // Parent-capable endings that fail these tests are recorded instead.
    private boolean isSuffixParent(int currentIndex, ArrayList<Token> suffixMainGroups) {
        Token currentToken = tokens.get(currentIndex);
        boolean isEnding = currentToken instanceof EndingToken && ParserUtil.suffixCanBeParent(currentToken.getName());
        if (isEnding && (currentIndex == 0 || tokens.get(currentIndex - 1) instanceof BracketToken) && Util.atomCount(tokens.get(currentIndex).getValue()) > 0) {
            return true;
        }
        if ((currentToken instanceof EndingToken) && ((EndingToken) currentToken).getValue().equals("[SALT]") && (tokens.size() == 2 || (currentIndex > 1 && tokens.get(currentIndex - 2) instanceof BracketToken))) {
            return true;
        }
        if ((currentToken instanceof EndingToken) && currentToken.getName().endsWith("ide") && (currentIndex == 0 || (tokens.get(currentIndex - 1) instanceof BracketToken))
                && (currentIndex < 2 || !(tokens.get(currentIndex - 2) instanceof Number) && !(tokens.get(currentIndex - 2) instanceof LocantList))) {
            return true;
        }
        if (isEnding) {
            suffixMainGroups.add(0, currentToken);
        }
        return false;
    }


    // Widens the anchor into a full group span: the hetero chain range comes first, then the first
    // matching pattern sets new bounds and a type code, a tert or sec prefix is added in front,
    // and fused phenyl tokens may be rewritten last.
    private int[] findGroupBounds(int currentGroup, Structure multiRoot) {
        int[] bounds = findHeteroChainRange(tokens, currentGroup);
        currentGroup = bounds[0];

        Token currentToken = tokens.get(currentGroup);
        Token nextToken = currentGroup < tokens.size() - 1 ? tokens.get(currentGroup + 1) : null;
        Token previousToken = currentGroup > 0 ? tokens.get(currentGroup - 1) : null;
        Token previousPrevToken = currentGroup > 1 ? tokens.get(currentGroup - 2) : null;
        // A space with a [MOLECULAR] token before it makes a three-token span of type 20.
        if ((previousToken instanceof Separator) && ((Separator) previousToken).getType() == 3 && previousPrevToken != null && previousPrevToken.getValue().equals("[MOLECULAR]")) { //mixture pattern
            bounds[0] = currentGroup - 2;
            bounds[1] = currentGroup;
            bounds[2] = 20;
        } else if (currentToken.getValue().equals("[ANNULENE]")) {
            // An [ANNULENE] token takes the two tokens before it, plus a benzo token before those,
            // as type 19.
            bounds[0] = currentGroup - 2;
            bounds[1] = currentGroup;
            bounds[2] = 19;
            if (tokens.get(bounds[0] - 1).getName().equals("benzo")) {
                --bounds[0];
            }
        } else if (previousToken instanceof StructureToken && ((StructureToken) previousToken).getValue().equals("[EPI]")) {
            bounds[0] = currentGroup - 1;
            bounds[1] = currentGroup;
            bounds[2] = 26;

        } else if (findEpiEnding(currentGroup) > 0) {
            int endingIndex = findEpiEnding(currentGroup);
            bounds[0] = currentGroup;
            bounds[1] = endingIndex;
            bounds[2] = 26;

        } else if (currentToken instanceof Number && nextToken != null && SuffixFactory.isPolyRingSystemEnding(nextToken)) {
            bounds[0] = currentGroup;
            bounds[1] = currentGroup + 1;
            bounds[2] = 16;
        } else if (currentToken instanceof EndingToken && currentToken.getValue().equalsIgnoreCase("[SALT]")) { //ACID SALT PATTERN
            // For an acid salt the span is only the token just before the [SALT] ending.
            bounds[0] = currentGroup - 1;
            bounds[1] = currentGroup - 1;
            bounds[2] = 0;
        } else if (currentGroup > 1 && tokens.get(currentGroup - 1) instanceof LocantList && tokens.get(currentGroup - 1).getType() == 0 && tokens.get(currentGroup - 2) instanceof SpecialGroup) {
            bounds[0] = currentGroup - 2;
            SpecialGroup specialGroup = (SpecialGroup) tokens.get(currentGroup - 2);
            if (specialGroup.getType() == 1) {
                bounds[2] = 1;
                --bounds[0];
            } else if (specialGroup.getType() == 0) {
                bounds[2] = 2;
                if (currentGroup > 2 && tokens.get(currentGroup - 3) instanceof Number && tokens.get(currentGroup - 3).getType() != 2) {
                    --bounds[0];
                }
            }
            if (currentGroup > 2 && (tokens.get(currentGroup - 1).getClass() == Number.class)) {
                --bounds[0];
            }
        } else if (currentGroup > 0 && (tokens.get(currentGroup - 1).getClass() == SpecialGroup.class)) {
            // A SpecialGroup directly before the anchor joins the span as type 1, and a following
            // ine token is taken too.
            bounds[2] = 1;
            --bounds[0];
            Token possibleIne = tokens.size() > currentGroup + 1 ? tokens.get(currentGroup + 1) : null;
            if (possibleIne != null && possibleIne.getName().equals("ine")) {
                ++bounds[1];
            }
        } else if (currentGroup > 0 && tokens.get(currentGroup).getName().equals("carbonate") && (tokens.get(currentGroup - 1) instanceof Number)) {
            bounds[0] = currentGroup - 1;
            bounds[2] = 18;
        } else if (currentGroup > 0 && currentToken.getName().equals("oxy") && Util.isCharbonChain(previousToken.getValue()) && !(previousPrevToken instanceof SpecialGroup)) {
            // A carbon chain before an oxy anchor joins it as type 6 unless a SpecialGroup
            // precedes the chain.
            bounds[0] = --bounds[0];
            bounds[2] = 6;
        } else if (tokens.get(currentGroup).getName().endsWith("ate")) {
            bounds[2] = 10;
        } else if (currentGroup > 0 && tokens.get(currentGroup).getName().equalsIgnoreCase("sulfinyl")) {
            bounds = sulfinylRange(currentGroup);
        } else if (isBisPattern(currentGroup)) {
            bounds = new int[]{currentGroup - 3, currentGroup, 17};
        } else if (isMethyleneYl(currentGroup)) {
            bounds = new int[]{currentGroup - 1, currentGroup + 1, 28};
        } else if (currentGroup > -1 && tokens.get(currentGroup) instanceof StructureToken && bounds[2] != 5) { // e.g. H2
            bounds = structureRange(currentGroup);
        }
        // A tert or sec token with a separator after it is pulled in front; for sec a following yl
        // token is also taken.
        if (bounds[0] > 1 && tokens.get(bounds[0] - 1) instanceof Separator && tokens.get(bounds[0] - 2).getName().equals("tert")) {
            bounds[0] = bounds[0] - 2;
        } else if (bounds[0] > 1 && tokens.get(bounds[0] - 1) instanceof Separator && tokens.get(bounds[0] - 2).getName().equals("sec")) {
            bounds[0] = bounds[0] - 2;
            if (bounds[1] < tokens.size() && tokens.get(bounds[1] + 1).getName().equals("yl")) { // butanylidene
                bounds[1] = bounds[1] + 1;
            }
        }
        replaceFusedPhenyl(bounds);
        return bounds;
    }

    // True for a meth token followed by a token starting with ylen and preceded by a Number.
    private boolean isMethyleneYl(int currentGroup) {

        if (!tokens.get(currentGroup).getName().equals("meth")) {
            return false;
        }
        if (currentGroup < tokens.size() && tokens.get(currentGroup + 1).getName().startsWith("ylen")) {
            return currentGroup > 0 && tokens.get(currentGroup - 1) instanceof Number;

        }
        return false;
    }

    // Rewrites two phen or benz patterns in place: a polyphene becomes one ending token spanning
    // from the number as type 16, and a biphenyl's number, ring and yl tokens become one structure
    // token. The list then shrinks by two, which parseGroup absorbs through its size check.
    private void replaceFusedPhenyl(int[] bounds) {
        if (isPolyphenePattern(bounds)) {
            Token polyPhene = new EndingToken("phene", "[POLY_PHENE]");
            removeTokenAt(bounds[0]);
            tokens.remove(bounds[0]);
            tokens.add(bounds[0], polyPhene);
            --bounds[0];
            bounds[2] = 16;
        } else if (isBiphenylPattern(bounds)) {

            StructureToken biphenyl = new StructureToken("biphenyl", "c1ccc(cc1)c1ccccc1 |$4;3;2;1;6;5;1';2';3';4';5';6'$|");
            removeTokenRange(new int[]{bounds[0] - 1, bounds[0] + 1});
            tokens.remove(bounds[0] - 1);
            tokens.remove(bounds[0] - 1);
            tokens.remove(bounds[0] - 1);
            tokens.add(bounds[0] - 1, biphenyl);
            // The new token stands where the number stood, so both bounds move left by one and
            // point at it.
            --bounds[0];
            --bounds[1];
        }
    }

    // Requires a single phen or benz token of type 0 with a Number of at least 3 before it and a
    // separator plus locant list after it.
    private boolean isPolyphenePattern(int[] bounds) {
        if (!isPhenBenzAt(bounds)) {
            return false;
        }
        if (!(tokens.get(bounds[0] - 1) instanceof Number) || ((Number) tokens.get(bounds[0] - 1)).getData() < 3) {
            return false;
        }

        if (bounds[0] < tokens.size() - 2 && tokens.get(bounds[0] + 1) instanceof Separator && tokens.get(bounds[0] + 2) instanceof LocantList) {
            return true;
        } else {
            return false;
        }
    }

    // Requires the number 2 before a single phen or benz token and yl after it. With nothing
    // parsed yet, or a parsed structure without parent, a single non-stereo locant before the
    // number is enough. An acid ending after yl rules the pattern out when the ring is the second
    // token or a separator precedes the number. Otherwise a radical or ylen ending after yl, or
    // nothing parsed yet with no locant or one of parent index 0, accepts it.
    private boolean isBiphenylPattern(int[] bounds) {
        if (!isPhenBenzAt(bounds)) {
            return false;
        }
        if (!(tokens.get(bounds[0] - 1) instanceof Number) || !tokens.get(bounds[0] - 1).getValue().equals("2")) {
            return false;
        }

        if (!tokens.get(bounds[0] + 1).getName().equals("yl")) {
            return false;
        }

        int afterIndex = bounds[0] + 2;
        if (afterIndex < tokens.size() && tokens.get(afterIndex) instanceof Separator) {
            ++afterIndex;
        }
        boolean beforeLocant = bounds[0] > 2 && tokens.get(bounds[0] - 2) instanceof Separator && tokens.get(bounds[0] - 3) instanceof LocantList;
        LocantList beforeLocants = beforeLocant ? (LocantList) tokens.get(bounds[0] - 3) : null;
        if (!(currentStructure != null && currentStructure.getParent() != null || beforeLocants == null || beforeLocants.size() != 1 ||
                beforeLocants.getLocant(0) instanceof StereoNumber)) {
            return true;
        }

        boolean afterVinyl = afterIndex < tokens.size() && tokens.get(afterIndex) instanceof EndingToken && tokens.get(afterIndex).getType() == EndingToken.ACID_ENDING
                && !tokens.get(afterIndex).getValue().startsWith("&");
        boolean beforeVinyl = bounds[0] > 1 && tokens.get(bounds[0] - 2) instanceof Separator;
        if (afterVinyl && (bounds[0] == 1 || beforeVinyl)) {
            return false;
        }
        boolean afterPentalene = (bounds[0] < tokens.size() - 2 && tokens.get(bounds[0] + 2) instanceof EndingToken && (tokens.get(bounds[0] + 2).getType() == EndingToken.RADICAL_ENDING || tokens.get(bounds[0] + 2).getName().startsWith("ylen")));
        boolean beforeAnthrene = currentStructure == null && (!beforeLocant || (beforeLocants.getMaxParentIndex() == 0));

        return afterPentalene || beforeAnthrene;
    }

    // The span must be one token of type 0 at an index above 0, named phen or benz.
    private boolean isPhenBenzAt(int[] bounds) {
        return (bounds[0] > 0) && bounds[0] < tokens.size() && bounds[2] == 0 && bounds[0] == bounds[1]
                && (tokens.get(bounds[0]).getName().equals("phen") || tokens.get(bounds[0]).getName().equals("benz"));

    }

    // Scans right from the anchor; the first structure token or ending decides: an ending whose
    // value ends in [EPI] returns its index, anything else -1.
    private int findEpiEnding(int currentGroup) {
        for (int i = currentGroup + 1; i < tokens.size(); ++i) {
            Token curToken = tokens.get(i);
            if ((curToken instanceof EndingToken) && curToken.getValue().endsWith("[EPI]")) {
                return i;
            } else if ((curToken instanceof StructureToken) || (curToken instanceof EndingToken)) {
                return -1;
            }
        }
        return -1;
    }

    // Needs a structure token preceded by Number, hyphen and locant list. With 2 the structure
    // must be the last token and the list must be of type 2 with two locants of parent indices 0
    // and 1; with another number n the list must be of type 3 with n - 1 locants, so 3 needs 2.
    private boolean isBisPattern(int currentGroup) {
        if (!(tokens.get(currentGroup) instanceof StructureToken) || currentGroup <= 2 || !(tokens.get(currentGroup - 1) instanceof Number)
                || !(tokens.get(currentGroup - 2) instanceof Separator) || !(tokens.get(currentGroup - 3) instanceof LocantList)) {
            return false;
        }
        Number number = (Number) tokens.get(currentGroup - 1);
        Separator separator = (Separator) tokens.get(currentGroup - 2);
        LocantList locants = (LocantList) tokens.get(currentGroup - 3);
        if (separator.getType() != 2) {
            return false;
        }
        if (number.getData() == 2) {
            if (tokens.size() - currentGroup > 1) {
                return false;
            }
            if (locants.getType() != 2 || locants.size() != 2) {
                return false;
            }
            for (int i = 0; i < locants.size(); i++) {
                if (locants.getLocant(i).getParent() != i) {
                    return false;
                }
            }
        } else {
            if ((locants.getType() != 3 || locants.size() != number.getData() - 1)) {
                return false;
            }
        }
        return true;
    }

    // A carbon chain structure token directly before sulfinyl, or one followed by an ending with
    // empty value, joins the span as type 14; otherwise sulfinyl stands alone as type 0.
    private int[] sulfinylRange(int currentGroup) {
        int[] sulfinylBounds = {currentGroup, currentGroup, 0};

        if (currentGroup > 0 && tokens.get(currentGroup - 1) instanceof StructureToken) {
            if (Util.isCharbonChain(((StructureToken) tokens.get(currentGroup - 1)).getValue())) {
                --sulfinylBounds[0];
                sulfinylBounds[2] = 14;
            }
        } else if (currentGroup > 1 && (tokens.get(currentGroup - 1) instanceof EndingToken) && (tokens.get(currentGroup - 2) instanceof StructureToken)) {
            EndingToken ending = (EndingToken) tokens.get(currentGroup - 1);
            StructureToken carbon = (StructureToken) tokens.get(currentGroup - 2);
            if (ending.getValue().equals("") && Util.isCharbonChain(carbon.getValue())) {
                sulfinylBounds[0] = sulfinylBounds[0] - 2;
                sulfinylBounds[2] = 14;
            }
        }
        return sulfinylBounds;
    }

    // Starts from the single token, takes a number before amin or oxim names not ending in o, then
    // checks in order for a ring numbering, an anthrene after a heteroatom (type 7), a pheno-ine
    // component (type 8), a benzo-fused component (type 9) and a Hantzsch-Widman system (type 11).
    // A fusion locant then overrides with type 23 unless the span ends on a heteroatom structure
    // token.
    private int[] structureRange(int currentGroup) {
        int[] stuctureBounds = {currentGroup, currentGroup, 0};
        StructureToken currentStructureToken = (StructureToken) tokens.get(currentGroup);
        boolean canContainLocants = false;
        if ((ParserUtil.isStructureNamedAs(tokens, currentGroup, "amin") || ParserUtil.isStructureNamedAs(tokens, currentGroup, "oxim")) && currentGroup > 0
                && !currentStructureToken.getName().endsWith("o") && tokens.get(currentGroup - 1) instanceof Number) {
            --stuctureBounds[0];
        }
        int numberingStart;
        if ((numberingStart = findNumberingStart(tokens, stuctureBounds)) > -1) {
            stuctureBounds[0] = numberingStart;
            stuctureBounds[2] = 0;
        } else if (IUPACParser.isAnthrene(currentStructureToken.getName()) && currentGroup > 0) { // ANTHRACENE TETRAACETATE
            Token previousToken = tokens.get(currentGroup - 1);
            if (previousToken instanceof StructureToken && Util.heteroAtom(previousToken.getValue())) {
                stuctureBounds[2] = 7;
                stuctureBounds[0] = currentGroup - 1;
            }

        } else {
            int phenoStart;
            if ((phenoStart = ParserUtil.isPhenoIneComponent(tokens, currentGroup)) > 0) {
                stuctureBounds[2] = 8;
                stuctureBounds[0] = currentGroup - phenoStart;
                stuctureBounds[1] = Math.min(currentGroup + 1, tokens.size() - 1);
            } else {
                int fusionStart;
                if ((fusionStart = ParserUtil.isBenzoFusedComponent(tokens, currentGroup)) > 0) {
                    stuctureBounds[2] = 9;
                    stuctureBounds[0] = currentGroup - fusionStart;
                    if (currentGroup < tokens.size() - 1 && (!(tokens.get(currentGroup + 1) instanceof Separator))) {
                        stuctureBounds[1] = currentGroup + 1;
                    }
                } else {
                    int hantzschWidmanStart;
                    if ((hantzschWidmanStart = ParserUtil.isHantzschWidmanSystem(tokens, currentGroup)) > -1) {
                        stuctureBounds[2] = 11;
                        stuctureBounds[0] = currentGroup - hantzschWidmanStart;
                        stuctureBounds[1] = currentGroup + 1;
                    }
                }
            }
        }
        int fusionLocantIndex;
        if ((fusionLocantIndex = ParserUtil.getFusedLocantIndex(tokens, currentGroup)) > -1 && !(tokens.get(stuctureBounds[1]) instanceof StructureToken && Util.heteroAtom(tokens.get(stuctureBounds[1]).getValue()))) {
            stuctureBounds[0] = ParserUtil.getDashOrBracerIndex(tokens, fusionLocantIndex) + 1;
            stuctureBounds[2] = 23;
        }


        return stuctureBounds;
    }

    // Looks for a numbering directly before the group, or two tokens before with a separator
    // between; it must start with a SimpleLocant. A single locant with yl after the group is
    // refused unless the group is tol, and the numbering is accepted only for a ring with hetero
    // atom, double bond, substituent or matching R-group locant. Returns the numbering's index, or
    // -1.
    private int findNumberingStart(ArrayList<Token> tokenSequence, int[] tokenGroup) {
        int currentIndex = tokenGroup[0];
        Token locantsToken = null;
        currentIndex = currentIndex > 1 && (tokenSequence.get(currentIndex - 1) instanceof Separator) ? currentIndex - 2 : --currentIndex;
        boolean hasNumbering = currentIndex > -1 && Util.isNumbering(locantsToken = tokenSequence.get(currentIndex))
                && Util.getNumbering(locantsToken).getLocant(0) instanceof SimpleLocant;
        if (!hasNumbering) {
            return -1;
        }
        LocantList tempNumbering = hasNumbering ? Util.getNumbering(locantsToken) : new LocantList();
        if (!tokenSequence.get(tokenGroup[0]).getName().equals("tol") && tempNumbering.size() == 1 && tokenGroup[1] < tokenSequence.size() - 1
                && tokenSequence.get(tokenGroup[1] + 1).getName().equals("yl")) {
            return -1;
        }
        if (ParserUtil.isRingSystemWithHeteroAtom(tokenSequence, tokenGroup[0])
                || ParserUtil.isRingSystemWithdoubleBond(tokenSequence, tokenGroup[0])
                || ParserUtil.isRingSystemWithSubstituent(tokenSequence, tokenGroup[0])
                || isRGroupLocant(tokenSequence, tokenGroup[0], tempNumbering.getLocant(0))) {
            return currentIndex;
        }
        //e.g. 2(1H)-ol
        return -1;
    }

    // Only checked before any structure is parsed or while the current structure is an Amine; the
    // candidate's value must contain RGroup, and a throw-away SimpleStructure built from it tests
    // the locant.
    private boolean isRGroupLocant(ArrayList<Token> tokens, int mainGroupIndex, Locant firstLocant) {
        if ((currentStructure != null && !(currentStructure instanceof Amine)) || mainGroupIndex < 0 || !(tokens.get(mainGroupIndex) instanceof StructureToken) || !(firstLocant instanceof SimpleLocant)) {
            return false;
        }
        StructureToken candidate = (StructureToken) tokens.get(mainGroupIndex);
        if (candidate.getValue().indexOf("RGroup") < 0) {
            return false;
        }
        return new SimpleStructure(candidate.getValue(), candidate.getName()).hasLocant(firstLocant);
    }

    // Returns the anchor alone with type 0 unless it is a hetero chain atom followed, past hyphens
    // and locants, by a hetero ending, or has a name fitting ane or ene, or is the last token. A
    // hetero chain atom before it is then included, and a Number before that gives type 5 starting
    // at the number, except after a hyphen and a multi-locant list once a structure exists.
    private int[] findHeteroChainRange(ArrayList<Token> tokens, int currentGroup) {
        int[] bounds = {currentGroup, currentGroup, 0};
        Token beforeToken = currentGroup > 0 ? tokens.get(currentGroup - 1) : null;
        Token currentToken = tokens.get(currentGroup);
        Token nextToken = currentGroup < tokens.size() - 1 ? tokens.get(currentGroup + 1) : null;
        //skip hyphens and locants
        int j = currentGroup + 1;
        while (j < tokens.size() && (nextToken.getValue().equals("-") || nextToken instanceof LocantList)) {
            nextToken = tokens.get(j++);
        }
        if (!ParserUtil.isHeteroChainAtom(currentToken) || !(ParserUtil.isHeteroEnding(nextToken) || ParserUtil.endingFits("ane", currentToken.getName()) ||
                ParserUtil.endingFits("ene", currentToken.getName()) || currentGroup >= tokens.size() - 1)) {
            return bounds;
        } else if (ParserUtil.isHeteroChainAtom(beforeToken)) {
            --currentGroup;
            currentToken = tokens.get(currentGroup);
        }
        Token numberBeforeToken = currentGroup > 0 ? tokens.get(currentGroup - 1) : null;
        if (numberBeforeToken instanceof Number && ParserUtil.isHeteroChainAtom(currentToken) &&
                (!ParserUtil.isVIAAtom(currentToken.getValue()) || ParserUtil.endingFits("ane", currentToken.getName()) ||
                        ParserUtil.endingFits("ene", currentToken.getName()))) {
            --currentGroup;
            Token nextPrevToken = currentGroup > 1 ? tokens.get(currentGroup - 1) : null;
            Token nextPrevPrevToken = currentGroup > 1 ? tokens.get(currentGroup - 2) : null;
            if (currentStructure == null || !(nextPrevToken instanceof Separator) || nextPrevToken.getType() != 2
                    || !(nextPrevPrevToken instanceof LocantList) || ((LocantList) nextPrevPrevToken).size() <= 1) {
                bounds[2] = 5;
                bounds[0] = currentGroup;
            }
        }
        return bounds;
    }

    // Handles only SpecialGroup type 0: a number before and separator after gives type 3 from the
    // number; a locant list one or two tokens before a separator and the group, with a number
    // after, gives type 4 from the list; other cases give type 3. The span must end in a bracket,
    // after an optional hyphen, or the type becomes -1. Other SpecialGroup types give -1.
    private static int[] findSpecialGroups(ArrayList<Token> tokens, int index, ArrayList<Token> endings) {
        int[] range = new int[3];
        range[0] = index;
        if (((SpecialGroup) tokens.get(index)).getType() == 0) {
            if (index > 0 && !(tokens.get(index - 1).getType() == 2) &&
                    tokens.get(index - 1) instanceof Number && tokens.get(index + 1) instanceof Separator) { //dimethyl, methyl
                --range[0];
                range[2] = 3;
            } else if (index > 1 && tokens.get(index - 1) instanceof Separator && tokens.get(index - 2) instanceof LocantList
                    && tokens.get(index + 1) instanceof Number && !(tokens.get(index + 1).getType() == 2)) { // 1,1 dimethyl ether
                range[0] = range[0] - 2;
                range[2] = 4;
                ++index;
            } else if (index > 2 && tokens.get(index - 2) instanceof Separator && tokens.get(index - 3) instanceof LocantList
                    && tokens.get(index + 1) instanceof Number && !(tokens.get(index + 1).getType() == 2)) { // 1,1 dimethyl ether
                range[0] = range[0] - 3;
                range[2] = 4;
                ++index;
            } else {
                range[2] = 3;
            }
            if ((tokens.get(index + 1) instanceof Separator) && ((Separator) tokens.get(index + 1)).getType() == 2) {
                ++index;
            }
            if (!(tokens.get(index + 1) instanceof BracketToken)) {
                range[2] = -1;
            } else {
                range[1] = index + 1;
            }
        } else {
            range[2] = -1;
        }
        return range;
    }


    // Pairs a structure with angle stereo locants until assignStereoLocants finds a holder.
    class StereoInfo {
        StereoInfo(Structure currentStructure, LocantList angleLocants) {
            this.structure = currentStructure;
            this.locants = angleLocants;
        }

        Structure structure;
        LocantList locants;

        Structure getStructure() {
            return structure;
        }

        LocantList getLocants() {
            return locants;
        }
    }

    // When true, the groups being parsed and every tree change are printed to standard output.
    public static boolean debug = false;

    @Override
    public String toString() {
        return tokens.toString();
    }

    // Three pointers that steer attachment: mainRoot is the default parent at this level, current
    // is the node the next group attaches under, and topStructure is the outermost structure once
    // the root has been wrapped or moved, which parseSequence returns.
    class NodeSet {
        Structure mainRoot;
        Structure topStructure;
        Structure current;

        Structure getMainRoot() {
            return mainRoot;
        }

        void setMainRoot(Structure mainRoot) {
            this.mainRoot = mainRoot;
        }

        Structure getTopStructure() {
            return topStructure;
        }

        void setTopStructure(Structure topStructure) {
            this.topStructure = topStructure;
        }

        Structure getCurrent() {
            return current;
        }

        void setCurrent(Structure current) {
            this.current = current;
        }

        @Override
        public String toString() {
            return "" + current + " " + mainRoot + " " + topStructure;
        }
    }
}
