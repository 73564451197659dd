/*
 * Wraps an inner structure and builds a molecule from two copies of it joined through their first
 * atoms. Cloning and printing go through the inner structure, SMILES comes from the built
 * molecule, and syntax checks always pass. Locant queries accept an atom locant whose symbol the
 * value contains, or the number 1.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.lex.data.AtomLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;

public class Molecular extends Structure {

    Structure innerStructure;

    public Molecular(Structure inner) {
        innerStructure = inner;
    }

    @Override
    public boolean checkSyntax(ArrayList<Token> tokens) {
        return true;
    }

    @Override
    public Structure cloneStructure() {
        Molecular clone = new Molecular(innerStructure.cloneStructure());
        cloneProperties(clone);
        return clone;
    }

    @Override
    protected Molecule getMol() {
        Molecule mol = innerStructure.buildMolecule();
        // Bond order follows the first atom's implicit hydrogen count: 2 gives double, 3 gives
        // triple, anything else single. The clone takes in the original's atoms, then bonds its
        // first atom to the original's first atom.
        int bondType = MolBond.SINGLE;
        if (mol.getAtom(0).getImplicitHcount() == 2) {
            bondType = MolBond.DOUBLE;
        } else if (mol.getAtom(0).getImplicitHcount() == 3) {
            bondType = MolBond.TRIPLE;
        }

        Molecule molClone = mol.cloneMolecule();
        molClone.fuse(mol);
        molClone.add(new MolBond(molClone.getAtom(0), mol.getAtom(0), bondType));

        return molClone;
    }

    @Override
    protected Structure getStructure(int i) {
        // Any index returns this wrapper itself.
        return this;
    }

    @Override
    protected String printValue() {
        return innerStructure.printValue();
    }

    @Override
    protected String toSmiles() {
        return getMolecule().toFormat("smiles");
    }

    @Override
    public boolean hasLocant(Locant locant) {
        if (locant instanceof AtomLocant) {
            return hasAtom(((AtomLocant) locant).getAtomSymbol(), true);
        } else {
            return Util.locantToInt(locant) == 1;
        }
    }

    @Override
    public boolean hasAtom(String s) {
        // A substring test on the inner value, which requires the inner structure to be a
        // SimpleStructure.
        return ((SimpleStructure) innerStructure).getValue().indexOf(s) > -1;
    }
}
