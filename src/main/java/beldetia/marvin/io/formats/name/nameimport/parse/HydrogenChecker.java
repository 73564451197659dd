/*
 * Moves hydrogen information within the structure tree in one of two modes chosen at construction.
 * Implicit mode handles a single node: its hydro entries go to its first substituent when any of
 * them has a locant the node lacks. Explicit mode walks the tree and attaches each [H+]
 * substituent to the sibling before it, when that sibling's value has a dash after its first
 * character.
 */
package beldetia.marvin.io.formats.name.nameimport.parse;

import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.marvin.io.formats.name.nameimport.parse.data.SimpleStructure;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;

/**
 * HydrogenChecker checks whether the hydrogen is a proton or
 * the symbol(H) of the hydrogen atom.
 *
 */
public class HydrogenChecker implements Refactoring<Structure>
{
   enum checkType
   {
      EXPLICIT, IMPLICIT
   }

   checkType checkMode = checkType.IMPLICIT;

   public HydrogenChecker(boolean explicit)
   {
      checkMode = explicit ? checkType.EXPLICIT : checkType.IMPLICIT;
   }

   @Override
   public boolean checkTree(Structure structure)
   {
      if (checkMode == checkType.IMPLICIT)
      {
         return moveImplicitHydro(structure);
      }
      else
      {
         return moveExplicitProtonIntoAcid(structure);
      }
   }

   private boolean moveImplicitHydro(Structure structure)
   {
      if (!hasHydroAndSubstituents(structure))
      {
         return false;
      }

      boolean changed = false;
      Structure positive = structure.getSubstituent(0);
      for (int i = 0; i < structure.getHydroList().size(); i++)
      {
         SimpleLocant locant = structure.getHydro(i).getLocant();
         // As soon as one such locant is found, every hydro entry is moved. This empties the list
         // and ends the outer loop.
         if (locant != null && !structure.hasLocant(locant))
         {
            while (!structure.getHydroList().isEmpty())
            {
               positive.addHydro(structure.getHydro(0));
               structure.removeHydro(0);
               changed = true;
            }
         }
      }
      return changed;
   }

   private boolean hasHydroAndSubstituents(Structure structure)
   {
      return structure != null && !structure.getHydroList().isEmpty() && structure.substituentCount() > 0;
   }

   private boolean moveExplicitProtonIntoAcid(Structure structure)
   {
      // The value is read without a null check, so SimpleStructure nodes reaching here need a
      // non-null value. A node whose value has a dash past index 0 is left untouched together with
      // its subtree.
      if (structure instanceof SimpleStructure && ((SimpleStructure) structure).getValue().indexOf("-") > 0)
      {
         return false;
      }
      boolean changed = false;
      for (int i = 0; i < structure.substituentCount(); i++)
      {
         changed |= moveExplicitProtonIntoAcid(structure.getSubstituent(i));
         SimpleStructure pHydrogen = null;
         SimpleStructure previous = null;
         if (structure.getSubstituent(i) instanceof SimpleStructure)
         {
            pHydrogen = (SimpleStructure) structure.getSubstituent(i);
         }
         if (i > 0 && structure.getSubstituent(i - 1) instanceof SimpleStructure)
         {
            previous = (SimpleStructure) structure.getSubstituent(i - 1);
         }
         // Suppose the children are A, with value C-C, followed by [H+]. Afterwards A is the only
         // child and [H+] sits under A. The index steps back after the removal so the next sibling
         // is still checked.
         if (pHydrogen != null && pHydrogen.getValue().equals("[H+]") && previous != null && previous.getValue().indexOf("-") > 0)
         {
            previous.addSubstituent(pHydrogen);
            structure.removeSubstituent(i);
            i--;
            changed = true;
         }
      }
      return changed;
   }

}
