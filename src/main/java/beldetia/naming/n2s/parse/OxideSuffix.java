package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Oxide suffix.
 *
 */
public class OxideSuffix extends ModifierSuffix {

	private int atno;

	/**
	 * Creates an oxide suffix.
	 * @param name Name
	 * @param value Value
	 * @param atno Atomtype
	 * @param loc Locant list
	 * @param mult Multiplicity
	 */
	public OxideSuffix(String name, String value, int atno, LocantList loc, int mult) {
		super(name, value, loc, mult);
		this.atno = atno;
	}

	@Override
	public int priority() {
		// Priority 10 puts this suffix ahead of lower-priority modifiers in Modifier.Set.
		return 10;
	}

	@Override
	public boolean apply(Str structure, int onChainTermination) {
		// Two locants with multiplicity 1 bridge a double bond between those atoms. If the bond is
		// not double, the suffix stays unapplied.
		if (locant.size() == 2 && multiplicity == 1) {
			// Oxide bridging two locants connected by a double bond
			MolAtom[] atoms = structure.getAtoms(locant);
			MolBond b = atoms[0].getBondTo(atoms[1]);
			if (b != null && b.getType() == MolBond.DOUBLE) {
				oxide(b, structure.getParentMol(), atno);
			} else {
				return false;
			}
		} else {
			if (!locant.hasLocant()) {
				// If unspecified is applied to the closest double bond
				// Example: "oxide" "dioxide" ("sulfide" "disulfide")
				MolBond b = structure.getSingleDoubleBondParent();
				if (b != null) {
					oxide(b, structure.getParentMol(), atno);
					return true;
				}
			}
			// Level 0 never connects, level 1 connects everything except oxygen, and level 2 or
			// higher connects all.
			if (onChainTermination < 1) return false;
			if (onChainTermination < 2) {
				// Oxygen is connected only from level 2
				if (atno == 8) return false;
			}
			structure.connect(this);
		}
		return true;
	}

	private void oxide(MolBond bond, Molecule parent, int atno) {
		// The double bond becomes single, and the new atom is bonded to both of its ends, forming
		// a three-membered ring.
		bond.setType(MolBond.SINGLE);

		MolAtom newAtom = new MolAtom(atno);
		parent.add(newAtom);
		parent.add(new MolBond(bond.getAtom1(), newAtom));
		parent.add(new MolBond(bond.getAtom2(), newAtom));
	}

	@Override
	public void connect(Str structure, MolAtom parentAtom) {
		// A neutral nitrogen with valence up to 3 becomes N+–O-. The two opposite charges keep the
		// net charge at zero.
		if (parentAtom.getAtno() == 7 && parentAtom.getValence() <= 3 &&
				parentAtom.getCharge() == 0) {
			Molecule parent = structure.getParentMol();
			MolAtom newAtom = new MolAtom(8);
			parent.add(newAtom);
			parent.add(new MolBond(parentAtom, newAtom, MolBond.SINGLE));
			newAtom.setCharge(-1);
			parentAtom.setCharge(1);
		} else {
			super.connect(structure, parentAtom);
		}
	}

}
