/*
 * Suffix that turns each connection point of the substituent into a radical centre, either by
 * setting the atom's radical state or, for a standalone radical with the useRGroupAttachments
 * option, by bonding an R-group attachment atom to it.
 */
package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.N2S;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * E.g. methylidene, benzylidene
 *
 */
public class Radical extends AbstractSuffix {
    public static final String explicitRadical = "explicitRadical";

	public Radical(String name, String radical, LocantList locants, int multiplicity) {
		super(name, locants, multiplicity, RADICAL);
		// The radical string must be an integer; Integer.parseInt throws NumberFormatException
		// otherwise.
		this.radical = Integer.parseInt(radical);
	}

	/**
	 * Returns the atom radical value for the suffix radical.
	 * E.g. for methylidene the radical value is 6.
	 */
	private int getRadicalType() {
		// Only radical counts 1 to 3 are accepted; a count of 2 maps to 6, and the others keep
		// their value.
		switch(this.radical) {
			case 1 : return 1;
			case 2 : return 6;
			case 3 : return 3;
			default : throw new RuntimeException();
		}
	}

    public boolean isSubstituentEnding() {
        return true;
    }

	public boolean connect(Str substituent) {
        // A radical is singular when the substituent has no parent Str, no salt suffix and no
        // amine suffix.
        boolean singularRadical = substituent.getParent() == null && !substituent.hasSaltSuffix() && !substituent.hasSuffixName("amine");
		MolAtom[] connectionPoints = substituent.getConnectionPoints(this);
		int orderer = 0;
		for(MolAtom radicalAtom : connectionPoints) {
			if(radicalAtom != null) {
                if(singularRadical && N2S.getOptions().useRGroupAttachments) {
                    Molecule substituentMol = substituent.getMolPublic();
                    // Each attachment atom takes the next order, starting at 1, and is bonded with
                    // an order equal to the radical count.
                    MolAtom ra = new MolAtom(138);
                    ra.setRgroupAttachmentPointOrder(++orderer);
                    substituentMol.add(ra);
                    substituentMol.add(new MolBond(radicalAtom, ra, getRadical()));
                } else {
                    radicalAtom.setRadical(getRadicalType());

                    if(singularRadical)
                        radicalAtom.putProperty(explicitRadical, Boolean.TRUE);
                }
			}
		}
		// Always reports false, whatever was changed above.
		return false;
	}


}
