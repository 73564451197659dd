/*
 * Builds a sugar ring as a structure token, and records how descriptors and an "ide" suffix change
 * it. The kind is fixed at construction and chooses a special locant: 1 for the pyranose and
 * furanose kinds, 2 for the keto kinds. createParentMolecule labels the terminal oxygens in
 * relation to the atom at that locant. consume then fills at most one alpha/beta slot and one D/L
 * slot. generate applies both of these, handles the "ide" suffix and only then hands over to the
 * superclass.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.marvin.io.formats.name.nameexport.Chem;
import beldetia.naming.n2s.parse.SaltEnding;
import beldetia.naming.n2s.parse.Suffix;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class Sugar extends StructureToken {

    final Kind kind;
    Locant alphaBeta = null;
    StereoNumber dl = null;
    
	public Sugar(String name, String value) {
		// Any name containing "pyranos" gives Pyranose and every other name gives Furanose, so the
		// keto kinds can only be set through the three-argument constructor.
		this(name, value, name.contains("pyranos") ? Kind.Pyranose : Kind.Furanose);
	}
	
	public Sugar(String name, String value, Kind k) {
		super(name, value);
		this.kind = k;
		defaultStereo = StereoNumber.STEREO_D;
	}
	
	@Override
	public Molecule createParentMolecule() {
		Molecule m = super.createParentMolecule();
		for (MolAtom a : m.getAtomArray()) {
			// For KetoFuranose the special-locant atom (locant 2) is also marked as the default
			// radical point.
			if (kind == Kind.KetoFuranose && hasKeyword(a, kind.specialLocant.toString())) {
				addLocant(a, "defaultRadical");
			}
			// A single-bonded oxygen on the special atom becomes the default connection and
			// default ester point; every other single-bonded oxygen is only tagged "ester".
			if (a.getAtno() == 8 && a.getBondCount() == 1) {
				// terminal oxygen
				if (hasKeyword(a.getLigand(0), kind.specialLocant.toString())) {
					addLocant(a, "defCon");
					addLocant(a, "defEster");
				} else {
					addLocant(a, "ester");
				}
			}
		}
		return m;
	}
	
	@Override
	public boolean consume(LocantList l, int multiplier) {
		// Sugar descriptors are never taken with a multiplier.
		if (multiplier != -1) return false;
		
		// Alpha/beta is tried first, and each slot refuses once filled, so a second alpha/beta or
		// a second D/L descriptor is rejected.
		return consumeAlphaBeta(l) || consumeDL(l);
	}
	
	private boolean consumeAlphaBeta(LocantList l) {
		if (alphaBeta != null) return false;
		if (l.size() != 1) return false;
		Locant a = l.getLocant(0);
		if (!a.isGreekLetter()) return false;
		// Greek letters equivalent to beta are normalised to Beta, so the range check below and
		// the equals test in generate both see Beta.
		if (a.isEquivalentToBeta()) a = SimpleLocant.Beta;
		if (a.getValue() != SimpleLocant.Alpha.getValue() && a.getValue() != SimpleLocant.Beta.getValue()) {
			return false;
		}
		alphaBeta = a;
		return true;
	}

	private boolean consumeDL(LocantList l) {
		if (dl != null) return false;
		if (l.size() != 1) return false;
		Locant s = l.getLocant(0);
		if (!(s instanceof StereoNumber)) return false;
		StereoNumber dl = (StereoNumber) s;
		if (!dl.isDLconfiguration()) {
			return false;
		}
		this.dl = dl;
		addStereo(l);
		return true;
	}
	
	@Override
	public void generate() {
		// Beta is expressed by reversing the chirality stored on the special-locant atom; alpha or
		// no descriptor leaves the template as it is.
		if (SimpleLocant.Beta.equals(alphaBeta)) {
			int i = getMol().indexOf(getAtom(kind.specialLocant));
			getMol().setChirality(i, Chem.reverseChirality(getMol().getChirality(i)));
		}
		Suffix ide = getSuffix("ide");
		// A salt ending that has hydro is handled exactly like a missing "ide" suffix.
		if (ide instanceof SaltEnding && ((SaltEnding) ide).hasHydro()) {
			ide = null;
		}
		// Without "ide", a substituent sugar drops the oxygen on its special atom.
		if (ide == null && isSubstituent()) {
			removeSpecialOxy();
		}
		
		if (ide != null) {
			// For a salt ending, that oxygen becomes the salt's element, loses its locant, and the
			// "yl" suffix name is dropped.
			if (ide instanceof SaltEnding) {
				MolAtom o = getSpecialO();
				changeAtom(o, ((SaltEnding) ide).getMolAtom().getAtno());
				setLocant(o, null);
				removeSuffixName("yl");
			}
			MolAtom ester = getLocantMap().get("defEster");
			if (ester != null) {
				ester.putProperty("mergeWithN", Boolean.TRUE);
			}
			// The suffix is removed so that super.generate does not apply it a second time.
			suffixes.remove(ide);
		}
		
		super.generate();
	}

	private void removeSpecialOxy() {
		getParentMol().removeAtom(getSpecialO());
	}

	private MolAtom getSpecialO() {
		return getNeighbourOH(getAtom(kind.specialLocant), 8);
	}
	
	@Override
	public boolean isEsterParent(boolean suffixOnly) {
		// Equivalent to returning !suffixOnly.
		if (suffixOnly) {
			return false;
		} else { 
			return true;
		}
	}
	
	enum Kind {
		Pyranose(1),
		Furanose(1),
		KetoFuranose(2),
		KetoPyranose(2)
		;
		final Locant specialLocant;
		Kind(int i) {
			this.specialLocant = new SimpleLocant(i);
		}
	}

}
