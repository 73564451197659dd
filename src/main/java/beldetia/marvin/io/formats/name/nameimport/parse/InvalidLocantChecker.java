/*
 * Rewrites a parsed name tree so that substituents whose locants do not fit the structure they
 * hang on are moved or reinterpreted. checkTree runs two passes in a fixed order.
 * relocateSubstituents first lifts Greek-letter-locanted substituents to the grandparent when the
 * grandparent's value mentions alpha/beta, or when it has a qualifying suffix or "acid" name that
 * the parent lacks. processLocants then walks the tree bottom-up, and resolveLocant either moves
 * mismatched substituents upward through relocateGroup and its helpers or turns the locant into a
 * "yl" suffix. The changed flag and the processedStructures map are shared by both passes.
 */
package beldetia.marvin.io.formats.name.nameimport.parse;

import beldetia.marvin.io.formats.name.nameimport.NameImportException;
import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.lex.data.AzaLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.marvin.io.formats.name.nameimport.parse.data.HeteroAtom;
import beldetia.marvin.io.formats.name.nameimport.parse.data.SimpleStructure;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Suffix;
import beldetia.marvin.io.formats.name.nameimport.parse.data.SuffixFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;

/*
 * Moves substituents whose locants do not fit their parent to a structure where
 * they fit, or turns such locants into radical suffixes.
 */

public class InvalidLocantChecker implements Refactoring<Structure> {

    /**
     * Reset at the start of checkTree and set by the tree edits below; its final value is what
     * checkTree returns.
     */
    private boolean changed = false;
    /**
     * When false, checkTree leaves the tree untouched and reports no change.
     */
    private boolean isEnabled;
    /**
     * Parents that relocateGroup has found to be mono-atomic chains. The map is keyed by identity,
     * so distinct but equal nodes are tracked separately, and it is recreated before each
     * processLocants pass.
     */
    private IdentityHashMap<Structure,Boolean> processedStructures;

    public InvalidLocantChecker(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }


    @Override
    public boolean checkTree(Structure tree) {
        if(!isEnabled) {
            return false;
        }
        changed = false;
        // Relocation runs first so that substituents lifted here are afterwards checked against
        // their new parent by processLocants.
        relocateSubstituents(tree);
        // A fresh map keeps marks from an earlier tree out of this run.
        processedStructures = new IdentityHashMap<Structure, Boolean>();
        processLocants(tree);
        return changed;
    }


    private void relocateSubstituents(Structure parent) {
        // Children are handled first (post-order), so deeper levels are settled before this level
        // is examined.
        for(int i=0, count=parent.substituentCount(); i<count; ++i) {
            relocateSubstituents(parent.getSubstituent(i));
        }

        boolean hasGreekLetterOnParent = hasAlphaOrBeta(parent.getParent());
        // The acidic condition counts only when the parent itself does not already qualify.
        boolean hasAcidicOnParent = hasAcidicGroup(parent.getParent()) && !hasAcidicGroup(parent); //has itself

        // A root has no grandparent to receive anything.
        if(parent.isRoot() || !(hasGreekLetterOnParent || hasAcidicOnParent)) {
            return;
        }

        // Candidates are collected first and moved in a second loop, so the list being iterated is
        // not modified during iteration.
        ArrayList<Structure> greekLocanted = new ArrayList<Structure>();
        for(Structure substituent : parent.getSubstituentList()) {
            if(hasGreekLetter(substituent)) {
                greekLocanted.add(substituent);
            }
        }
        for(Structure substituent : greekLocanted) {
            // With only the acidic condition, every Greek-locanted substituent moves. When the
            // grandparent mentions alpha/beta, only those whose first locant text occurs in the
            // grandparent's value move.
            if( (hasAcidicOnParent && !hasGreekLetterOnParent) ||
                    parentMatches(parent.getParent(), substituent.getLocantInParent().getLocant(0).toString()) ) {
                parent.removeSubstituent(substituent);
                parent.getParent().addSubstituent(substituent);
                changed = true;
            }
        }
    }


