package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.lex.data.Locant;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.SimpleLocant;
import beldetia.naming.n2s.lex.data.StereoNumber;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.util.List;

public class BondSuffix extends ModifierSuffix{
	/** bond type of suffix name: ene, ane, yne */
	private final int bondType;
	
	public BondSuffix(String name,int bondtype,LocantList locant, int multiplicity) {
		super(name, locant, multiplicity);
		this.bondType=bondtype;
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int priority() {
		return 20;
	}

	@Override
	public void setLocant(LocantList locant, Str str) {
		this.locant = locant;
	}

	/**
	 * Locant defaults are tried in order: the structure's own defaults first, then the bond stereo
	 * descriptors. Explicit locants set every listed bond. With no locants and multiplicity 1, the
	 * single possible bond is used, or a fallback locant is used when onChainTermination is not 0.
	 */
	@Override
	public boolean apply(Str str, int onChainTermination) {
		LocantList l = getLocant();
		if (!l.hasLocant()) {
			str.setDefaultBondLocants(l, getMultiplicity());
		}
		if (!l.hasLocant()) {
			setDefaultBondLocants(l, getMultiplicity(), str.getBondStereos());
		}
		
		if (l.hasLocant()) {
			for (Locant locant : l.getLocantsList()) {
				str.getBond(locant).setType(bondType);
			}
			return true;
		}
		if (getMultiplicity() == 1) {
			MolBond b = findOnlyPossibleBond(str, bondType);
			if (b != null) {
				b.setType(bondType);
				return true;
			}
			if (onChainTermination == 0) {
				return false;
			}
			
			Locant locant;

			// The fallback puts the bond at locant 2 for "but" or a structure with an "al" suffix,
			// and at locant 1 otherwise.
			if (str.is("but") || str.hasSuffixName("al")) {
				locant = SimpleLocant.Two;
			} else {
				locant = SimpleLocant.One;
			}
			b = str.getBond(locant);
			if (b != null) {
				b.setType(bondType);
				return true;
			}
		}
		return false;
	}
	
	private MolBond findOnlyPossibleBond(Str str, int bondType) {
		MolBond result = null;
		for (MolBond b : str.parentBonds()) {
			if (canChangeBond(b.getAtom1(), bondType) && canChangeBond(b.getAtom2(), bondType)) {
				if (result == null) {
					result = b;
				} else {
					// A second candidate makes the choice ambiguous, so no bond is picked.
					return null;
				}
			}
		}
		return result;
	}
	
	private boolean canChangeBond(MolAtom atom, int bondType) {
		// Each atom needs bondType - 1 implicit hydrogens: one for a double bond (type 2), two for
		// a triple bond (type 3).
		return Util.getImplicitHcount(atom) >= bondType - 1;
	}
	
	private void setDefaultBondLocants(LocantList l, int bondCount, List<StereoNumber> bondstereos) {
		// Stereo descriptors are used only when there is exactly one per bond.
		if (bondstereos==null||bondstereos.size()!=bondCount)
			return;
		for (StereoNumber bondstereo : bondstereos) {
			l.tryAddLocant(bondstereo.getBasicLocant());
		}
	}

	
}
