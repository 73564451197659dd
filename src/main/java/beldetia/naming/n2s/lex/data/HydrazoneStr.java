/*
 * Represents hydrazone-class tokens, which isHydrazoneClass recognises as "hydrazone",
 * "semicarbazone" or "carbohydrazone", and attaches them to a parent structure. For a
 * space-separated parent, the parent molecule is fused into the token's molecule and the token's
 * atom 0 is merged with an atom chosen by getAldehydeOrOne. Every other parent uses the inherited
 * connection.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.naming.n2s.parse.Suffix;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public class HydrazoneStr extends StructureToken {

    public static boolean isHydrazoneClass(String ending) {
        return ending.equals("hydrazone") 
                || ending.equals("semicarbazone") 
                || ending.equals("carbohydrazone");
    }
    
    public HydrazoneStr(String name, String structure) {
        super(name, structure);
    }
    
	@Override
	public void connect(Str parent) {
	    if (specialConnect(parent)) {
	        return;
	    }
	    super.connect(parent);
	}

	private boolean specialConnect(Str parent) {
	    if (!parent.isSpaceSeparated()) {
	        return false;
	    }
	    Molecule mol = parent.getMol();
	    MolAtom aldehydeOrOne = getAldehydeOrOne(parent);
	    getMol().fuse(mol);
	    mergeAtoms(aldehydeOrOne, getMol().getAtom(0));
	    return true;
    }

    /**
     * Tries the sources in order: the "al" suffix, then "aldehyde", giving atom 1 of that suffix
     * molecule; then the "one" suffix's atom 0; then, for names ending in "aldehyde", the first
     * oxygen double-bonded to a carbon of the parent molecule; and last a single carbonyl oxygen
     * anywhere in the parent's parent molecule.
     */
    private MolAtom getAldehydeOrOne(Str parent) {
        Suffix al = parent.getSuffix("al");
        if (al == null) {
            al = parent.getSuffix("aldehyde");
        }
        if (al != null) {
            return al.getMol().getAtom(1);
        }
        Suffix one = parent.getSuffix("one");
        if (one != null) {
            return one.getMol().getAtom(0);
        }
        if (parent.getName().endsWith("aldehyde")) {
            for (MolAtom a : parent.getMol().getAtomArray()) {
                if (a.getAtno() == 6) {
                    for (MolAtom n : a.getLigands()) {
                        if (n.getAtno() == 8 && a.getBondTo(n).getType() == MolBond.DOUBLE) {
                            return n;
                        }
                    }
                }
            }
        }
        MolAtom ret = null;
        for (MolAtom a : parent.getParentMol().getAtomArray()) {
            if (a.getAtno() == 8 && a.getBondCount() == 1) {//>O
                if (a.getBond(0).getType() == MolBond.DOUBLE) {
                    // A second one-bonded, double-bonded oxygen, as in a dione, makes the result
                    // null, as does finding none.
                    if (ret != null) {
                        return null; //multiple carbonyl groups
                    }
                    ret = a;
                }
            }
        }
        return ret;
    }
    
}