    private boolean hasAcidicGroup(Structure parent) {
        if(parent == null) {
            return false;
        }
        String name = parent.getName();
        // A name containing "sulf" never qualifies, whatever suffixes it has.
        if(name != null && name.contains("sulf")) { //sulf* compounds are skipped
            return false;
        }
        for(Suffix suffix : parent.getSuffixList()) {
            // Suffix types 0, 1 and 5 are the ones that qualify.
            if(suffix.getType() == 0 || suffix.getType() == 5 || suffix.getType() == 1) {
                return true;
            }
        }
        if(name != null && name.contains("acid")) {
            return true;
        }
        return false;
    }


    private boolean hasGreekLetter(Structure substituent) {
        if(!substituent.hasLocant()) {
            return false;
        }
        return substituent.getLocantInParent().getLocant(0).isGreekLetter();
    }


    private boolean parentMatches(Structure parentOfParent, String locant) {
        // Substring test done with a regex, with the locant text placed between two wildcards.
        return parentOfParent instanceof SimpleStructure && ((SimpleStructure) parentOfParent).getValue().matches(".*"+locant+".*");
    }


    private boolean hasAlphaOrBeta(Structure parent) {
        return parent instanceof SimpleStructure && ((SimpleStructure) parent).getValue().matches(".*(alpha|beta).*");
    }


    private int processLocants(Structure parent) {
        // The count is re-read each iteration because moves from below may append children here;
        // appended children are then processed at this level. A negative return means entries were
        // removed from this list, and adding it to i steps back so shifted siblings are not
        // skipped. For example, at i=2 a return of -1 gives i=1, then ++i revisits index 2. The
        // i>=0 guard ends the loop if a larger group removal drives the index below zero.
        for(int i=0; i<parent.substituentCount() && i>=0; ++i) {
            i += processLocants(parent.getSubstituent(i));
        }
        return resolveLocant(parent, false);
    }


    private int resolveLocant(Structure structure, boolean parentReversed) {
        // parentReversed is set only when relocateGroup pushed a locant up to this structure; a
        // root then has nowhere further to pass it.
        if(parentReversed && structure.getParent() == null) {
            throw new NameImportException("Invalid numbering.");
        }
        if(structure.getParent() instanceof HeteroAtom) {
            throw new NameImportException("Name cannot be recognized.");
        }
        // Heteroatoms, unlocanted structures and empty simple values need no resolution and report
        // no index change.
        if(structure == null || (structure instanceof HeteroAtom) || !structure.hasLocant()) {
            return 0;
        }
        if(structure instanceof SimpleStructure && ((SimpleStructure) structure).getValue().length() == 0) {
            return 0;
        }
        // A root's own locants are handled separately, as possible radical positions of its
        // substituents.
        if(structure.getParent() == null) {
            assignRadicalLocants(structure, parentReversed);
            return 0;
        }
        // Multi-locant lists are left as they are.
        if(structure.getLocantInParent().size() > 1) {
            return 0;
        }
        // A parent with one of these names forces relocation even when the locant matches.
        HashSet<String> acylNames = new HashSet<String>();
        acylNames.add("carbonyl");
        acylNames.add("sulfinyl");
        acylNames.add("sulfonyl");

        Structure parent = structure.getParent();
        // Non-simple parents get an empty name, so the name tests below never match them.
        String parentString = parent instanceof SimpleStructure ? ((SimpleStructure) parent).getName() : "";

        Locant locant;
        if(structure.hasLocant()) {
            locant = structure.getLocantInParent().getLocant(0);
        } else {
            locant = null;
        }

        if(structure instanceof SimpleStructure && parent instanceof SimpleStructure && Util.atomCount(((SimpleStructure) structure).getValue()) == 1) {
            // A one-atom substituent hands its hydro entries to the parent. Index 0 is read each
            // time because every removal shifts the rest down.
            for(int i=0, count=structure.hydroCount(); i<count; ++i) { //move hydrogens of a one-atom substituent to its parent
                parent.addHydro(structure.getHydro(0));
                structure.removeHydro(0);
                changed = true;
            }
        }

        // Relocation is triggered by a locant the parent lacks, or by an acyl parent. It is
        // skipped when both this substituent and its preceding sibling are space-separated.
        if((!matchesLocant(parent, locant) || acylNames.contains(parentString)) && isSpaceSeparatedFrom(structure, parent)) {
            ArrayList<Structure> radicalSubstituents = new ArrayList<Structure>();
            radicalSubstituents.add(structure);
            // Following siblings that are clones of this substituent join the group so that
            // multiplied substituents move together; collection stops at the first non-clone.
            for(int i=parent.indexOf(structure)+1; i<parent.substituentCount(); ++i) {
                if(parent.getSubstituent(i).getCloneOf() != null && parent.getSubstituent(i).isCloneOf(structure)) {
                    radicalSubstituents.add(parent.getSubstituent(i));
                } else {
                    break;
                }
            }
            // The returned adjustment flows back to processLocants' loop index.
            return relocateGroup(radicalSubstituents, parent, acylNames);

        } else if(isRadicalNumbering(parent, structure, locant, parentString)) {
            // The substituent's locant list becomes the suffix's locants and is then removed from
            // the substituent itself.
            Suffix suf = SuffixFactory.createSuffix("|", "yl", structure.getLocantInParent(), 1, 2);
            structure.addSuffix(suf);
            structure.setLocantInParent((LocantList) null);
            changed = true;
        }
        return 0;
    }


