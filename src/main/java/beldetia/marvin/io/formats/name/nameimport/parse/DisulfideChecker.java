package beldetia.marvin.io.formats.name.nameimport.parse;

import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;

/**
 * DisulfideChecker checks whether the structure is a disulfide structure
 * and replicates a substituent for S-S.
 *
 */
public class DisulfideChecker implements Refactoring<Structure>
{
   @Override
   public boolean checkTree(Structure structure)
   {
      // One substituent is cloned for the second sulfur. With zero or two substituents nothing
      // changes, so a repeated run does not add more.
      if (structure.getName() != null && structure.getName().startsWith("disulfid") && structure.substituentCount() == 1)
      {
         structure.addSubstituent(structure.getSubstituent(0).cloneStructure());
         return true;
      }
      return false;
   }
}
