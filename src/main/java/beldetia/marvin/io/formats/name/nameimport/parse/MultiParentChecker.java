/*
 * Works on the suffixes of a single node that carry their own structure; there is no recursion
 * into substituents. checkTree rewrites suffixes whose structure is named "sulfon" into a fixed
 * sulfonate value of type 4 with no structure. checkTrees, a separate entry point, moves the
 * node's substituents whose whole locant list is covered by those suffixes' locants under the
 * matching suffix structure and marks them space-separated.
 */
package beldetia.marvin.io.formats.name.nameimport.parse;

import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Suffix;

import java.util.ArrayList;

public class MultiParentChecker implements Refactoring<Structure> {


    @Override
    public boolean checkTree(Structure tree) {
        ArrayList<Suffix> structureSuffixes = collectStructureSuffixes(tree);
        return replaceSulfonSuffixes(structureSuffixes);
    }


    private boolean replaceSulfonSuffixes(
            ArrayList<Suffix> structureSuffixes) {
        boolean hasReplaced = false;
        for(int i=0; i<structureSuffixes.size(); ++i) {
            Suffix suffix = structureSuffixes.get(i);
            if("sulfon".equals(suffix.getStructure().getName())) {
                suffix.setValue("S(=O)(=O)[O-] |$1;;;4$|{SpaceAttach:4}");
                suffix.setName("sulfonate");
                // Clearing the structure means collectStructureSuffixes will not pick this suffix
                // up again.
                suffix.setStructure(null);
                suffix.setType(4);
                hasReplaced = true;
            }
        }

        return hasReplaced;
    }


    public boolean checkTrees(Structure tree) {
        boolean changed = false;

        //confirm that there is a suffix which has a locant inherited from previous radical
        ArrayList<Suffix> structureSuffixes = collectStructureSuffixes(tree);
        LocantList suffixLocants = collectLocants(structureSuffixes);
        // Without structure-carrying suffixes that have locants, nothing can be moved.
        if(suffixLocants.size() == 0) {
            return false;
        }

        for(int i=0; i<tree.substituentCount(); ++i) {
            Structure substituent = tree.getSubstituent(i);
            LocantList substituentLocant = substituent.getLocantInParent();
            if(substituentLocant != null && suffixLocants.containsAll(substituentLocant)) {
                boolean moved = attachToSuffixStructure(substituent, structureSuffixes);
                changed |= moved;
                if(moved) {
                    // A successful move removes the substituent, shifting the next one into index
                    // i, so i is rechecked.
                    i--;
                }
            }
        }
        return changed;
    }


    private ArrayList<Suffix> collectStructureSuffixes(Structure structure) {
        ArrayList<Suffix> suffixes = new ArrayList<Suffix>();
        for(int i=0; i<structure.suffixCount(); ++i) {
            if(structure.getSuffix(i).getStructure() != null) {
                suffixes.add(structure.getSuffix(i));
            }
        }
        return suffixes;
    }


    private LocantList collectLocants(ArrayList<Suffix> suffixes) {
        LocantList allSuffixLocant = new LocantList();
        for(int i=0; i<suffixes.size(); ++i) {
            allSuffixLocant.tryAddLocant(suffixes.get(i).getLocant());
        }
        return allSuffixLocant;
    }


    private boolean attachToSuffixStructure(Structure substituent,
                                         ArrayList<Suffix> suffixes) {
        LocantList substituentLocant = substituent.getLocantInParent();
        for(int i=0; i<suffixes.size(); ++i) {
            // The first suffix whose locants cover the substituent's whole list receives it.
            if(suffixes.get(i).getLocant().containsAll(substituentLocant)) {
                // The last locant is dropped before the move, and the substituent is marked
                // space-separated under its new parent.
                substituent.removeLastLocant();
                substituent.setSpaceSeparated(true);
                Structure parentOfSubstituent = substituent.getParent();
                Structure structureOfSuffix = suffixes.get(i).getStructure();
                parentOfSubstituent.removeSubstituent(substituent);
                structureOfSuffix.addSubstituent(substituent);
                return true;
            }
        }
        return false;
    }
}