    /**
     * Returns false only when this substituent and its previous sibling are both space-separated;
     * the first child or a non-space-separated child always returns true.
     */
    private boolean isSpaceSeparatedFrom(Structure substituentToInvestigate, Structure parent) {
        if(!substituentToInvestigate.isSpaceSeparated()) {
            return true;
        }
        int indexOfSubstituent = parent.indexOf(substituentToInvestigate);
        if(indexOfSubstituent < 1) {
            return true;
        }
        return !parent.getSubstituent(indexOfSubstituent - 1).isSpaceSeparated();
    }


    private boolean matchesLocant(Structure structure, Locant locant) {
        // A non-root "oxy" never matches, which forces relocation for its substituents.
        if(!structure.isRoot() && "oxy".equals(structure.getName())) {
            return false;
        }
        if(structure.hasLocant(locant))  {
            return true;
        }
        if(locant.isGreekLetter()) {
            // A Greek-letter locant is retried as a numeric locant, keeping the same parent index.
            int n = Util.greekLetterToNumbering(locant.getValue());
            return structure.hasLocant(new SimpleLocant(n, locant.getParent()));
        }
        return false;
    }


    /**
     * There are two cases. A space-separated substituent qualifies when the parent lacks the
     * locant and the substituent already has a radical suffix. A sole non-space-separated
     * substituent qualifies only under all of the conditions listed below, including an "acet"
     * parent name and no radical suffix on the parent.
     */
    private static boolean isRadicalNumbering(Structure parent, Structure substituent, Locant locant, String parentName) {
        if(substituent.isSpaceSeparated()) {
            return !parent.hasLocant(locant) && substituent.getFirstRadicalSuffixIndex() > -1;
        } else if(parent.substituentCount() == 1) {
            return locant instanceof SimpleLocant &&
                parentName.indexOf("acet") >= 0 &&
                !(substituent instanceof SimpleStructure && substituent.getName().endsWith("oxy")) &&
                !substituent.isRoot &&
                substituent instanceof SimpleStructure &&
                substituent.hasLocant(locant) &&
                substituent.getLocantInParent().size() == 1 &&
                parent.getFirstRadicalSuffixIndex() < 0;
        }
        return false;
    }


    /**
     * Applies only when a root's locant list has exactly one locant per substituent. Each locant
     * then becomes a "yl" suffix on the substituent at the same position: with locants [2,3] and
     * two substituents, the first substituent gets a suffix at 2 and the second at 3.
     */
    private void assignRadicalLocants(Structure root, boolean parentReversed) {
        if(parentReversed || root.getParent() != null) {
            return;
        }
        LocantList locantList = root.getLocantInParent();
        if(locantList != null && locantList.size() == root.substituentCount()) {
            if(root instanceof SimpleStructure && ((SimpleStructure) root).getType() == 1) {
                return;
            }
            for(int i=0; i<root.substituentCount(); ++i) {
                Locant lct = locantList.getLocant(i);
                // For the test, the locant's parent index is cleared to 0 and then restored on
                // both exit paths, so the root's list is unchanged if the conversion is abandoned.
                int parentMemory = lct.getParent();
                lct.setParent(0);
                // Conversion is abandoned as soon as a substituent already has its own locant or
                // does not have this position.
                if(root.getSubstituent(i).hasLocant() || !root.getSubstituent(i).hasLocant(lct)) {
                    lct.setParent(parentMemory);
                    return;
                }
                lct.setParent(parentMemory);
            }
            // The root's list is removed before the suffixes are added; its locants are reused in
            // the new per-substituent lists.
            root.setLocantInParent((LocantList) null);
            for(int i=0; i<root.substituentCount(); ++i) {
                LocantList locants = new LocantList();
                locants.tryAddLocant(locantList.getLocant(i));
                Suffix suf = SuffixFactory.createSuffix("|", "yl", locants, 1, 2);
                root.getSubstituent(i).addSuffix(suf);
                changed = true;
            }
        }
    }


