/*
 * Rewrites a single node, not its subtree. The node must be named alcohol, its first substituent
 * must be space separated, and its last substituent must be an AcetateGroup with no children. In
 * that case the node becomes that acetate: it takes over the acetate's name and value, and the
 * acetate is dropped from its substituents. The method returns true only when this rewrite
 * happens.
 */
package beldetia.marvin.io.formats.name.nameimport.parse;

import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.parse.data.AcetateGroup;
import beldetia.marvin.io.formats.name.nameimport.parse.data.SimpleStructure;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Suffix;
import beldetia.marvin.io.formats.name.nameimport.parse.data.SuffixFactory;

/**
 * This class checks for a groups in <code>structure</code> in the given
 * <code>Structure</code> instance.
 * In this case it looks <code>Structure</code> named <code>alcohol</code> with
 * sibling acetate: e.g. tert-butyl-alcohol acetate
 */
public class AlcoholAcetateChecker implements Refactoring<Structure>
{
   static final Suffix acetate = SuffixFactory.createSuffix("[O-]C(=O)C |$1;4;;2$|{SpaceAttach: 1}", "acetate", new LocantList(), 1, 4);

   @Override
   public boolean checkTree(Structure structure)
   {
      if (!"alcohol".equals(structure.getName()))
      {
         return false;
      }
      // At least two substituents are required, so the space separated first substituent and the
      // acetate at the end are always different nodes.
      if (structure.substituentCount() < 2 || !structure.getSubstituent(0).isSpaceSeparated())
      {
         return false;
      }

      Structure substituent = structure.getSubstituent(structure.substituentCount() - 1);
      // The node is cast to SimpleStructure, so an alcohol node reaching this point must be of
      // that type. Its other substituents stay attached to it.
      if (substituent instanceof AcetateGroup && substituent.substituentCount() == 0)
      {
         ((SimpleStructure) structure).setName(substituent.getName());
         ((SimpleStructure) structure).setValue(((AcetateGroup) substituent).getValue());
         structure.removeSubstituent(substituent);
         return true;
      }
      return false;
   }
}
