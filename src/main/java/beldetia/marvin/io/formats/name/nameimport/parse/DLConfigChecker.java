/*
 * Walks the tree bottom up and moves D/L configuration descriptors from a node's stereo locant
 * list into the node when that node is an AminoAcid. It throws NameImportException when such a
 * descriptor sits on any other kind of node.
 */
package beldetia.marvin.io.formats.name.nameimport.parse;

import beldetia.marvin.io.formats.name.nameimport.NameImportException;
import beldetia.marvin.io.formats.name.nameimport.lex.data.StereoNumber;
import beldetia.marvin.io.formats.name.nameimport.parse.data.AminoAcid;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;

/**
 * This class check for sterical descriptors of DL configuration of amino acids.
 *
 */
public class DLConfigChecker implements Refactoring<Structure>
{
   public DLConfigChecker()
   {
   }

   @Override
   public boolean checkTree(Structure structure)
   {
      if (structure == null)
      {
         return false;
      }
      boolean changed = false;
      for (int i = 0; i < structure.substituentCount(); i++)
      {
         changed |= checkTree(structure.getSubstituent(i));
      }

      for (int i = 0; i < structure.getStereoLocants().size(); i++)
      {
         // Every stereo locant is assumed to be a StereoNumber; the cast fails otherwise.
         StereoNumber stNum = (StereoNumber) structure.getStereoLocants().getLocant(i);
         if (stNum.isDLconfiguration())
         {
            if (structure instanceof AminoAcid)
            {
               ((AminoAcid) structure).setConfiguration(stNum.getStereoData());
               // The post-decrement removes entry i and then steps back, so the loop re-reads the
               // entry that moved into slot i.
               structure.getStereoLocants().removeLocant(i--);
               changed = true;
            }
            else
            {
               throw new NameImportException("Invalid stereo descriptor: " + stNum);
            }
         }
      }
      return changed;
   }

}
