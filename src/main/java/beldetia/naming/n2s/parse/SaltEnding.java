/*
 * Salt-anion suffix such as chloride. buildMol makes a one-atom molecule for the anion element,
 * and connect bonds a new copy of that atom to each radical atom of the substituent, repeating on
 * a lone radical atom until multiplicity is met. getRadical instead leaves the anion unbonded,
 * charged -1 for a non-hydro ide, when doNotConnect finds a hydro ending, a multiplied parent or a
 * parent charge of differing sign.
 */
package beldetia.naming.n2s.parse;

import beldetia.marvin.io.formats.name.nameexport.Chem;
import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

/**
 * Used for naming ending salts. E.g. chloride in ammonium chloride
 */
public class SaltEnding extends Suffix implements Cloneable {
	private String atom = null;
	private boolean hydro = false;

	public SaltEnding(String name, String value, int multiplicity, String atom, boolean hydro) {
		super(name, value, null, multiplicity, SALT);
		this.atom = atom;
		this.hydro = hydro;
	}
	
	public String getAtom() {
		return atom;
	}

	public void setAtom(String atom) {
		this.atom = atom;
	}

	public boolean hasHydro() {
		return hydro;
	}

	public void setHydro(boolean hydro) {
		this.hydro = hydro;
	}

	public String toString() {
		return super.toString() + " atom:" + atom + (hydro ? " hydro" : "");
	}
	
	public boolean is(String s) {
		// Only a sulfur anion answers to "sulfide"; other names go to the inherited is.
		if("sulfide".equals(s))
			return "S".equals(this.atom);
		return super.is(s);
	}

	protected Molecule buildMol() {
		Molecule mol = Util.newMolecule();
		MolAtom a = getMolAtom();
		mol.add(a);
		// An oxygen anion keeps the inherited radical; any other element takes
		// Chem.standardValence of its atomic number.
		if (a.getAtno() != 8)
		    radical = Chem.standardValence(a.getAtno());
		return mol;
	}
	
	public MolAtom getMolAtom() {
		return Util.newMolAtom(PeriodicSystem.getAtomicNumber(atom));
	}

	public MolAtom getRadicalAtom() {
		return getMol().getAtom(0);
	}

	/**
	 * Handles the cases when salts not connect to the
	 * parent Str. eg, naming hydro ide.
	 */
	public int getRadical(Str parent) {
		if(doNotConnect(parent)) {
			if(!hydro && is("ide"))
				getMol().getAtom(0).setCharge(-1);
			// -1 signals that the anion is not bonded to the parent.
			return -1;
		}
		return super.getRadical(parent);
	}
	
	public boolean connect(Str substituent) {
		// When multiplicity is unset (-1) and the anion is not sulfur, it is taken from the
		// minimum valence of a bare metal atom, so such a metal gets that many anion atoms.
		if(multiplicity == -1 && 
		   !atom.equals("S")) {
			if(substituent.isMonoAtomic() && substituent.substituentCount() == 0) {
				int atno = substituent.getParentMol().getAtom(0).getAtno();
				if(PeriodicSystem.isMetal(atno))
					multiplicity = Chem.minValence(atno);
			}
		}
		int connected = 0;
		MolAtom cAtom = null;
		for(MolAtom radicalAtom : substituent.getMolPublic().getAtomArray()) {
			if(radicalAtom.getRadical() > 0) {
				cAtom = radicalAtom;
				connectTo(radicalAtom, substituent);
				connected++;
			}
		}
		// Only a single radical atom receives extra anion atoms, up to multiplicity; with several
		// radical atoms, each gets exactly one.
		if(connected == 1) {
			while(connected < multiplicity) {
				connectTo(cAtom, substituent);
				connected++;
			}
		}
		if(connected > 0)
			return false;
		return super.connect(substituent);
	}
	
	private void connectTo(MolAtom a, Str substituent) {
		// The radical is cleared before bonding, yet repeated calls on the same atom still add
		// more anion atoms.
		a.setRadical(0);
		MolAtom addedA = getMolAtom();
		substituent.getMolPublic().add(addedA);
		substituent.getMolPublic().add(new MolBond(a, addedA));
	}

	/**
	 * The ide will be hydro, when we name an XH or salt
	 * monoanion.
	 * E.g, sodium hydride vs hexaammoniumide.
	 */
	private boolean doNotConnect(Str parent) {
		if(hydro)
			return true;
		if(parent.isMultipliedStructure())
			return true;
		for(MolAtom a : parent.getParentMol().getAtomArray()) {
			// Only the sign matters: a charged parent atom blocks connection when one charge is
			// positive and the other is not, e.g. a +1 parent atom against a neutral or negative
			// anion atom.
			if(a.getCharge() != 0 && (a.getCharge() > 0 ? 1 : 0) != (getRadicalAtom().getCharge() > 0 ? 1 : 0))
				return true;
		}
		return false;
	}
	
}