    /**
     * Returns an adjustment for the caller's loop: -1 when one substituent left parent's list,
     * minus the group size when a whole group moved, and otherwise 0 or the result of re-resolving
     * parent.
     */
    private int relocateGroup(ArrayList<Structure> radicalSubstituents, Structure parent,
                               HashSet<String> acylNames) {
        Structure substituentToMove = radicalSubstituents.get(0);
        Structure grandParent = parent.getParent();
        Locant substituentLocant = substituentToMove.getLocantInParent().getLocant(0);

        // Once a parent is marked here, later calls for the same parent treat it as
        // space-separated even if the chain check no longer holds.
        boolean spaceSeparate = ParserUtil.isMonoAtomicChain(parent, acylNames);
        if(spaceSeparate) {
            processedStructures.put(parent, true);
        } else if(processedStructures.containsKey(parent)) {
            spaceSeparate = true;
        }

        // This is decided before the amide adjustment below, so an aza locant on an amide
        // grandparent does not cancel it.
        boolean insertAzaBridge = spaceSeparate && radicalSubstituents.size() == 1;
        // An aza locant under an amide grandparent cancels space separation.
        spaceSeparate = spaceSeparate && !(substituentLocant instanceof AzaLocant && ParserUtil.isAmide(grandParent, true));
        boolean firstIsOxy = radicalSubstituents.get(0) == parent.getSubstituent(0);

        // For an oxy parent whose first child starts the group, each member but the last gets its
        // own copy of the parent, with an emptied substituent list, carrying that member's locant
        // under the grandparent. The last member stays, and its locant passes to the parent. For
        // example, clones at 2, 3 and 4 give two oxy copies at 2 and 3, and the original oxy takes
        // 4.
        if(!insertAzaBridge && grandParent != null && isOxy(parent) && firstIsOxy) {
            for(int i=0; i<radicalSubstituents.size()-1; ++i) {
                Structure oxy = radicalSubstituents.get(i);
                parent.removeSubstituent(oxy);
                Structure clonedParent = parent.cloneStructure();
                clonedParent.clearSubstituentList();
                clonedParent.addSubstituent(oxy);
                parent.removeSubstituent(oxy);
                clonedParent.setLocantInParent(oxy.getLocantInParent());
                oxy.setLocantInParent(new LocantList());
                grandParent.addSubstituent(clonedParent);
                changed = true;
            }
            Structure last = radicalSubstituents.get(radicalSubstituents.size()-1);
            parent.setLocantInParent(last.getLocantInParent());
            last.setLocantInParent(new LocantList());
            return 0;

        } else if(!spaceSeparate && radicalSubstituents.size() > 1 && grandParent != null) {
            for(int i=0; i<radicalSubstituents.size(); ++i) {
                parent.removeSubstituent(radicalSubstituents.get(i));
                grandParent.addSubstituent(radicalSubstituents.get(i));
                changed = true;
            }
            return -radicalSubstituents.size();

        } else if(canDetachSubstituent(substituentToMove, parent, spaceSeparate, acylNames)) {
            parent.removeSubstituent(substituentToMove);
            grandParent.addSubstituent(substituentToMove);
            changed = true;
            return -1;

        } else if(parent.getLocantInParent() != null) {
            int res;
            if((res = insertOxyBridge(substituentToMove, parent, grandParent)) != 0) {
                changed = true;
                return res;

            } else if(grandParent != null) {
                grandParent.addSubstituent(substituentToMove);
                parent.removeSubstituent(substituentToMove);
                changed = true;
                return -1;
            }

        } else if(spaceSeparate && parent.substituentCount() > 1 &&
                !parent.getSubstituent(0).equals(substituentToMove) && !ParserUtil.isSameStructure(parent.getSubstituent(0), substituentToMove)) {
            parent.getSubstituent(0).addSubstituent(substituentToMove);
            parent.removeSubstituent(substituentToMove);
            changed = true;
            return -1;

        } else if(grandParent == null && ParserUtil.canHasRadical(substituentToMove, substituentLocant)) {
            Suffix suf = SuffixFactory.createSuffix("|", "yl", substituentToMove.getLocantInParent(), 1, 2);
            substituentToMove.addSuffix(suf);
            substituentToMove.setLocantInParent((LocantList) null);
            changed = true;

        } else if(substituentToMove.hasLocant(substituentLocant) && !substituentToMove.isRoot() &&
                substituentToMove.indexOfUnLocantedSuffix() > -1) {
            int i = substituentToMove.indexOfUnLocantedSuffix();
            substituentToMove.getSuffix(i).addLocant(substituentLocant);
            substituentToMove.setLocantInParent((LocantList) null);
            changed = true;

        } else {
            // As a fallback, the locant moves up to the parent and the parent is resolved again
            // with parentReversed set; this throws if the parent is a root.
            parent.setLocantInParent(substituentToMove.getLocantInParent());
            substituentToMove.setLocantInParent((LocantList) null);
            return resolveLocant(parent, true);
        }
        return 0;
    }


