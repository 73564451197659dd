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
import java.util.List;

/**
 * Spiro rings with more than two rings connected by one atom.
 *
 */
public class PolyCyclicSpiroSystem extends SpiroStr {
	/**
	 * List of spiro points (locant lists).
	 */
	private List<LocantList> allLocants;

	/**
	 * List of molecules corresponding to the simple rings.
	 */
	protected ArrayList<Molecule> moleculeList = new ArrayList<Molecule>();



	/**
	 * Creates a representation for a spiro system.
	 *
	 * @param parents           Spiro rings.
	 * @param allLocants        Spiro points of the rings.
	 */
	public PolyCyclicSpiroSystem(ArrayList<Str> parents, List<LocantList> allLocants) {
		super();

		name = "Spiro";
		this.structures = parents;
		// Every ring's parent becomes this system.
		setParent(this.structures);
		this.allLocants = allLocants;
	}


	/**
	 * Returns the individual spiro rings.
	 *
	 * @return          The individual spiro rings.
	 */
	public ArrayList<Str> getAllStructures() {
		return structures;
	}


	/** {@inheritDoc} */
	@Override
	public Molecule createParentMolecule() {
		Molecule result = Util.newMolecule();
		setMol(result);
		// The list is rebuilt on every call, so it always matches the current rings.
		moleculeList = new ArrayList<Molecule>();
		for (int i = 0; i < structures.size(); i++) {
			moleculeList.add(structures.get(i).getCompleteStructure());
		}

		// Rings are fused in list order, so ring i of structures is ring i of the combined
		// molecule.
		for (int i = 0; i < structures.size(); i++) {
			result.fuse(moleculeList.get(i));
		}

		for (LocantList nums : allLocants) {
			if (nums.getType() == LocantList.SIMPLE_LOCANTS) {			// Simple locants only

				// Simple locants are used in pairs, so the count must be even. The prime count
				// selects the ring: 5'' means atom 5 of ring 2.
				for (int i = 0; i < nums.size(); i += 2) {
					SimpleLocant loc = (SimpleLocant)nums.getLocant(i);
					MolAtom a1 = structures.get(loc.getPrimes()).getAtom(noPrimes(loc));
					loc = (SimpleLocant)nums.getLocant(i + 1);
					MolAtom a2 = structures.get(loc.getPrimes()).getAtom(noPrimes(loc));

					mergeSpiroAtoms(a1, a2);
				}

			} else if (nums.getType() == LocantList.COMPLEX_LOCANTS) {	// Complex locants only
				for (int i = 0; i < nums.size(); i++) {
					SimpleLocant loc1 = ((ComplexLocant)nums.getLocant(i)).getFirstLocant();
					SimpleLocant loc2 = ((ComplexLocant)nums.getLocant(i)).getSecondLocant();

					mergeSpiroAtoms(getAtom(loc1), getAtom(loc2));
				}

			} else {
				// A list that mixes simple and complex locants is rejected.
				throw new NameImportException("Invalid numbering: " + nums);
			}
		}

		return result;
	}


	/**
	 * Sets this as the parent of all the rings.
	 *
	 * @param parents           The rings which will change their parent to this.
	 */
	private void setParent(ArrayList<Str> parents) {
		for (int i = 0; i < parents.size(); i++) {
			parents.get(i).setParent(this);
		}
	}

}
