package beldetia.naming.n2s.parse;

import beldetia.common.util.IntVector;
import beldetia.marvin.io.formats.name.nameexport.Chem;
import beldetia.naming.n2s.UtilLegacy;
import beldetia.naming.n2s.lex.data.Locant;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.RingNumber;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

/**
 * Spirocyclic rings with 1-2 atoms between.
 *
 */
public class MonoCyclicSpiroSytem extends Str {
	/**
	 * Locants of the parent atoms.
	 */
	protected LocantList numbering;

	/**
	 * Atom number.
	 */
	protected int atom;

	/**
	 * Second atom number.
	 */
	protected int atom2 = -1;

	/**
	 * Lowest value which may indicate missing exponents.
	 */
	private static final int lowestSuspiciousValue = 13;


	/**
	 * Creates a new object.
	 *
	 * @param numbering         Numbering.
	 * @param atomno          Atom type.
	 */
	public MonoCyclicSpiroSytem(LocantList numbering, int atomno) {
		// atom2 of -1 means the ring uses a single element.
		this(numbering, atomno, -1);
	}


	/**
	 * Creates a new object.
	 *
	 * @param numbering         Numbering.
	 * @param atomno          Atom type.
	 * @param atomno2          Atom type
	 */
	public MonoCyclicSpiroSytem(LocantList numbering, int atomno, int atomno2) {
		super();
		name = "spiro";
		this.numbering = numbering;
		atom = atomno;
		atom2 = atomno2;
	}


	@Override
	public boolean isCyclic() {
		return true;
	}


	/**
	 * Returns the numbering of this parent.
	 *
	 * @return          The numbering of this parent.
	 */
	public LocantList getNumbering() {
		return numbering;
	}


	public int getAtom2() {
		return atom2;
	}


	/**
	 * Returns the printable value of this parent.
	 *
	 * @return          The numbering and the atom types in quotes.
	 */
	protected String printValue() {
		// A second atom number is printed only when one was given.
		String atom2Sym = (atom2 == -1) ? "" : " " + atom2;
		return '"' + numbering.toString() + " " + atom + atom2Sym + '"';
	}


	/** {@inheritDoc} */
	@Override
	public Molecule createParentMolecule() {
		Molecule result = StructureLegacy.readMol(toSmiles());
		MolAtom [] atoms = result.getAtomArray();
		for (int i = 0; i < atoms.length; i++) {
			atoms[i].setValenceProp(-1);
		}
		return result;
	}


	/**
	 * Returns the smiles representation of this parent.
	 *
	 * @return          The smiles representation of this parent.
	 */
	protected String toSmiles() {
		String result = "";

		// Two-letter symbols are bracketed with an explicit hydrogen count of standard valence
		// minus the two ring bonds of a ring atom. For example, valence 4 gives H2; the spiro atom
		// gets its count from the valence check once createParentMolecule unsets the valence.
		String symbolAtom1 = PeriodicSystem.getSymbol(atom);

		if (symbolAtom1.length() == 2) {
			int h = Chem.standardValence(atom) - 2;
			symbolAtom1 = '[' + symbolAtom1 + "H" + h + ']';
		}

		String symbolAtom2 = (atom2 == -1) ? null : PeriodicSystem.getSymbol(atom2);

		if (symbolAtom2 != null && symbolAtom2.length() == 2) {
			int h = Chem.standardValence(atom2) - 2;
			symbolAtom2 = '[' + symbolAtom2 + "H" + h + ']';
		}

		// Two locants give a simple spiro ring and more give the bridged form. Fewer than two
		// return an empty string.
		if (numbering.size() == 2) {
			result = getSimpleRing(numbering, symbolAtom1, symbolAtom2);

		} else if (numbering.size() > 2) {
			result = getComplexRing(numbering, symbolAtom1, symbolAtom2);

		}

		return result;
	}


