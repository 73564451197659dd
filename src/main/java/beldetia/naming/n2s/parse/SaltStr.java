/*
 * One-atom anion Str named from an element plus "ide". The atom is charged -1 unless hydro, and a
 * sulfide is made neutral and given radical bond value 2 before joining its parent.
 */
package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

/**
 * Representation of a salt. Clone returns self.
 */
public class SaltStr extends Str {

	private String atom;
	private boolean hydro;

	public SaltStr(Str element, boolean hydro) {
		super(element.getName() + "ide");
		this.atom = element.getValue();
		this.hydro = hydro;
	}

	public Str clone() {
		// Every clone is this same instance, so a change to one shows in all copies.
		return this;
	}

	String getAtom() {
		return this.atom;
	}
	
	public MolAtom getMolAtom() {
		return Util.newMolAtom(PeriodicSystem.findAtomicNumber(atom));
	}

	public Molecule createParentMolecule() {
		Molecule mol = Util.newMolecule();
		MolAtom a = getMolAtom();
		if(!hydro)
			a.setCharge(-1);
		mol.add(a);
		a.valenceCheck();
		return mol;
	}

	public void connectToParent(Str parent) {
		if(is("sulfide")) { 
			// Both the radical bond and the neutral charge are set before super.connectToParent is
			// called.
			setRadicalBond(2);
			getParentMol().getAtom(0).setCharge(0);
		}
		super.connectToParent(parent);
	}

	public boolean isSalt() {
		return true;
	}

    public boolean isSeparateFragment() {
        return false;
    }

    public boolean hasHydro() {
		return hydro;
	}
}
