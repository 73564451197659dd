package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.NameImportException;
import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.lex.data.AtomLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.EndingToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;
import beldetia.marvin.io.formats.name.nameimport.parse.ParserUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;

public class HantzschWidmanSystem extends Structure {
	private int ringSize;
	// Ring size as given, which may be SixC, kept for cloning
	private int givenRingSize;
	// Original components, kept for cloning
	private ArrayList<Structure> components = new ArrayList();
	private boolean aromatic;
	// Internal code for the case when "an" suffix is used giving a six membered ring 
	private static final int SixC = -2;
	
	public HantzschWidmanSystem(final int ringSize, final ArrayList<Structure> components, final boolean aromatic) {
		super();
		// SixC is stored as 6, but the constructor parameter, which may still be SixC, is what
		// endingCheck receives.
		this.ringSize = ringSize == SixC ? 6 : ringSize;
		this.givenRingSize = ringSize;
		this.aromatic = aromatic;
		this.components.addAll(components);
		// Ring sizes other than 6 are always accepted. A six-membered ring needs at least one
		// component to pass endingCheck.
		boolean valid = this.ringSize != 6;
		// Checks if the cyclo structure is valid
		for (int i = 0; i < components.size(); i++) {
			SimpleStructure component = (SimpleStructure) components.get(i);
			HeteroAtom tempAtom = new HeteroAtom(component.getValue());
			valid |= endingCheck(tempAtom, ringSize, aromatic, component.getName());
			if (component.nonStdValence != null && component.nonStdValence.size() > 0)
				tempAtom.nonStdValence.tryAddLocant(component.nonStdValence.getLocant(0));
			// Each component becomes a HeteroAtom positioned at its first locant, so every
			// component needs a parent locant.
			tempAtom.setLocantInParent(component.getLocantInParent().getLocant(0));
			substituentList.add(tempAtom);
		}
		if (!valid)
			throw new NameImportException("Invalid Hantzsch-Widman structure name.");
	}

	protected boolean endingCheck(HeteroAtom heteroAtom, int ringSize, boolean aromatic, String componentName) {
		// For an aromatic, non-nitrogen six-membered ring, "-inine" (SixC) passes only when
		// is6CAtom is true, and plain size 6 only when it is false. All other cases pass.
		if (componentName.equals("phosphor")) return true; // phosphin is allowed in this way but from P ring size is not determinable
		return (aromatic && !Util.isNitrogen(heteroAtom.getMolecule().getAtom(0)) && (ringSize == 6 || ringSize == SixC))
				? ringSize != SixC ^ ParserUtil.is6CAtom(heteroAtom.getMolecule().getAtom(0)) : true;
	}

	public boolean checkSyntax(ArrayList<Token> tokens) {
		return true;
	}
	
	public Structure cloneStructure() {
		ArrayList clComponents = new ArrayList();
		for (int i = 0; i < components.size(); i++) {
			clComponents.add(components.get(i).cloneStructure());
		}
		HantzschWidmanSystem hws = new HantzschWidmanSystem(givenRingSize, clComponents, aromatic);
		cloneProperties(hws);
		return hws;
	}

	protected Molecule getMol() {
		return readMol(toSmiles());
	}

	protected Structure getStructure(int index) {
		return this;
	}
	
	protected String printValue() {
		return toSmiles();
	}
	
	protected String toSmiles() {
		// ringSize carbons in one ring; size 5 gives "C1CCCC1", lowercased when aromatic.
		// Heteroatoms come from the substituents.
		String smiles = "C1";
		for (int i = 0; i < ringSize - 2; i++)
			smiles += "C";
		smiles += "C1";
		if (aromatic)
			smiles = smiles.toLowerCase();
		return smiles;
	}

	/**
	 * OK: irine, etine, olane, inane, inene, epine, ocine, onine, ecine 
	 */
	public static boolean isHantzschWidmanSuffix(EndingToken suffix) {
		return getRingSize(suffix) != -1 && isAromatic(suffix) != null;
	}

	/**
	 * Returns with the ring size, or -1 if non hw suffix
	 */
	public static int getRingSize(EndingToken suffix) {
		if (suffix.getName().startsWith("ir"))
			return 3;
		if (suffix.getName().startsWith("et"))
			return 4;
		if (suffix.getName().startsWith("ol"))
			return 5;
		// "inin" must be tested before "in", or it would give 6 instead of SixC.
		if (suffix.getName().startsWith("inin"))
			return SixC;
		if (suffix.getName().startsWith("in") || suffix.equalsName("ane"))
			return 6;
		if (suffix.getName().startsWith("ep"))
			return 7;
		if (suffix.getName().startsWith("oc"))
			return 8;
		if (suffix.getName().startsWith("on"))
			return 9;
		if (suffix.getName().startsWith("ec"))
			return 10;
		return -1;
	}

	/**
	 * Returns is the ring is aromatic, or null is the ending is invalid for Hantzsch-Widman names
	 */
	public static Boolean isAromatic(EndingToken suffix) {
		String sName = suffix.getName();
		// For normal ("-an" or "-in") and vie-versa notation
		if (sName.endsWith("ane") || sName.endsWith("an") || sName.endsWith("idine") || sName.endsWith("idin"))
			return false;
		if (sName.endsWith("ine") || sName.endsWith("in") || suffix.equalsName("irene") || suffix.equalsName("ete") || suffix.equalsName("ole"))
			return true;
		return null;
	}
	
	public boolean hasLocant(Locant l) {
		if (l instanceof AtomLocant)
			return hasAtom(((AtomLocant)l).getAtomSymbol(), true);
		// Any numeric locant not above the ring size is accepted.
		return ringSize >= Util.locantToInt(l);
	}

	public boolean hasAtom(String symbol) {
		return getHeteroAtomCountOf(symbol) > 0;
	}
	
	/**
	 * Tries to dearomatize the aromatic ring at its first suitable atom
	 * to keep the valences of the carbon atoms
	 */
	protected boolean fixBySpecificRules() {
		// "an" with C6 has C-atoms and should not be dearomatized
		if (!aromatic || molecule == null) return false;
		MolAtom atom;
		// Scans ring atoms in order and gives up at the first atom with no aromatic bond. Only the
		// first atom that dearomatizes has its aromatic bonds made single.
		for (int i = 0; i < ringSize; i++) {
			atom = molecule.getAtom(i);
			if (!atom.hasAromaticBond()) return false;
			if (tryDearomatize(atom, molecule)) {
				for (int j = 0; j < atom.getBondCount(); j++) {
					// aromatic bonds become single bonds
					if (atom.getBond(j).getType() == MolBond.AROMATIC)
						atom.getBond(j).setType(MolBond.SINGLE);				
				}
				return true;
			}
		}
		return false;
	}
	
}