	/**
	 * Returns the smiles representation of a simple ring.
	 *
	 * @param numbering         The numbering of the ring.
	 * @param symbolAtom1       First symbol of the alternating element pair.
	 * @param symbolAtom2       Second symbol of the alternating element pair.
	 * @return          The smiles representation of the ring.
	 */
	private String getSimpleRing(LocantList numbering, String symbolAtom1, String symbolAtom2) {
		String result;
		int first = numbering.getLocant(0).getValue();
		int last = numbering.getLocant(1).getValue();
		int temp;

		// The smaller ring is always written first.
		if (first > last) {
			temp = first;
			first = last;
			last = temp;
		}

		// With first 2, last 3 and element C, this builds C1CC12CCC2: rings of 3 and 4 atoms
		// sharing atom 3, 6 atoms in total.
		String ring = symbolAtom1 + "1";

		if (symbolAtom2 == null) {
			for (int i = 0; i < first; i++) {
				ring += symbolAtom1;
			}

			ring += "12";

			for (int i = 0; i < last; i++) {
				ring += symbolAtom1;
			}

			ring += "2";
		} else {
			// Elements alternate along the whole string, starting with symbolAtom2 right after the
			// leading symbolAtom1.
			for (int i = 0; i < first; i++) {
				ring += ((i % 2) == 0 ? symbolAtom2 : symbolAtom1);
			}

			ring += "12";

			for (int i = 0; i < last; i++) {
				// Adding first carries the parity on from the first ring, so the alternation does
				// not restart at the spiro atom.
				ring += (((i + first) % 2) == 0 ? symbolAtom2 : symbolAtom1);
			}

			ring += "2";
		}

		// Atoms are labelled 1 to first + last + 1 in SMILES order, which is also the locant
		// numbering.
		result = ring + " |$";
		for (int i = 1; i <= first + last + 1; i++) {
			if (i > 1) {
				result += ';';
			}

			result += i;
		}

		result += "$|";

		return result;
	}


	/**
	 * Returns the smiles representation of a complex ring (spiro bridges).
	 *
	 * @param numbering         The numbering of this ring.
	 * @param symbolAtom1       Atom type.
	 * @param symbolAtom2       Atom type
	 * @return          The smiles representation of this ring.
	 */
	private String getComplexRing(LocantList numbering, String symbolAtom1, String symbolAtom2) {
		String result;
		IntVector values = new IntVector();
		String core;
		// fixSuperscripts may change the RingNumber entries in place, so the caller's list changes
		// as well.
		LocantList fixedNumbering = fixSuperscripts(numbering);

		if (symbolAtom2 != null) {
			core = build(fixedNumbering, symbolAtom1, symbolAtom2, values);
		} else {
			core = build(fixedNumbering, symbolAtom1, values);
		}

		result = core + " |$";
		for (int i = 0; i < values.size(); i++) {
			if (i > 0) {
				result += ';';
			}

			result += values.get(i);
		}

		result += "$|";

		return result;
	}


	/**
	 * Returns the smiles sequence for the ring system.
	 *
	 * @param numbering         The numbering of this ring.
	 * @param symbol            First sequence element symbol.
	 * @param labels            The atom labels, in SMILES order.
	 * @return          The smiles sequence for the ring system.
	 */
	private String build(LocantList numbering, String symbol, IntVector labels) {
		StringBuffer smiles = new StringBuffer();
		int index = 0;
		int first = 0;
		int ringClosure = 0;

		for (int i = 0; i < numbering.size(); i++) {
			RingNumber loc = (RingNumber)numbering.getLocant(i);
			// An entry without a superscript starts a new ring segment of value + 1 atoms. An
			// entry with a superscript adds a bridge from the atom named by getFirst.
			if (loc.getFirst() == 0) {
				realign(smiles, first);

				for (int j = 0; j <= loc.getValue(); j++) {
					RingUtil.appendAtom(smiles, labels, symbol, ++index);
				}

				first = index;
			} else {
				int bridgeEnd = loc.getFirst();
				int bridgeAtoms = loc.getValue();

				RingUtil.appendBridge(smiles, labels, first, bridgeEnd, bridgeAtoms, ++ringClosure, symbol, ++index);
				// The bridge call already consumed one index, so only value - 1 more atoms are
				// reserved.
				index += loc.getValue() - 1;

				first = loc.getFirst();
			}
		}

		RingUtil.appendBridge(smiles, labels, 1, numbering.getLocant(0).getValue() + 1, 0, ++ringClosure, symbol, 0);

		return smiles.toString();
	}


