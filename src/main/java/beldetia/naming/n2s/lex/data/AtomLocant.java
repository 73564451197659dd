/*
 * Describes a locant that names an atom by element, optionally with a number and primes, such as
 * N, N' or O2, and finds that atom in a structure. The static factories and the Locant-based
 * constructor store the atomic number in value, the number in locantIndex and the primes; equality
 * compares all three. getAtomHarder tries the numbered atom and nearby non-ring atoms, or a single
 * substitutable parent atom when no number is given. atomUnmatched records a fallback to an atom
 * of the wrong element.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.naming.n2s.N2S;
import beldetia.naming.n2s.Util;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.util.ArrayList;
import java.util.Iterator;

public class AtomLocant extends Locant
{
    public final static Locant N = create('N');
    public final static Locant O = create('O');
    public final static Locant S = create('S');
    public final static Locant B = create('B');
    /**
     * Nitrogen with no number and one prime, printed by toString as N'.
     */
    public final static Locant N_prime = create(0, 1, 'N');

    /**
     * the (primary) locant number of the atom. 0 means unspecified.
     */
    protected int locantIndex = 0;

    // True if the atom found at the locant index did not match the element;
    // that atom is returned anyway
    public boolean atomUnmatched;

    // Atom identifiers
    public static AtomLocant create(char atomSymbol)
    {
        return create(0, atomSymbol);
    }
    public static AtomLocant create(int locantIndex, char atomSymbol)
    {
        return create(locantIndex, 0, atomSymbol);
    }
    public static AtomLocant create(int locantIndex, int parent, char atomSymbol)
    {
        // The symbol character is converted to an atomic number, so only one-letter element
        // symbols can be given through this path.
        return create(locantIndex, parent, MolAtom.numOf(atomSymbol + ""));
    }
    public static AtomLocant create(int locantIndex, int parent, int atno)
    {
        return new AtomLocant(locantIndex, parent, atno);
    }
    /**
     * Reports the element only when the last lookup fell back to an atom of a different element;
     * otherwise the superclass answers.
     */
    public int getUnmatchedAtno()
    {
        if (atomUnmatched)
        {
            return getAtno();
        }
        return super.getUnmatchedAtno();
    }
    /**
     * Every construction through the factories sets structureMatches on the shared N2S state.
     */
    private AtomLocant(int locantIndex, int parent, int value)
    {
        super();
        this.value = value;
        this.locantIndex = locantIndex;
        setParent(parent);
        N2S.getState().structureMatches = true;
    }

    /**
     * Turns a numeric locant into an atom locant of the given element, keeping its primes; for
     * example locant 3 with atno 8 gives O3. A value of zero or less throws, because this form
     * needs a number.
     */
    public AtomLocant(Locant base, int atno)
    {
        super();
        this.value = atno;
        locantIndex = base.getSimpleValue();
        if (locantIndex <= 0)
        {
            throw new RuntimeException("Invalid atom locant");
        }
        primes = base.primes;
    }

    public int getLocantIndex()
    {
        return locantIndex;
    }

    public void setLocantIndex(int locantIndex)
    {
        this.locantIndex = locantIndex;
    }
    public boolean setLocantIndex(LocantList values)
    {
        return setLocantIndex(values.getSingleLocant());
    }
    /**
     * The number is filled only once: an already numbered locant, a null locant or a value of zero
     * or less leaves it unchanged and returns false.
     */
    private boolean setLocantIndex(Locant locant)
    {
        if (locantIndex != 0)
        {
            return false;
        }
        if (locant == null)
        {
            return false;
        }
        int value = locant.getSimpleValue();
        if (value <= 0)
        {
            return false;
        }
        locantIndex = value;
        return true;
    }

    /**
     * The symbol comes first, then the number if set, then one apostrophe per prime; index 2 with
     * two primes on nitrogen gives N2''.
     */
    public String toString()
    {
        String ret = getAtomSymbol();
        if (locantIndex > 0)
        {
            ret += Integer.toString(locantIndex);
        }
        for (int i = getPrimes(); --i >= 0;)
        {
            ret += "\'";
        }

        return ret;
    }

    public String getAtomSymbol()
    {
        return MolAtom.symbolOf(value);
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof AtomLocant))
        {
            return false;
        }
        AtomLocant t = (AtomLocant) o;
        return getAtno() == t.getAtno() && locantIndex == t.locantIndex && getPrimes() == t.getPrimes();
    }

    /**
     * Only sulfur locants map to a stereo number (STEREO_S); all others give null.
     */
    public StereoNumber toStereoNumber()
    {
        if (getAtno() == 16)
        {
            return new StereoNumber(StereoNumber.STEREO_S);
        }
        return null;
    }

    /**
     * value holds the atomic number here, so the generic getter throws rather than let it be read
     * as a position.
     */
    public int getValue()
    {
        throw new RuntimeException("use getAtno");
    }

    public int getAtno()
    {
        return value;
    }
    /**
     * Atomic number 5, the B locant, is treated like the Greek beta locant; getAtom falls back to
     * SimpleLocant.Beta for it.
     */
    public boolean isEquivalentToBeta()
    {
        return getAtno() == 5;
    }

    public MolAtom getAtom(Str ring)
    {
        MolAtom ret = super.getAtom(ring);
        if (ret == null)
        {
            if (isEquivalentToBeta())
            {
                ret = ring.getAtom(SimpleLocant.Beta);
            }
        }
        return ret;
    }

    /**
     * In the numbered case, the atom at that position is returned if its element matches.
     * Otherwise the first non-ring neighbour of the element with an implicit hydrogen is taken,
     * then any atom one bond further out.
     */
    MolAtom getAtomHarder(Str ring)
    {
        if (getLocantIndex() > 0)
        {
            // N3,N4,N6: 1,3-dioxane
            // NI: isoindole
            atomUnmatched = false;
            MolAtom shouldBeTheAtom = ring.getAtom(new SimpleLocant(getLocantIndex(), getParent()));
            if (shouldBeTheAtom != null)
            {
                if (shouldBeTheAtom.getAtno() == getAtno())
                {
                    return shouldBeTheAtom;
                }
                for (MolAtom neighbour : Util.nonCyclicNeighbours(shouldBeTheAtom))
                {
                    if (matches(neighbour))
                    {
                        return neighbour;
                    }
                }
                for (MolAtom neighbour : Util.nonCyclicNeighbours(shouldBeTheAtom))
                {
                    for (MolAtom nextDoor : neighbour.getLigands())
                    {
                        if (matches(nextDoor))
                        {
                            return nextDoor;
                        }
                    }
                }
                // Nothing nearby matched, so the numbered atom itself is returned and flagged as
                // unmatched.
                atomUnmatched = true;
                return shouldBeTheAtom;
            }
        }
        // Without a number or parent, candidates are the parent atoms of this element that can
        // still be substituted.
        if (getParent() == 0 && getLocantIndex() <= 0)
        {
            ArrayList<MolAtom> matchedAtoms = new ArrayList<MolAtom>();
            for (MolAtom parentAtom : ring.parentAtoms())
            {
                if (parentAtom.getAtno() == getAtno()
                        && ring.canSubstitute(parentAtom, false))
                {
                    matchedAtoms.add(parentAtom);
                }
            }
            // When the candidates are not all equivalent, ester oxygens are dropped and exactly
            // one must remain, else no atom is returned; equivalent candidates fall through and
            // the first is used.
            if (!Str.allEquivalent(ring.getParentMol(), matchedAtoms))
            {
                for (Iterator<MolAtom> iterator = matchedAtoms.iterator();iterator.hasNext();)
                {
                    MolAtom atom = iterator.next();
                    if (atom.getAtno()==8 && Str.hasKeyword(atom,"ester"))
                    {// Do not substitute ester with an O
                        iterator.remove();
                    }
                }
                if (matchedAtoms.size() != 1)
                {
                    matchedAtoms = null;
                }
            }
            if (matchedAtoms != null)
            {
                // Check for sulfinamide
                MolAtom atom = matchedAtoms.get(0);
                // For a sulfur whose single bond is double and whose neighbour has a singly bonded
                // oxygen, the double bond moves to that oxygen and a -1 charge there is cleared,
                // leaving the sulfur singly bonded so it can take the substituent.
                if (atom.getAtno() == 16)
                {
                    if (atom.getBondCount() == 1)
                    {
                        MolBond dbond = atom.getBond(0);
                        if (dbond.getType() == MolBond.DOUBLE)
                        {
                            MolAtom ligand = atom.getLigand(0);
                            for (MolAtom nextdoor : ligand.getLigands())
                            {
                                if (nextdoor.getAtno() == 8)
                                {
                                    MolBond bond = ligand.getBondTo(nextdoor);
                                    if (bond.getType() == MolBond.SINGLE)
                                    {
                                        dbond.setType(MolBond.SINGLE);
                                        bond.setType(MolBond.DOUBLE);
                                        if (nextdoor.getCharge() == -1)
                                        {
                                            nextdoor.setCharge(0);
                                        }
                                        return atom;
                                    }
                                }
                            }
                        }
                    }

                }
                return atom;
            }
        }
        return null;
    }

    /**
     * A candidate must be of the same element and still carry at least one implicit hydrogen to
     * replace.
     */
    private boolean matches(MolAtom candidate)
    {
        return candidate.getAtno() == getAtno() && Util.getImplicitHcount(candidate) > 0;
    }
}
