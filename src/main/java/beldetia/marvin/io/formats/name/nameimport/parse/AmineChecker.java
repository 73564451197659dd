/*
 * Applies two rewrites to every node of a structure tree, from the top down. The first moves
 * locanted substituents of an amine onto the amine's first substituent. The second dissolves
 * substituents whose value is the empty string, lifting their suffixes and substituents into the
 * node. checkTree runs both rewrites on a node before recursing into its children, so substituents
 * moved by either rewrite are visited too. The result is true if any rewrite anywhere changed the
 * tree.
 */
package beldetia.marvin.io.formats.name.nameimport.parse;

import beldetia.marvin.io.formats.name.nameimport.lex.data.AzaLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Amine;
import beldetia.marvin.io.formats.name.nameimport.parse.data.SimpleStructure;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;

/**
 * This class contains a tests and refactoring rules
 * concerning amines.
 *
 */
public class AmineChecker implements Refactoring<Structure>
{
   /**
    * Search amines with other attached substituents.
    * If a parent group has more then one amine, then other
    * substituents should attach to the amine.
    *
    * @param structure tree of structures
    * @return true if any steps were made
    * false otherwise
    */
   @Override
   public boolean checkTree(Structure structure)
   {
      boolean changed = false;
      // The non-short-circuit |= keeps every call running even after an earlier one has reported a
      // change.
      changed |= checkAmine(structure);
      changed |= checkLigands(structure);
      for (int i = 0; i < structure.substituentCount(); i++)
      {
         changed |= checkTree(structure.getSubstituent(i));
      }
      return changed;
   }

   private static boolean checkAmine(Structure structure)
   {
      if (structure instanceof Amine && structure.substituentCount() != 0)
      {
         boolean changed = false;
         Structure amine = structure.getSubstituent(0);
         for (int i = 1; i < structure.substituentCount(); i++)
         {
            Structure sub = structure.getSubstituent(i);
            LocantList locant = sub.getLocantInParent();
            // A substituent moves only when four things hold: it has a locant, its first locant is
            // not one the amine itself carries, that locant is not an aza locant, and it is not a
            // clone of the first substituent.
            if (sub.hasLocant() && !structure.hasLocant(locant.getLocant(0)) && !(locant.getLocant(0) instanceof AzaLocant) && !sub.isCloneOf(amine))
            {
               structure.removeSubstituent(i);
               // Stepping back after the removal keeps the next sibling, which slides into slot i,
               // from being skipped.
               i--;
               amine.addSubstituent(sub);
               changed = true;
            }
         }
         return changed;
      }
      return false;
   }

   private static boolean checkLigands(Structure structure)
   {
      if (structure.substituentCount() == 0)
      {
         return false;
      }
      boolean changed = false;
      int counter = 0;
      for (int i = 0; i < structure.substituentCount(); i++)
      {
         SimpleStructure ligand = null; 
         if (structure.getSubstituent(i) instanceof SimpleStructure)
         {
            ligand = (SimpleStructure) structure.getSubstituent(i);
         }
         if (ligand != null && "".equals(ligand.getValue()))
         {
            // A ligand without a locant hands its content over at position 1. Every moved suffix
            // receives this same one-element list.
            Locant l = (ligand.hasLocant())?(ligand.getLocantInParent().getLocant(0)):(new SimpleLocant(1, 0));
            LocantList newLocants = new LocantList();
            newLocants.tryAddLocant(l);

            // Change suffixes on locant
            for (int k = 0; k < ligand.suffixCount(); k++)
            {
               ligand.getSuffix(k).setLocant(newLocants);
               structure.addSuffix(ligand.getSuffix(k));
            }
            for (int k = 0; k < ligand.substituentCount(); k++)
            {
               ligand.getSubstituent(k).setLocantInParent(l);
               // Lifted substituents are appended to the end of the list, so this loop visits them
               // later and dissolves them too if their value is empty.
               structure.addSubstituent(ligand.getSubstituent(k));
            }
            structure.removeSubstituent(ligand);
            // Stepping back keeps the element that slid into the removed slot from being skipped.
            i--;
            counter++;
            changed = true;
         }
         else
         {
            counter = 0;
         }
      }
      return changed;
   }
}
