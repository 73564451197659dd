/*
 * Normalises heteroatom locants of Hantzsch-Widman ring nodes. The heteroatom substituents are
 * collected, and a suffix whose multiplicity matches their count is found or created. When the
 * heteroatom locants don't start at 1, they are moved onto that suffix and the heteroatoms are
 * renumbered. Only the root and its direct children are examined, because recursion starts only
 * from a node without a parent.
 */
package beldetia.marvin.io.formats.name.nameimport.parse;

import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Amine;
import beldetia.marvin.io.formats.name.nameimport.parse.data.HantzschWidmanSystem;
import beldetia.marvin.io.formats.name.nameimport.parse.data.HeteroAtom;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Suffix;
import beldetia.marvin.io.formats.name.nameimport.parse.data.SuffixFactory;

import java.util.ArrayList;

/**
 * HantzschWidmanChecker checks numbering of heteroatoms in heterocycles.
 *
 */
public class HantzschWidmanChecker implements Refactoring<Structure>
{
   @Override
   public boolean checkTree(Structure structure)
   {
      boolean changed = false;
      if (structure.getParent() == null)
      {
         for (Structure s : structure.getSubstituentList())
         {
            changed |= checkTree(s);
         }
      }
      if (!(structure instanceof HantzschWidmanSystem))
      {
         return changed;
      }
      ArrayList<HeteroAtom> heteroAtoms = new ArrayList<>();
      // heteroAtoms is filled as a side effect of this call and is then reused for the numbering
      // and renumbering steps.
      Suffix suffix = getSuffixWithHeteoAtomCountMultiplicity((HantzschWidmanSystem) structure, heteroAtoms);
      if (suffix == null)
      {
         return changed;
      }
      LocantList numbering = getNumberingOfHeteroAtoms(heteroAtoms);
      // replaceNumbering is evaluated first, so it runs even when a child has already changed.
      return replaceNumbering(heteroAtoms, numbering, suffix) || changed;
   }

   protected Suffix getSuffixWithHeteoAtomCountMultiplicity(HantzschWidmanSystem system, ArrayList<HeteroAtom> heteroAtoms)
   {
      int atomCount = 0;
      for (Structure subs : system.getSubstituentList())
      {
         if (subs instanceof HeteroAtom)
         {
            atomCount++;
            heteroAtoms.add((HeteroAtom) subs);
         }
      }
      for (Suffix suffix : system.getSuffixList())
      {
         if (suffix.getMultiplicity() == atomCount && !suffix.hasLocant())
         {
            return suffix;
         }
      }
      Structure parent = system.getParent();
      if (parent instanceof Amine && ((Amine) parent).getMultiplicity() == atomCount)
      {
         // When the parent is an Amine with the same multiplicity, a new yl suffix is added to the
         // system. The suffix stays even if no renumbering follows.
         Suffix suffix = SuffixFactory.createSuffix("|", "yl", (LocantList) null, atomCount, 2);
         system.addSuffix(suffix);
         return suffix;
      }
      return null;
   }

   protected LocantList getNumberingOfHeteroAtoms(ArrayList<HeteroAtom> heteroAtoms)
   {
      LocantList locant = new LocantList();
      for (HeteroAtom atom : heteroAtoms)
      {
         locant.tryAddLocant(atom.getLocantInParent());
      }
      return locant;
   }

   protected boolean replaceNumbering(ArrayList<HeteroAtom> heteroAtoms, LocantList numbering, Suffix suffix)
   {
      if (!needToChange(numbering))
      {
         return false;
      }
      suffix.setLocant(numbering);
      setHeteroAtomNumberingToDefault(heteroAtoms);
      return true;
   }

   protected boolean needToChange(LocantList l)
   {
      // Heteroatoms at 2 and 4 give the list 2,4, which must change. The list 1,3, or a single
      // locant, is left alone.
      return l.size() > 1 && l.getLocant(0).getValue() != 1;
   }

   protected void setHeteroAtomNumberingToDefault(ArrayList<HeteroAtom> heteroAtoms)
   {
      // Exactly two heteroatoms get locants 1 and 3. With any other count, their locants are
      // cleared.
      if (heteroAtoms.size() == 2)
      {
         heteroAtoms.get(0).setLocantInParent(1);
         heteroAtoms.get(1).setLocantInParent(3);
      }
      else
      {
         for (HeteroAtom atom : heteroAtoms)
         {
            atom.setLocantInParent((LocantList) null);
         }
      }
   }
}
