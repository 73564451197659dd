package beldetia.marvin.io.formats.name.nameimport.parse;

import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Ester;
import beldetia.marvin.io.formats.name.nameimport.parse.data.SimpleStructure;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;

/**
 * FunctionalGroupChecker checks whether e.g. an amide group is above a substituents parent.
 * It will reorganize the substituents, such as the amide is below the parent!
 *
 */
public class FunctionalGroupChecker implements Refactoring<Structure>
{
   @Override
   public boolean checkTree(Structure structure)
   {
      // This applies only to an unlocated amide that has a parent and exactly one substituent.
      if (structure != null && structure.getParent() != null && isAmide(structure) && structure.substituentCount() == 1 && !structure.hasLocant())
      {
         // Reorganize 
         if(!canMoveAboveParent(structure)){
            // Returning here skips the recursion below for this amide.
            return false;
         }
         Structure substituent = structure.getSubstituent(0);
         Structure parent = structure.getParent();
         structure.removeSubstituent(0);
         // The index is read after the amide lost its child but before it leaves the parent, so it
         // is the amide's own slot.
         int position = parent.indexOf(structure);
         parent.removeSubstituent(structure);
         parent.addSubstituent(position, substituent);
         // The result is that parent > amide > X becomes parent > X > amide.
         substituent.addSubstituent(structure);
         if (structure.hasConnectionPoint())
         {
            // The amide now hangs below its former substituent, so its connection point is
            // dropped.
            structure.dropConnectionPoint();
         }
         return true;
      }
      boolean changed = false;
      // Esters are not descended into, so amides inside them keep their place.
      if (structure != null && !isEster(structure))
      {
         for (int i = 0; i < structure.substituentCount(); i++)
         {
            changed |= checkTree(structure.getSubstituent(i));
         }
         return changed;
      }
      return false;
   }

   /**
    * This method gives information whether the <code>structure</code> can be moved
    * above of its parent or not and has possibility to do this.
    *
    * @param structure that we want to check
    * @return true if structure can be moved, otherwise false
    */
   private boolean canMoveAboveParent(Structure structure)
   {
      Structure substituent = structure.getSubstituent(0);
      Structure parent = structure.getParent();
      // The parent must carry more than one locant with a SimpleLocant first. The moved
      // substituent must have no locant.
      return parent.hasLocant() && parent.getLocantInParent().size() > 1 && !substituent.hasLocant()
            && (!parent.hasLocant() || parent.getLocantInParent().getLocant(0) instanceof SimpleLocant);
   }

   private boolean isAmide(Structure structure)
   {
      String name = structure.getName();
      // "amid" matches amide names, while the prefix form containing "amido" is excluded.
      return structure instanceof SimpleStructure && name != null && name.contains("amid") && !name.contains("amido");
   }

   private boolean isEster(Structure structure)
   {
      return structure instanceof Ester || (structure.getName() != null && structure.getName().contains("ester"));
   }
}
