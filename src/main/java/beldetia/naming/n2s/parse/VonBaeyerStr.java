/*
 * Builds von Baeyer ring systems as labelled SMILES from a bracket numbering and one or two
 * element numbers, then reads them into a molecule. The constructor first folds trailing flat
 * numbers into bridge locants. Main ring, main bridge and secondary bridges are written in that
 * order, with atom numbers running on, so labels follow von Baeyer numbering.
 */
package beldetia.naming.n2s.parse;

import beldetia.marvin.io.formats.name.nameexport.Chem;
import beldetia.naming.n2s.NameImportException;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.RingNumber;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

public class VonBaeyerStr extends Str {

	protected LocantList numbering;
	protected int atom;
	protected int atom2 = -1;//for complex vonbaeyer
	protected boolean aromatic = false;

	public Molecule createParentMolecule() {
		// Unsetting the valence property lets the reader derive hydrogen counts for the
		// bridgeheads.
		Molecule m = StructureLegacy.readMol(toSmiles());
		
		// valence property is unset on every atom
		MolAtom atoms[] = m.getAtomArray();
		for (MolAtom a : atoms) {
			a.setValenceProp(-1);
		}
		return m;
	}

	public VonBaeyerStr(LocantList numbering, int atom, int atom2) {
		name = "VonBaeyer";
		this.numbering = fixFlatNumbering(numbering);
		this.atom = atom;
		this.atom2 = atom2;
	}

	/**
	 * Sets simple locant pairs (such as 1 and 2) to one complex locant (1,2) as needed e.g. for tricyclo 
	 */
	private LocantList fixFlatNumbering(LocantList numbering){
		// Indexes 0 to 2 are the main ring and bridge sizes; later entries are secondary bridges.
		// With three simple entries, the first keeps its own value as the bridge size, and the
		// next two values become its endpoints in first and second.
		for (int i=3; i<numbering.size(); i++){
			RingNumber lo = (RingNumber) numbering.getLocant(i);
			if (i+2 < numbering.size() && isSimple(lo)){
				RingNumber lo2 = (RingNumber) numbering.getLocant(i+1);
				RingNumber lo3 = (RingNumber) numbering.getLocant(i+2);
				if (isSimple(lo2) && isSimple(lo3)){
					lo.setFirst(lo2.getValue());
					lo.setSecond(lo3.getValue());
					// Removing i+2 before i+1 keeps index i+1 pointing at the right entry.
					numbering.removeLocant(i+2);
					numbering.removeLocant(i+1);
				}
			}
		}
		return numbering;
	}
	
	private boolean isSimple(RingNumber number) {
		return !(number.hasFirst() || number.hasSecond());
	}

	public boolean isCyclic() {
		return true;
	}

	protected String printValue() {
		String atom2Text = (atom2 == -1) ? //simple or complex
				"" : " " + atom2;
		return '"' + numbering.toString() + ' ' + atom + atom2Text + '"';
	}

	private String toSmiles(){
		String value = getComplexRing();
		if (aromatic){
			// Aromatic rings are written in lowercase so the reader perceives them as aromatic.
			value = value.toLowerCase();
		}
		return value;
	}
	
	private String getComplexRing() {
		try {
			if (atom2 != -1) {
				// In the alternating form, atom2 supplies the symbol for odd atom numbers and atom
				// for even ones.
				return buildSmiles(numbering, atom2, atom);
			} else {
				return buildSmiles(numbering, atom);
			}
		} catch (RuntimeException e) {
			// A bad numbering can fail here with any runtime error, for example a locant that is
			// not a RingNumber or a missing size. It is reported as a name import error.
			throw new NameImportException("Invalid ring-numbering", e);
		}
	}

	/**
	 * for simple one-atom. e.g.: 8 methanobicyclooctane
	 */
	
