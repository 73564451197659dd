/*
 * Works bottom up over the tree and merges a hydrazide suffix into an earlier oic acid suffix of
 * the same multiplicity. The acid suffix takes the hydrazide's name and value, and the hydrazide
 * suffix is removed.
 */
package beldetia.marvin.io.formats.name.nameimport.parse;

import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Suffix;

/**
 * This class checks if <code>structure</code> is a hydrazide.
 *
 */

public class HydrazideChecker implements Refactoring<Structure>
{
   @Override
   public boolean checkTree(Structure structure)
   {
      /*
       * Checking substituents.
       */
      boolean changed = false;
      for (int i = 0; i < structure.substituentCount(); i++)
      {
         changed |= checkTree(structure.getSubstituent(i));
      }
      /*
       * Checking for structures containing hidrazid (-C-N-N-) .
       */
      Suffix structureCarboxylicAcid = null;
      for (int i = 0; i < structure.suffixCount(); i++)
      {
         Suffix suffix = structure.getSuffix(i);
         String suffixName = suffix.getName();
         if (suffixName == null)
         {
            continue;
         }
         // Only the latest oic acid suffix seen so far is remembered, so a hydrazide suffix merges
         // only with an acid suffix listed before it.
         if (suffix.getName().equals("oic acid"))
         {
            structureCarboxylicAcid = suffix;
            continue;
         }
         else if (suffixName.startsWith("hydrazid"))
         {
            if (structureCarboxylicAcid != null && suffix.getMultiplicity() == structureCarboxylicAcid.getMultiplicity())
            {
               structureCarboxylicAcid.setValue(suffix.getValue());
               structureCarboxylicAcid.setName(suffix.getName());
               structure.removeSuffix(i);
               // Returning here allows at most one merge per node per call, even if more pairs
               // follow.
               return true;
            }
         }
      }
      return changed;
   }
}
