package beldetia.marvin.io.formats.name.nameimport.parse;

import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;

import java.util.Iterator;

/**
 * The name carbanilide is a retained name for 1,3-diphenylurea (C6H5-NH-CO-NH-C6H5) only.
 *
 * If there is a sulfo or thio substituent without locant, it is dissolved:
 * its substituents are moved to the carbanilide and the first atom of the
 * molecule is replaced by sulfur.
 *
 */

public class CarbanilideChecker implements Refactoring<Structure>
{

   @Override
   public boolean checkTree(Structure structure)
   {
      if (!structure.is("carbanilide"))
      {
         return false;
      }

      for (Iterator<Structure> iterator = structure.getSubstituentList().iterator(); iterator.hasNext();)
      {
         Structure substituent = iterator.next();
         // Only an unlocated sulfo or thio group is dissolved. Located ones remain ordinary
         // substituents.
         if ((substituent.is("sulfo") || substituent.is("thio")) && substituent.getLocantInParent() == null)
         {
            // Removal goes through the iterator. The method returns right after addAll, so the
            // iterator never advances over the changed list. At most one group is handled per
            // call.
            iterator.remove();
            structure.getSubstituentList().addAll(substituent.getSubstituentList());
            // Atomic number 16 is sulfur. It replaces atom 0 of the molecule.
            structure.getMolecule().getAtom(0).setAtno(16);
            return true;
         }
      }
      return false;
   }

}
