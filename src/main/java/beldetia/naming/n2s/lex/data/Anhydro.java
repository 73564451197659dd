/*
 * Represents the anhydro prefix, which joins two oxygen-bearing positions of the parent by merging
 * the two oxygen atoms named by its locants into one. It has no structure of its own:
 * createParentMolecule returns null and hasLocant answers false. consume stores the locant list
 * once, and connectToParent later reads it to decide which oxygen pairs to merge.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public class Anhydro extends Str
{
	public Anhydro()
	{
		name = "anhydro";// create the special structure token
	}

	public Molecule createParentMolecule()
	{
		return null;
	}

	/**
	 * Once a locant list is stored, any further list is refused, so the first one given wins.
	 */
	public boolean consume(LocantList locantsBefore, int multiplier)
	{
		if (this.locantsBefore.hasLocant())
		{
			return false;
		}
		this.locantsBefore = locantsBefore;

		return true;
	}

	protected void connectToParent(Str substituent)
	{
		// Throws when consume never stored any locants.
		if (!locantsBefore.hasLocant())
		{
			throw new RuntimeException("Missing locants for anhydro");
		}
		// A complex locant list holds locant pairs, and each pair is merged. Any other list must have
		// exactly two locants.
		if (locantsBefore.getType() == LocantList.COMPLEX_LOCANTS)
		{
			for (Locant full : locantsBefore.getLocantsList())
			{
				ComplexLocant pair = (ComplexLocant) full;
				merge(pair.getFirstLocant(), pair.getSecondLocant());
			}
		}
		else if (locantsBefore.size() != 2)
		{
			throw new RuntimeException("Expecting 2 locants for anhydro");
		}
		else
		{
			merge(locantsBefore.getLocant(0), locantsBefore.getLocant(1));
		}
	}

	/**
	 * Each number becomes an oxygen locant (atomic number 8), so 2 and 5 give O2 and O5. A double
	 * bond on the first bond of either oxygen is lowered to single before the merge, so the merged
	 * oxygen is left with two single bonds.
	 */
	private void merge(Locant oneLocant, Locant secondLocant)
	{
		AtomLocant loc1 = new AtomLocant(oneLocant, 8);
		AtomLocant loc2 = new AtomLocant(secondLocant, 8);
		MolAtom oxy1 = parent.getAtom(loc1);
		MolAtom oxy2 = parent.getAtom(loc2);

		if (oxy1.getBond(0).getType() == MolBond.DOUBLE)
		{
			oxy1.getBond(0).setType(MolBond.SINGLE);
		}
		if (oxy2.getBond(0).getType() == MolBond.DOUBLE)
		{
			oxy2.getBond(0).setType(MolBond.SINGLE);
		}
		parent.mergeAtoms(oxy1, oxy2);
	}

	public boolean hasLocant(Locant value, boolean permissive)
	{
		return false;
	}


}