	private String buildSmiles(LocantList numbering, int atno) {
		String symbol = PeriodicSystem.getSymbol(atno);
		
		if (symbol.length() == 2) {	
			int hydrogenCount = Chem.standardValence(atno) - 2;
			// A two-letter symbol is written in brackets with an explicit hydrogen count of its
			// standard valence minus the two ring bonds of a ring atom; the bridgeheads get their
			// count from the valence check once createParentMolecule unsets the valence.
			symbol = "[" + symbol + "H" + hydrogenCount + "]";
		}
		
		StringBuffer smiles = new StringBuffer();
		StringBuffer labels = new StringBuffer("|$");
		int i = 0;
		int ringClosure = 1;
		// Bicyclo[2.2.1]: atom 1 opens ring closure 1, atoms 2-3 follow, bridgehead 4, atoms 5-6,
		// then the closure.
		RingUtil.appendAtom(smiles, labels, symbol, ++i);
		smiles.append(ringClosure);
		for (int j = 0; j < numbering.getLocant(0).getValue(); j++) {
			RingUtil.appendAtom(smiles, labels, symbol, ++i);
		}
		RingUtil.appendAtom(smiles, labels, symbol, ++i);
		for (int j = 0; j < numbering.getLocant(1).getValue(); j++) {
			RingUtil.appendAtom(smiles, labels, symbol, ++i);
		}

		smiles.append(ringClosure);
		// start is the second bridgehead number, here 2 + 2 = 4.
		int start = numbering.getLocant(0).getValue() + 2;
		int bridgeSize = numbering.getLocant(2).getValue();

		// The main bridge links atoms 1 and start, numbering its atoms from 7 in the example.
		RingUtil.appendBridge(smiles, labels, 1, start, bridgeSize, ++ringClosure, symbol, ++i);

		// i already counts the first bridge atom, so subtracting 1 gives the last number used. A
		// size-0 bridge gives i - 1, and the unused number is taken again.
		int bridgeEnd = i + (numbering.getLocant(2).getValue() -1);
		for (int k = 3; k < numbering.size(); k++) {
			RingNumber r = (RingNumber) numbering.getLocant(k);
			// Secondary bridges run from the second endpoint to the first, numbering on from
			// bridgeEnd + 1.
			int first = r.getSecond();
			int last = r.getFirst();
			int count = r.getValue();
			RingUtil.appendBridge(smiles, labels, first, last, count, ++ringClosure, symbol, ++bridgeEnd);
			bridgeEnd = bridgeEnd + r.getValue() -1;
		}

		// Removes the last character of the label list before closing it with $|.
		labels.deleteCharAt(labels.length() - 1);
		labels.append("$|");
		return smiles.toString() + ' ' + labels.toString();
	}

	
	/**
	 * for two alternating atom types.
	 */
	private String buildSmiles(LocantList numbering, int atno1, int atno2) {
		String syma = PeriodicSystem.getSymbol(atno1);
		String symb = PeriodicSystem.getSymbol(atno2);
		StringBuffer smiles = new StringBuffer();
		StringBuffer labels = new StringBuffer("|$");
		
		int i = 0;
		int bridge = 1;
		int ringClosure = 1;
		String[] atoms = { syma, symb };
		RingUtil.appendAtom(smiles, labels, atoms[0], ++i);
		smiles.append(ringClosure);
		for (int j = 0; j < numbering.getLocant(0).getValue(); j++) {
			// i is the last number used, so atom n gets syma when n is odd and symb when even.
			RingUtil.appendAtom(smiles, labels, atoms[i % 2], ++i);
		}
		RingUtil.appendAtom(smiles, labels, atoms[i % 2], ++i);
		for (int j = 0; j < numbering.getLocant(1).getValue(); j++) {
			RingUtil.appendAtom(smiles, labels, atoms[i % 2], ++i);
		}

		smiles.append(ringClosure);
		int start = numbering.getLocant(0).getValue() + 2;
		int bridgeSize = numbering.getLocant(2).getValue();

		RingUtil.appendBridge(smiles, labels, bridge, start, bridgeSize, ++ringClosure, atoms, ++i, bridge);

		int bridgeEnd = i + (numbering.getLocant(2).getValue() -1);
		for (int k = 3; k < numbering.size(); k++) {
			RingNumber r = (RingNumber) numbering.getLocant(k);
			String smi = smiles.toString();
			// The bridge mode is 0 when syma occurs later in the SMILES written so far than symb,
			// else 1.
			bridge = (smi.lastIndexOf(syma) > smi.lastIndexOf(symb)) ? 0/*aa*/: 1//ab
					;
			int first = r.getSecond();
			int last = r.getFirst();
			int count = r.getValue();
			RingUtil.appendBridge(smiles, labels, first, last, count, ++ringClosure, atoms, ++bridgeEnd, bridge);
			bridgeEnd = bridgeEnd + r.getValue() -1;
		}

		labels.deleteCharAt(labels.length() - 1);
		labels.append("$|");
		return smiles.toString() + ' ' + labels.toString();
	}
}
