package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;

import java.util.ArrayList;

public class EsterGenerator {
	
	/**
	 * Both templates are always evaluated, because |= does not short-circuit; either one matching
	 * makes the structure an ester.
	 */
	public static boolean isEster(Structure structure) {
		boolean ester = false;
		ester |= canBeEster(structure) && fitsForTemplate1(structure);
		ester |= Util.isAcid(structure) && fitsForTemplate2(structure);
		return ester;
	}
	
	/**
	 * Checks if a structure can be an ester
	 * Template 1: structure ? potentialAcid
	 */
	private static boolean fitsForTemplate1(final Structure structure) {
		// With exactly two substituents, the second one must be the acid and the first is taken as
		// the alcohol part.
		if (structure.substituentCount() == 2) { //e.g. Tosylester: [alkyl][tosylate]
            if (Util.isAcid(structure.getSubstituent(1))) {
                return true;
            }
		} else if (structure.substituentCount() == 1) {
			// With a single substituent, the acid may be nested at any depth, so it is searched
			// for recursively.
			Structure acidGroup = findAcidGroup(structure);
			if (acidGroup != null) {
				return true;
			}
		} else if (structure.substituentCount() > 0) {
			// true if the last substituent is an acid group
			if (Util.isAcid(structure.getSubstituent(structure.substituentCount() - 1))) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks if a structure can be an ester
	 * Template 2: acid ? structure
	 */
	private static boolean fitsForTemplate2(final Structure structure) {
		// A structure that is itself named "ester" matches without looking at its substituents.
		boolean succeed = canBeEster(structure);
		// Only direct substituents are checked, and the loop stops at the first one that can be an
		// ester.
		for (int i = 0; !succeed & i < structure.substituentCount(); succeed |= canBeEster(structure.getSubstituent(i)), i++);
        // traverses the direct substituents to see if any of them can be ester
		return succeed;
	}
	
	/**
	 * Tries to find acid group in the structure
	 * The acid can be deeper structure as well
	 */
	private static Structure findAcidGroup(final Structure structure) {
		for (int i = 0; i < structure.substituentCount(); i++) {
			Structure substituent;
			// A substituent counts as the acid only if it is both space separated and an acid;
			// otherwise the search goes depth-first into it. Returns the first match in
			// substituent order, or null when nothing matches.
			if ((substituent = structure.getSubstituent(i)).isSpaceSeparated() && Util.isAcid(substituent))
				return substituent;
			substituent = findAcidGroup(substituent);
			if (substituent != null)
				return substituent;
		}
		return null;
	}
	
	public static Ester createEster(final Structure structure) {
		Ester ester = null;
		// Template 1 takes precedence. createEster2 rearranges the substituents of the given
		// structure in place.
		if (fitsForTemplate1(structure)) {
			ester = createEster1(structure);
		} else if (fitsForTemplate2(structure)) {
			ester = createEster2(structure);
		}
		// ester is null when neither template fits; checkImplicitPolyAcid returns early on null.
		checkImplicitPolyAcid(ester);
		return ester;
	}
	
	/**
	 * Moves the alcohol part into the alcohol list if the acid part is an implicit poly acid
	 */
	private static void checkImplicitPolyAcid(Ester ester) {
		if (ester == null 
				|| !Util.isImplicitPolyAcid(ester.acid) 
				|| ester.alcohol == null 
				|| ester.alcohol.isExplicitSingle()) 
			return;
		// The alcohol is kept either in the single alcohol field or in the alcohols list, never in
		// both.
		ester.alcohols.add(ester.alcohol.cloneStructure());
		ester.alcohol = null;
	}
	
	/**
	 * Builds Ester object with Acid and Alcohol variables for the given structure
	 * ester ? Acid
	 */
	private static Ester createEster1(final Structure structure) {
		Ester ester;
		final int size = structure.substituentCount();
		// With more than two substituents, the last one is the acid and every preceding one is an
		// alcohol. No radical suffix handling is done in this case.
		if (size > 2) {
			Structure lastSubstituent = structure.getSubstituent(size - 1);
			ArrayList<Structure> alcohols = new ArrayList<Structure>();
			for (int i = 0; i < size - 1; i++)
				alcohols.add(structure.getSubstituent(i));
			ester = new Ester(lastSubstituent, alcohols);
			ester.addSuffix(structure.getSuffixList());
			return ester;
		}
		Structure alcohol = null;
        // The nested acid is lifted to a direct substituent. If it was nested inside substituent
        // 0, the count becomes 2 (alcohol, acid). If it already was substituent 0, the count stays
        // 1 and the R-group placeholder below is used.
        if (structure.substituentCount() == 1) {
			Structure acid = findAcidGroup(structure);
			acid.parent.removeSubstituent(acid);
			structure.addSubstituent(acid);
		}
		Structure acid = null;
		if (structure.substituentCount() == 1) {
			// With no named alcohol, a generic R1 group stands in for it.
			alcohol = new SimpleStructure("[*] |$_R1$|", "RGroup");
			acid = structure.getSubstituent(0);
		} else {
			alcohol = structure.getSubstituent(0);
			acid = structure.getSubstituent(1);
		}
		// Only the first locant of the alcohol's radical suffix moves to the acid. The suffix is
		// then dropped so the alcohol is built without the radical ending.
		Suffix rad = getRadical(alcohol);
		if (rad != null) {
			if (rad.getLocant() != null) {
				Locant loc = rad.getLocant().getLocant(0);
				if (loc != null) {
					acid.addLocant(loc);
					rad.setLocant((LocantList)null);
				}
			}
			alcohol.removeSuffix(rad);
		}
		ester = new Ester(acid, alcohol);
		ester.addSuffix(structure.getSuffixList());
		return ester;
	}

	/**
	 * Creates ester variable from the given structure.
	 * The one of the substituents contains the ester term e.g.:
	 * [(cyclo substutuents)]-ester-substituent
	 */
	private static Ester createEster2(Structure structure) {
		// Returns null when there are no substituents to rearrange.
		if (structure.substituentCount() == 0)
			return null;
        Structure outChain = null;
        // The structure is itself the ester. Each type 0 suffix is removed, and its value and name
        // become the structure that is later appended to the ester.
        if (canBeEster(structure)) {
            outChain = structure;
            for (int i = 0; i < outChain.suffixCount(); i++) {
                if (outChain.getSuffix(i).getType() == 0) {
                    String value = outChain.getSuffix(i).getValue();
                    String name = outChain.getSuffix(i).getName();
                    outChain.removeSuffix(i);
                    i--;
                    structure = new SimpleStructure(value, name);
                }
            }
        } else {
            // The first ester substituent is detached and becomes outChain. Every substituent
            // after it is moved onto outChain, and i-- compensates for each removal. Substituents
            // before the ester stay on structure.
            for (int i = 0; i < structure.substituentCount(); i++) {
                if (outChain == null && canBeEster(structure.getSubstituent(i))) {
                    outChain = structure.getSubstituent(i);
                    structure.removeSubstituent(i);
                    i--;
                } else if (outChain != null) {
                    // removes substituents from current chain append them to where the ester is
                    outChain.addSubstituent(structure.getSubstituent(i));
                    structure.removeSubstituent(i);
                    i--;
                }
            }
        }
        // The remainder is appended last, so createEster1 treats it as the acid (last of more than
        // two, or second of two). Without a type 0 suffix the ester keeps its own substituents.
        if (structure != outChain)
            outChain.addSubstituent(structure);
		return createEster1(outChain);
	}
	
	/**
	 * Checks if the given structure is an ester
	 */
	private static boolean canBeEster(final Structure structure) {
		// Only a SimpleStructure whose name is exactly "ester" qualifies.
		return (structure instanceof SimpleStructure)
				&& ((SimpleStructure)structure).getName().equals("ester");
	}
	
	/**
	 * Find the radical suffix in a structure
	 */
	private static Suffix getRadical(final Structure structure) {
		Suffix suffix;
		for (int i = 0; i < structure.suffixCount(); i++) {
			// Suffix type 2 is the radical. For a TertChain, a locant is added on every call, so
			// repeated calls add it again.
			if ((suffix = structure.getSuffix(i)).type == 2) {
				if (structure instanceof TertChain)
					suffix.addLocant(new SimpleLocant(2, 0));
				return suffix;
			}
		}
		return null;
	}
}
