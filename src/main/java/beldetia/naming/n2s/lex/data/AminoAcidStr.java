/*
 * Builds an amino acid structure token that can move its amine nitrogen from the alpha carbon to a
 * beta or gamma carbon, and that attaches peptide-like substituents at nitrogen. consume records a
 * beta or gamma locant in aminePosition. createParentMolecule later reads it, detaches the
 * nitrogen from its only neighbour and bonds it to the tagged carbon, keeping the old chirality.
 * getConnectionPoints picks the N atom (N' for glycinamide) when a locant-free substituent is
 * itself an amino acid or a carbonyl carbon radical; otherwise the superclass decides.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public class AminoAcidStr extends StructureToken
{
    /**
     * Null until consume accepts a beta or gamma locant; createParentMolecule relocates the amine
     * only when this is set.
     */
    private Locant aminePosition =null;
    AminoAcidStr(String name, String value)
    {
        super(name, value);
        defaultStereo= StereoNumber.STEREO_L;
    }
    public boolean consume(LocantList locants, int multiplier)
    {
        // Locants are only taken when multiplier is -1; with any other multiplier nothing is consumed.
        if (multiplier == -1)
        {
            // Alpha is where the amine already sits, so the list is accepted and nothing is
            // stored.
            if (locants.isAlpha())
            {
                return true;
            }
            if (locants.isBeta() && getName().startsWith("phenylalan"))
            {// consumed as a locant
                return true;
            }
            // The first locant of the list is kept, for example SimpleLocant.Beta, and acted on
            // later in createParentMolecule.
            if (locants.isBeta() || locants.isGamma())
            {
                aminePosition = locants.getLocant(0);
                return true;
            }
        }
        return false;
    }
    /**
     * The assertion expects the amine N to have exactly one bond, so the first nitrogen found by
     * getAmine must be the amine bonded to the alpha carbon.
     */
    public Molecule createParentMolecule()
    {
        Molecule mol = super.createParentMolecule();
        if (aminePosition!=null)
        {
            MolAtom amineN = getAmine(mol);
            assert amineN.getBondCount() == 1;
            MolBond bond = amineN.getBond(0);
            // The alpha carbon's chirality is read before its bond to N is removed, so it can be
            // copied onto the new attachment carbon.
            int chirality = mol.getChirality(mol.indexOf(amineN.getLigand(0)));
            mol.removeBond(bond);
            MolAtom alternativeAttachmantPoint = getGreekAtom(aminePosition, mol);
            assert mol.contains(alternativeAttachmantPoint);
            mol.add(new MolBond(amineN, alternativeAttachmantPoint));
            int newAtomIndex = mol.indexOf(alternativeAttachmantPoint);
            mol.setChirality(newAtomIndex, chirality);
        }
        return mol;
    }
    /**
     * Returns the first nitrogen in atom order, or null if there is none; createParentMolecule
     * relies on that nitrogen being the amine.
     */
    private MolAtom getAmine(Molecule mol)
    {
        for (MolAtom candidate : mol.getAtomArray())
        {
            if (candidate.getAtno()==7)
            {
                return candidate;
            }
        }
        return null;
    }
    /**
     * Beta maps to carbon 3 and gamma to carbon 4; the first atom tagged with either the locant
     * text or that number is returned, or null if none is. Any other locant throws.
     */
    private MolAtom getGreekAtom(Locant aminePosition, Molecule mol)
    {
        String locantName = aminePosition.toString();
        String carbonNumber;
        if (aminePosition.equals(SimpleLocant.Beta))
        {
            carbonNumber = "3";
        }
        else if (aminePosition.equals(SimpleLocant.Gamma))
        {
            carbonNumber = "4";
        }
        else
        {
            throw new RuntimeException("Unsupport amine modification on amino acid");
        }
        for (MolAtom candidate : mol.getAtomArray())
        {
            if (Str.hasKeyword(candidate, locantName) || Str.hasKeyword(candidate, carbonNumber))
            {
                return candidate;
            }
        }
        return null;
    }
    public boolean needsLocant()
    {
        return false;
    }
    /**
     * A substituent with no locant of its own that links through a peptide bond is attached at the
     * nitrogen rather than wherever the superclass would place it.
     */
    public MolAtom[] getConnectionPoints(Str amino)
    {

        if (!amino.hasLocant() && connectsWithPeptideBond(amino))
        {
            Locant nLocant = AtomLocant.N;
            if (is("glycinamide"))// composite specification: N'
            {
                nLocant = AtomLocant.N_prime;
            }
            return new MolAtom[] { getAtom(nLocant) };
        }
        return super.getConnectionPoints(amino);
    }
    /**
     * True when the substituent's radical atom is a carbon double bonded to an oxygen, that is, an
     * acyl carbon.
     */
    private boolean isCarboxy(Str str)
    {
        str.getParentMol();
        MolAtom radical = str.getRadical();
        if ((radical != null) && radical.getAtno() == 6)
        {// carbon radical with a double bonded oxygen
            for (int i = radical.getBondCount(); --i >= 0;)
            {
                MolBond bond = radical.getBond(i);
                if (bond.getType() == MolBond.DOUBLE && bond.getOtherAtom(radical).getAtno() == 8)
                {
                    return true;
                }
            }
        }
        return false;
    }
    private boolean connectsWithPeptideBond(Str str)
    {
        if (str instanceof AminoAcidStr)
        {
            return true;
        }
        if (isCarboxy(str))
        {
            return true;
        }
        return false;
    }
    public boolean isEsterParent(boolean suffixOnly)
    {
        // Unless suffixOnly is set, an "ester" keyword in the locant map is enough to make this
        // an ester parent.
        if (!suffixOnly && getLocantMap().get("ester") != null)
        {
            return true;
        }
        return super.isEsterParent(suffixOnly);
    }

}
