/*
 * Recognises a carbon-only acid node with at least two substituents, and only acts when
 * Util.canBeBasic accepts its first two substituents. It then moves every later substituent that
 * lacks a Greek-letter locant under the first substituent.
 */
package beldetia.marvin.io.formats.name.nameimport.parse;

import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.parse.data.SimpleStructure;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;

/**
 * This class refactors carbonic acid elements in <code>structure</code> in the given
 * <code>Structure</code> instance.
 */

public class CarbonicAcidChecker implements Refactoring<Structure>
{

   @Override
   public boolean checkTree(Structure structure)
   {
      if (structure != null && structure.substituentCount() >= 2 && isCarbonicAcid(structure))
      {
         if(!Util.canBeBasic(structure.getSubstituent(0), (structure.substituentCount() > 1)?(structure.getSubstituent(1)):(null))){
            return false;
         }
         moveNonGreekSubstituents(structure);
         return true;
      }
      return false;
   }

   private boolean isCarbonicAcid(Structure structure)
   {
      if (structure instanceof SimpleStructure && structure.suffixCount() != 0)
      {
         String value = ((SimpleStructure) structure).getValue();
         // The value must consist only of C characters. An empty value also passes; a null value
         // does not.
         if (value == null || !value.replace("C", "").equals(""))
         {
            return false;
         }
         String suffixName = structure.getSuffix(0).getName();
         // With one suffix, that suffix's name decides. With more, the first non-empty name from
         // the second suffix on is used, or the last name if all are empty. For example, suffixes
         // oic acid and an empty name yield the empty name, and the check fails.
         for (int i = 1; i < structure.suffixCount(); i++)
         {
            suffixName = structure.getSuffix(i).getName();
            if (suffixName != null && suffixName.length() > 0)
            {
               break;
            }
         }
         return suffixName != null && suffixName.trim().equals("oic acid");
      }
      return false;
   }

   private void moveNonGreekSubstituents(Structure structure)
   {
      Structure mainSubstituent = structure.getSubstituent(0);
      for (int i = 1; i < structure.substituentCount(); i++)
      {
         Structure subs = structure.getSubstituent(i);
         // Substituents with a Greek-letter locant stay on the acid. The index steps back after
         // each move so no sibling is skipped.
         if (!subs.hasLocant() || !subs.getLocantInParent().getLocant(0).isGreekLetter())
         {
            mainSubstituent.addSubstituent(subs);
            structure.removeSubstituent(subs);
            i--;
         }
      }
   }
}