    private boolean isOxy(Structure structure) {
        return "oxy".equals(structure.getName());
    }


    /**
     * Requires both structures to be SimpleStructure, an ortho/meta/para locant, a mono-atomic
     * substituent and a grandparent with no functional group.
     */
    private boolean canDetachSubstituent(Structure substituentToMove, Structure parent,
                                          boolean spaceSeparate, HashSet<String> acylNames) {
        if(!(substituentToMove instanceof SimpleStructure) || !(parent instanceof SimpleStructure)) {
            return false;
        }
        return spaceSeparate &
                !acylNames.contains(parent.getName()) &&
                substituentToMove.getLocantInParent().isOrthoMetaPara() &&
                ParserUtil.isMonoAtomicChain(substituentToMove, acylNames) &&
                !parent.getName().startsWith("ox") &&
                parent.getParent() != null && !hasFunctionalGroup(parent.getParent())
                ;
    }


    /**
     * Any non-root structure counts. A root counts when its name ends in "yl" or "acid", or when
     * it has a type 2 suffix or a suffix whose value is non-empty and not "=" or "#".
     */
    private boolean hasFunctionalGroup(Structure structure) {
        if(structure == null) {
            return false;
        }
        if(structure.getParent() != null) {
            return true;
        }
        if(structure.getName() != null && (structure.getName().endsWith("yl") || structure.getName().endsWith("acid"))) {
            return true;
        }
        Suffix suffix;
        for(int i=0; i<structure.suffixCount(); ++i) {
            suffix = structure.getSuffix(i);
            if(suffix.getType() == 2) {
                return true;
            }
            if(suffix.getValue().length() > 0 && !suffix.getValue().equals("=") && !suffix.getValue().equals("#")) {
                return true;
            }
        }
        return false;
    }


    /**
     * When the parent is "oxy" and the mover is a clone of the parent's first child, the mover is
     * wrapped in a new oxy structure that takes over its locant and is attached to the
     * grandparent. Returns -1 in that case, else 0.
     */
    private int insertOxyBridge(Structure substituentToMove, Structure parent, Structure grandParent) {
        if(parent instanceof SimpleStructure && ((SimpleStructure) parent).getName().equals("oxy") &&
                grandParent != null && substituentToMove.isCloneOf(parent.getSubstituent(0))) {
            Structure oxyParent = new SimpleStructure("O", "oxy");
            oxyParent.addSubstituent(substituentToMove);
            parent.removeSubstituent(substituentToMove);
            oxyParent.setLocantInParent(substituentToMove.getLocantInParent());
            substituentToMove.setLocantInParent(new LocantList());
            grandParent.addSubstituent(oxyParent);
            return -1;
        }
        return 0;
    }


}
