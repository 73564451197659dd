package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.NameImportException;
import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.lex.data.ComplexLocant;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.SimpleLocant;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * Structure representation for multiplied fixed length spiro systems. Rings with
 * the same cyclic structure and numbering connected with each other.
 *
 *
 */
public class MultipliedSpiroStr extends SpiroStr {
	/**
	 * Structure of one ring which is multiplied.
	 */
	protected Str structure;

	/**
	 * Links for the rings.
	 */
	protected LocantList locants;


	/**
	 * Creates the string representation.
	 *
	 * @param structure         Structure of one ring which has to be multiplied.
	 * @param multiplicity      Number of rings.
	 * @param locants           Links for the rings.
	 */
	public MultipliedSpiroStr(Str structure, int multiplicity, LocantList locants) {
		super();

		name = "spiro";
		this.structure = structure;
		// The template is never fused itself; only its clones in structures are used.
		this.structure.setParent(this);
		this.locants = locants;

		structures = new ArrayList<Str>();

		// structures holds multiplicity independent clones, one for each ring.
		for (int i = 0; i < multiplicity; i++) {
			structures.add(structure.cloneMe());
		}
	}


	/** {@inheritDoc} */
	@Override
	public Molecule createParentMolecule() {
		Molecule parentMol = Util.newMolecule();
		setMol(parentMol);

		// Simple locants fuse one ring per locant, so there must not be more locants than rings.
		// Complex locants fuse rings up to the highest parent index that is referenced.
		if (locants.getType() == LocantList.SIMPLE_LOCANTS) {			// simple locants only
			for (int i = 0; i < locants.size(); i++) {
				parentMol.fuse(structures.get(i).getMolPublic());
			}

			connectWithSimpleLocant(parentMol);

		} else if (locants.getType() == LocantList.COMPLEX_LOCANTS) {	// complex locants only
			for (int i = 0; i < RingUtil.getMaxParent(locants) + 1; i++) {
				parentMol.fuse(structures.get(i).getMolPublic());
			}

			connectWithComplexLocant(parentMol);

		} else {
			throw new NameImportException("Invalid numbering: " + locants);
		}

		return parentMol;
	}


	/**
	 * Describes the connection between the ring with complex locants format.
	 *
	 * @param parent            Main molecule with all the molecules fused together.
	 */
	protected void connectWithComplexLocant(Molecule parent) {
		for (int i = 0; i < locants.size(); i++) {
			SimpleLocant loc1 = ((ComplexLocant)locants.getLocant(i)).getFirstLocant();
			SimpleLocant loc2 = ((ComplexLocant)locants.getLocant(i)).getSecondLocant();

			createConnection(parent, getAtom(loc1), getAtom(loc2));
		}
	}


	/**
	 * Describes the connection between the ring with simple locants format.
	 *
	 * @param parent            Main molecule with all the molecules fused together.
	 */
	protected void connectWithSimpleLocant(Molecule parent) {
		SimpleLocant loc1 = (SimpleLocant)locants.getLocant(0);
		// The first locant's atom is the anchor that every later locant atom is merged with.
		MolAtom atom0 = structures.get(loc1.getParent()).getAtom(noPrimes(loc1));

		for (int i = 1; i < locants.size(); i++) {
			SimpleLocant loc2 = (SimpleLocant)locants.getLocant(i);
			MolAtom atom1 = getAtom(loc2);

			createConnection(parent, atom0, atom1);

			// If the merge removed the anchor from the molecule, the surviving atom1 becomes the
			// anchor for the next locant.
			if (!parent.contains(atom0)) {
				atom0 = atom1;
			}
		}
	}

	/**
	 * Makes the connection between those atoms.
	 * @param parent Parent
	 * @param atom0 Atom in ring 0
	 * @param atom1 Atom in ring 1
	 */
	protected void createConnection(Molecule parent, MolAtom atom0, MolAtom atom1) {
		// The argument order is reversed here.
		mergeSpiroAtoms(atom1, atom0);
	}
}
