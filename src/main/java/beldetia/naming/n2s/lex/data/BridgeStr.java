/*
 * Represents an epi bridge, a small structure bonded between two atoms of a parent ring.
 * createParentMolecule takes the bridge structure from its only substituent. connectToParent turns
 * the locants into pairs of ring atoms. For each pair it fuses a fresh clone of that structure
 * into the ring and single-bonds the clone's first atom to both atoms. The bridge cannot be the
 * parent and answers false to every locant query.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public class BridgeStr extends Str
{
	/**
	 * multiplier: 1 for monovalent, 2 for divalent, .... -1: means unknown.
	 */

	public int multiplier;

	public BridgeStr()
	{
		name = "epi";
	}

	public Molecule getCompleteStructureClear()
	{
		throw new RuntimeException("Bridge cannot be the parent");
	}

	public Molecule createParentMolecule()
	{
		// The substituent is removed as it is read, so its structure is taken only once.
		if (substituents != null && substituents.size() == 1)
		{
			return substituents.remove(0).createParentMolecule();
		}
		return null;
	}

  /**
   * Bridge is applied to parent 
   */
	protected void connectToParent(Str ring)
	{
	  MolAtom[] roots = getRoots(ring);
		// An unknown multiplicity is taken as a single bridge, so exactly two atoms are expected.
		if (multiplier == -1)
		{
			multiplier = 1;
		}
		// Each bridge needs two atoms; multiplier 2 needs four roots, and three would throw.
		if (roots.length != multiplier * 2)
		{
			throw new RuntimeException("Epi: " + roots.length + " locants for " + multiplier + " multiplicity");
		}
		Molecule ringStructureMol = getMol();
		for (int i = 0; i < roots.length; i += 2)
		{
			Molecule clone = ringStructureMol.cloneMolecule();
			fuseCleared(ring.getMol(), clone);
			MolAtom cloneAtom = clone.getAtom(0);
			if (cloneAtom.getRadical() == 6)
			{
				cloneAtom.setRadical(0);// It must be single connected
			}
			MolAtom a1 = roots[i];
			MolAtom a2 = roots[i + 1];
			if (a1 == a2)
			{
				throw new RuntimeException("Bridge targets same atom twice");
			}
			ring.addBond(a1, cloneAtom, MolBond.SINGLE,this);
			ring.addBond(a2, cloneAtom, MolBond.SINGLE,this);
			// With one bridge, a double bond between its two ring atoms is made single once both
			// bridge bonds are added.
			if (roots.length == 2)
			{// Dewar
				MolBond existingBond = a1.getBondTo(a2);
				if (existingBond != null && existingBond.getType() == MolBond.DOUBLE)
				{
					existingBond.setType(MolBond.SINGLE);
				}
			}
		}
	}

	/**
	 * The complex form yields twice as many atoms as locant pairs, in first, second order, which
	 * connectToParent consumes two at a time.
	 */
	private MolAtom[] getRoots(Str ring)
    {
        // A complex locant list gives two atoms per locant pair. Otherwise two atoms are collected from
        // the plain list.
        if (locantsBefore!=null && locantsBefore.getType()==LocantList.COMPLEX_LOCANTS)
        {
            MolAtom[] roots = new MolAtom[locantsBefore.size()*2];
            int i=0;
            for (Locant full : locantsBefore.getLocantsList())
            {
                ComplexLocant pair =(ComplexLocant)full;
                roots[i++]=ring.getAtom(pair.getFirstLocant());
                roots[i++]=ring.getAtom(pair.getSecondLocant());
            }
            return roots;
        }
        return ring.getAllAtoms(locantsBefore,2);
    }

	public boolean hasLocant(Locant value, boolean permissive)
	{
		return false;
	}

	

}
