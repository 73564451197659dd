/*
 * Represents a single element atom parsed from a bracketed symbol, with an optional charge and
 * oxidation state. create reads the symbol and charge, and createParentMolecule builds a one-atom
 * molecule charged either by that static charge or by an ion suffix. The connect overrides handle
 * hydride addition and, for complex metals, chelation by ligands that contain exactly two atoms of
 * atomic number 7. Single bonds to a complex metal with oxidation state 0 become bonds of type 9.
 */
package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.lex.RomanNumber;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

public class ElementStr extends Str {
	private int atno, charge;

	private RomanNumber oxidationState;

	public static ElementStr create(String parsedName, String bracketedSymbol) {
		// The argument must be a symbol wrapped in square brackets, such as "[Fe+2]".
		assert bracketedSymbol.startsWith("[") && bracketedSymbol.endsWith("]");
		
		final String element = bracketedSymbol.substring(1, bracketedSymbol.length() - 1);
		int charlen = 1;
		// The symbol takes two characters when its second character is lowercase, so "[Fe+2]"
		// reads "Fe" and "[N+]" reads "N".
		char c = element.length() > 1 ? element.charAt(1) : ' ';
		if (c >= 'a' && c <= 'z') {
			charlen = 2;
		}
		int atno = PeriodicSystem.findAtomicNumber(element.substring(0, charlen));
		int charge = 0;
		// Any text after the symbol must start with '+': a bare '+' gives charge 1, and digits
		// after it give the charge, so "[Fe+2]" gives 2 and "[Na+]" gives 1.
		if (charlen < element.length()) {
			assert element.charAt(charlen) == '+';
			charlen++;
			charge = 1;
			if (charlen < element.length()) {
				charge = Integer.parseInt(element.substring(charlen));
			}
		}
		return new ElementStr(parsedName, atno, charge);
	}
	
	private ElementStr(String name, int atno, int charge) {
		super(name);
		this.atno = atno;
		this.charge = charge;
	}

	@Override
	public Molecule createParentMolecule() {
		MolAtom atom = new MolAtom(atno);
		// The static charge is used only if no ionic modifier like cation or anion is given
		Suffix ionsuf=getSuffix("ion");
		if(ionsuf==null) {
			// Without an ion suffix, the bracket charge applies only when isModified() is false;
			// otherwise the charge is 0.
			atom.setCharge(isModified() ? 0 : charge);
		} else {
			int sign;
			// An ion suffix sets the charge from its sign and multiplicity, so "-" with
			// multiplicity 2 gives -2; any other value throws.
			if(ionsuf.getValue().equals("+")) {
				sign = 1;
			} else if(ionsuf.getValue().equals("-")) {
				sign = -1;
			} else {
				throw new RuntimeException("Unexpected ion");
			}
			atom.setCharge(sign * ionsuf.getMultiplicity());
		}
		Molecule result = Util.newMolecule();
		result.add(atom);
		return result;
	}

	private MolAtom getElementAtom() {
		return getParentMol().getAtom(0);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean connect(Suffix suffix) {
		// Ion suffixes are not connected here because createParentMolecule already applies their
		// charge.
		if (suffix.is("ion")) {
			return false;
		}
		return super.connect(suffix);
	}
	
	@Override
	public void connect(Str str) {
		// A hydride sets the element's valence property to -1, clears its charge and adds one
		// implicit hydrogen, replacing the normal connection.
		if (str.is("hydride")) {
			MolAtom element = getElementAtom();
			element.setValenceProp(-1);
			element.setCharge(0);
			element.setImplicitHcount(element.getImplicitHcount() + 1);
			return;
		}
		if (connectToMetal(str)) {
			return;
		}
		super.connect(str);
	}

	private boolean connectToMetal(Str str) {
		if (!isComplexMetal()) {
			return false;
		}
		if (chelationConnect(str)){
			return true;
		}
		return false;
	}

	/**
	 * Ligands with an explicit radical fall through to the normal connection; otherwise the ligand
	 * is fused in, and each of its two atoms with atomic number 7 is bonded to the metal.
	 */
	private boolean chelationConnect(Str str) {
		if (str.hasExplicitRadical()) {
			return false;
		}
		Molecule mol = str.getCompleteStructure();
		MolAtom[] nitrogens = getDiamine(mol);
		if (nitrogens != null) {
			fuseCleared(getParentMol(), mol);
			for (MolAtom atom : nitrogens) {
				addBondTo(atom);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Returns a pair only when the molecule holds exactly two such atoms; fewer or more gives
	 * null.
	 */
	private MolAtom[] getDiamine(Molecule mol) {
		MolAtom n1 = null;
		MolAtom n2 = null;
		for (MolAtom atom : mol.getAtomArray()) {
			if (atom.getAtno() == 7) {
				if (n1 == null) {
					n1 = atom;
				} else if (n2 == null) {
					n2 = atom;
				} else {
					return null;
				}
			}
		}
		if (n2 != null) {
			return new MolAtom[] {n1, n2};
		} else {
			return null;
		}
	}

	private void addBondTo(MolAtom atom) {
		addSimpleBond(getParentMol(), getElementAtom(), atom, MolBond.SINGLE, false);
	}
	
	@Override
	public void addSimpleBond(Molecule mol, MolAtom a1, MolAtom a2, int type, boolean addSuffixParent) {
		// Only single bonds to a complex metal with oxidation state 0 are replaced; an unset state
		// reads as -1 and takes the normal path.
		if (type == MolBond.SINGLE && isComplexMetal() && getOxidationState() == 0) {
			mol.add(new MolBond(a2, a1, 9));
		} else {
			super.addSimpleBond(mol, a1, a2, type, addSuffixParent);
		}
	}
	
	@Override
	public boolean isMonoAtomic() {
		return true;
	}
	
	@Override
	public boolean isSeparate() {
		return true;
	}

	@Override
	public boolean isSubstituentOrSeparate() {
		return true;
	}
	
	@Override
	public boolean isComplexMetal() {
		return isComplexMetal(atno);
	}
	
	public static boolean isComplexMetal(MolAtom atom) {
		return isComplexMetal(atom.getAtno());
	}
	
	private static boolean isComplexMetal(int atno) {
		return PeriodicSystem.isTransitionMetal(atno) 
			|| PeriodicSystem.isLanthanideMetal(atno)
			|| PeriodicSystem.isAlkalineEarthMetal(atno)
			|| PeriodicSystem.isOtherMetal(atno);
	}
	
	@Override
	public boolean hasExplicitRadical() {
		return false;
	}
	
	public void setOxidationState(RomanNumber rn) {
		this.oxidationState = rn;
	}
	
	int getOxidationState() {
		// -1 marks an unset state, which makes ComplexStr fall back to a standard valence.
		if (oxidationState == null) {
			return -1;
		}
		return oxidationState.value;
	}
}