	/**
	 * Returns the smiles sequence to describe this ring.
	 *
	 * @param numbering         This ring's numbering.
	 * @param symbol1           First sequence element symbol.
	 * @param symbol2           Second sequence element symbol.
	 * @param labels            The atom labels, in SMILES order.
	 * @return          The smiles sequence to describe this ring.
	 */
	private String build(LocantList numbering, String symbol1, String symbol2, IntVector labels) {
		StringBuffer smiles = new StringBuffer();
		int index = 0;
		int first = 0;
		int paircount = 0;
		int ringClosure = 0;
		// symbol2 is at index 0, so the first atom written after a reset of paircount is symbol2.
		String[] symbols = new String[] { symbol2, symbol1 };

		for (int i = 0; i < numbering.size(); i++) {
			RingNumber loc = (RingNumber)numbering.getLocant(i);

			if (loc.getFirst() == 0) {
				realign(smiles, first);

				for (int j = 0; j <= loc.getValue(); j++) {
					// paircount is not reset between segments, so the alternation runs over all
					// ring segments.
					RingUtil.appendAtom(smiles, labels, symbols[paircount++ % 2], ++index);
				}

				first = index;
			} else {
				int bridgeEnd = loc.getFirst();
				int bridgeAtoms = loc.getValue();

				RingUtil.appendBridge(smiles, labels, first, bridgeEnd, bridgeAtoms, ++ringClosure, symbols, ++index, paircount % 2);
				index += loc.getValue() - 1;

				first = loc.getFirst();
			}
		}

		// Looks at which symbol comes first among the first segment's atoms to choose the starting
		// parity of the closing bridge.
		String s = smiles.substring(0, numbering.getLocant(0).getValue() + 1);
		boolean order = s.indexOf(symbol1) > s.indexOf(symbol2);

		RingUtil.appendBridge(smiles, labels, 1, numbering.getLocant(0).getValue() + 1, 0, ++ringClosure, symbols, 0, order ? 1 : 0);

		return smiles.toString();
	}


	/**
	 * Realign the smiles sequence.
	 *
	 * @param smiles            Smiles sequence buffer.
	 * @param first             Element which needs fix.
	 */
	private void realign(StringBuffer smiles, int first) {
		int last = UtilLegacy.getLastIndexOfElement(smiles.toString(), first);

		// A branch is opened only when the element is neither the first nor the last character of
		// the buffer.
		if (last < smiles.length() - 1 && last > 0) {
			smiles.insert(last + 1, '(').append(')');
		}
	}

	/**
	 * Check that locants do not miss the needed superscripts (number+) due to
	 * empty bridges or small rings.
	 * @param numbering Locants
	 * @return Assured locants
	 * @throws RuntimeException when the locants cannot be fixed.
	 */
	private static LocantList fixSuperscripts(LocantList numbering) {
		int superscriptCount = 0;
		int specialCount = 0;
		for (Locant s : numbering.getLocantsList()) {
			RingNumber r = (RingNumber)s;
			if (r.getFirst() > 0) {
				superscriptCount++;
			} else if (r.getValue() >= lowestSuspiciousValue) {
				specialCount++;
			}
		}

		// If at least half the locants carry superscripts, the list is taken as it is. For
		// example, 2 of 4 is accepted.
		if (superscriptCount * 2 >= numbering.size()) {
			return numbering;
		} else if ((superscriptCount + specialCount) * 2 == numbering.size()) {
			return addSuperscripts(numbering);
		} else if (superscriptCount == 0 && specialCount == 0) {
			// With no superscript and no large value, the exponents can only be inferred for
			// four-locant lists.
			if (fixMissingExponents(numbering)) {
				return numbering;
			}
		}

		// Any other mix of locants is rejected.
		throw new RuntimeException("Invalid spiro locants: " + numbering);
	}

	/**
	 * Add superscripts to the numbers where the superscript is needed due to bridge type.
	 * @param numbering Numbering
	 * @return Locants continuing to the spiro atom.
	 */
	private static LocantList addSuperscripts(LocantList numbering) {
		for (int i = 0; i < numbering.size(); i++) {
			RingNumber r = (RingNumber)numbering.getLocant(i);
			int v = r.getValue();
			if (v >= lowestSuspiciousValue) {
				// insert exponent
				String s = Integer.toString(v);
				// The first digit becomes the value and the remaining digits the superscript. 13
				// becomes 1 with superscript 3, and 112 becomes 1 with superscript 12.
				r.setValue(Integer.parseInt(s.substring(0, 1)));
				r.setFirst(Integer.parseInt(s.substring(1)));
			}
		}
		return numbering;
	}


	/**
	 * Fix missing exponents for special locants.
	 * @param numbering Locants.
	 * @return Returns true, when missing exponents are recognized and fixed.
	 */
	private static boolean fixMissingExponents(LocantList numbering) {
		// Only a four-locant list whose third entry has no superscript is changed.
		if (numbering.size() != 4) {
			return false;
		}
		RingNumber r2 = (RingNumber)numbering.getLocant(2);
		if (r2.getFirst() > 0) {
			return false;
		}
		RingNumber r0 = (RingNumber)numbering.getLocant(0);
		RingNumber r1 = (RingNumber)numbering.getLocant(1);
		RingNumber r3 = (RingNumber)numbering.getLocant(3);
		// With r0 = 2 and r1 = 3, r2 gets superscript 7 and r3 gets superscript 3.
		r2.setFirst(r0.getValue() + r1.getValue() + 2);
		r3.setFirst(r0.getValue() + 1);
		return true;
	}

}
