/*
 * A suffix that changes an atom's charge and can also change its valence. connect(Str) hands the
 * suffix to the structure, which calls back connect(Str, MolAtom) with the chosen atom. When no
 * locant is given, the default point is the one parent atom with atomic number 7, provided there
 * is exactly one.
 */
package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;

class ChargeSuffix extends Suffix {
	private int charge;

	private int valenceChange;
	
	protected ChargeSuffix(String name, int charge,int valenceChange, LocantList locant, int multiplicity) {
		super(name, locant, multiplicity);
		this.charge = charge;
		this.valenceChange = valenceChange;
	}

	@Override
	public boolean connect(Str str) {
		return str.connect(this);
	}

	@Override
	public void connect(Str str, MolAtom atom) {
		// An "ide" suffix must carry an explicit locant; without one, building fails with an
		// exception.
		if (is("ide") && !locant.hasLocant()) {
			throw new RuntimeException("ide suffix without locant");
		}
		// The valence is read before the charge changes the atom's hydrogens.
		int valence = atom.getValence();
		atom.setCharge(atom.getCharge()+charge);
		// A zero valence change leaves the valence property untouched; otherwise it becomes the
		// old valence plus the change, e.g. 3 plus 1 gives 4.
		if(valenceChange != 0) {
			atom.setValenceProp(valence+valenceChange);
		}
	}
	
	@Override
	public MolAtom getDefaultSuffixPoint(Str str) {
		MolAtom atom = getGoodPlaceForCharge(str);
		if (atom != null) {
			return atom;
		}
		return super.getDefaultSuffixPoint(str);
	}

	/**
	 * Returns null when there are no such atoms or more than one, so the superclass default is
	 * used instead.
	 */
	private MolAtom getGoodPlaceForCharge(Str str) {
		MolAtom result = null;
		for (MolAtom atom : str.parentAtoms()) {
			if (Util.isAtom(atom, 7)) {
				if (result == null) {
					result = atom;
				} else {
					return null;
				}
			}
		}
		return result;
	}
}
