/*
 * Walks the structure tree recursively and widens a node's first type 1 or type 5 suffix so it
 * covers all aza-locanted substituents of that node. The target is one more than the highest
 * parent index among substituents whose first locant is aza. When this exceeds the suffix
 * multiplicity, a type 1 suffix has its multiplicity raised. Otherwise extra nitrogen atoms and
 * bridge numbers are spliced into the suffix value by addAzaBridges.
 */
package beldetia.marvin.io.formats.name.nameimport.parse;

import beldetia.marvin.io.formats.name.nameimport.lex.data.AzaLocant;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Suffix;

import java.util.Iterator;

public class MultiAmineChecker implements Refactoring<Structure> {

    @Override
    public boolean checkTree(Structure tree) {
        boolean changed = false;
        Suffix amineSuffix = findAmineSuffix(tree);
        if(amineSuffix == null) {
            return false;
        }
        // For example, aza substituents with parent indices 0 and 2 give 3; if the multiplicity is
        // 1 it becomes 3. With no aza substituent the result is 0.
        int nextAzaIndex = nextAzaIndex(tree);
        if(nextAzaIndex > amineSuffix.getMultiplicity()) {
            if(amineSuffix.getType() == 1) {
                amineSuffix.setMultiplicity(nextAzaIndex);
            } else {
                String amineValue = addAzaBridges(amineSuffix.getValue(), nextAzaIndex-1);
                amineSuffix.setValue(amineValue);
            }
            changed = true;
        }
        Iterator<Structure> it = tree.getSubstituentList().iterator();
        while(it.hasNext()) {
            Structure substituent = it.next();
            // Recursion goes through checkTree itself, so every level gets the same treatment; |=
            // keeps a change from any level.
            changed |= checkTree(substituent);
        }
        return changed;
    }

    private Suffix findAmineSuffix(Structure structure) {
        Iterator<Suffix> it = structure.getSuffixList().iterator();
        while(it.hasNext()) {
            Suffix suffix = it.next();
            if(suffix.getType() == 1 || suffix.getType() == 5) {
                return suffix;
            }
        }
        return null;
    }

    private int nextAzaIndex(Structure structure) {
        int ret = -1;
        Iterator<Structure> it = structure.getSubstituentList().iterator();
        while(it.hasNext()) {
            Structure substituent = it.next();
            if(!substituent.hasLocant()) {
                continue;
            }
            if(substituent.getLocantInParent().getLocant(0) instanceof AzaLocant) {
                ret = Math.max(ret, substituent.getLocantInParent().getMaxParentIndex());
            }
        }
        return ret+1;
    }

    //adds "(N)" atoms to the first part of the value and bridge numbers from 99 upward to the second part
    private String addAzaBridges(String amineValue, int newAzaPositions) {
        String[] amineParts = amineValue.split(" ");
        StringBuffer atomString = new StringBuffer(amineParts[0].substring(0, 1));
        // The value is split into two space-separated parts, and the second must contain ';'.
        // Bridge numbers are the text before the first ';', and the rest is kept intact.
        StringBuffer bridgeNumbers = new StringBuffer(amineParts[1].substring(0, amineParts[1].indexOf(';')));
        String bridgeAtoms = amineParts[1].substring(amineParts[1].indexOf(';'));
        // Existing N symbols beyond the first are subtracted so they are not added again. For
        // example, with 2 positions and one N, two "(N)" atoms are appended.
        int newAzaAtomsCount = newAzaPositions - (countElementSymbol(amineParts[0], 'N')-1);
        int bridgeId = 99;
        for(int i=0; i<newAzaAtomsCount; ++i) {
            atomString.append("(N)");
            bridgeNumbers.append(";"+bridgeId++);
        }
        return atomString +  amineParts[0].substring(1) + " " + bridgeNumbers + bridgeAtoms;
    }

    private int countElementSymbol(String atom, char element) {
        int count = 0;
        char[] atomAr = atom.toCharArray();
        for(int i=0; i<atomAr.length; ++i) {
            // An N followed by a lowercase letter belongs to a longer symbol and is not counted.
            if(atomAr[i] == element && (i == atomAr.length-1 || !Character.isLowerCase(atomAr[i+1]))) {
                ++count;
            }
        }
        return count;
    }

}
