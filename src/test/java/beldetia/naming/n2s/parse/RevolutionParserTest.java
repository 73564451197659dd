/*
 * Calls static parts of the parse package directly: RevolutionParser.setLocants on a ring's hetero
 * atoms, HantzschWidmanStr.create with a stem built at run time, and HeteroAtomStr.create with
 * bracketed element symbols.
 */
package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import org.junit.Test;

import java.util.ArrayList;

import static org.junit.Assert.*;

public class RevolutionParserTest {

	/**
	 * Makes one HeteroAtomStr per atomic number, lets setLocants number them in a ring of ringSize
	 * (the list may be null), and returns the locants in atom order, separated by spaces.
	 */
	private static String positions(LocantList list, int ringSize, int... atnos) {
		ArrayList<HeteroAtomStr> atoms = new ArrayList<HeteroAtomStr>();
		for (int atno : atnos)
			atoms.add(new HeteroAtomStr("x", atno));
		RevolutionParser.setLocants(atoms, list, ringSize);
		StringBuilder sb = new StringBuilder();
		for (HeteroAtomStr a : atoms)
			sb.append(a.getLocantInParent().getSimpleLocant().getValue()).append(' ');
		return sb.toString().trim();
	}

	@Test
	public void setLocants() {
		// Without locants the atoms are spread out: S and N in a five-ring get 1 and 3, and three
		// N in a six-ring get 1, 3 and 5. Given 1,2 for three atoms, the third gets 3; four atoms
		// in a five-ring get 1 to 4.
		assertEquals("1 3", positions(null, 5, 16, 7));
		assertEquals("1 3 5", positions(null, 6, 7, 7, 7));
		assertEquals("1 2", positions(LocantList.simpleList(1, 2), 5, 7, 7));
		assertEquals("1 2 3", positions(LocantList.simpleList(1, 2), 5, 7, 7, 7));
		assertEquals("1 2 3 4", positions(null, 5, 7, 7, 7, 7));
	}

	/** A stem read as text, not the literal: "oline" fixes one double bond, "olid" is a saturated ring. */
	@Test
	public void hantzschWidmanStemsReadAsText() {
		ArrayList<HeteroAtomStr> atoms = new ArrayList<HeteroAtomStr>();
		atoms.add(new HeteroAtomStr("ox", 8));
		atoms.add(new HeteroAtomStr("az", 7));
		// new String gives a separate object, so a stem compared with == against a literal would
		// not match.
		Molecule m = HantzschWidmanStr.create(null, atoms, new String("oline"), false).createParentMolecule();
		// Holds the five bonds of the five-membered ring; the expected array puts the double bond
		// second.
		int[] types = new int[5];
		for (int i = 0; i < m.getBondCount(); i++)
			types[i] = m.getBond(i).getType();
		assertArrayEquals(new int[] {MolBond.SINGLE, MolBond.DOUBLE, MolBond.SINGLE, MolBond.SINGLE, MolBond.SINGLE}, types);
		assertNotNull(HantzschWidmanStr.create(null, atoms, new String("olid"), false));
	}

	@Test
	public void heteroAtomsFromBracketedSymbols() {
		assertEquals(7, HeteroAtomStr.create("az", "[N]", false).getAtno());
		HeteroAtomStr si = HeteroAtomStr.create("sil", "[Si+]", false);
		assertEquals(14, si.getAtno());
		assertEquals(1, si.getCharge());
		assertEquals(0, HeteroAtomStr.create("sil", "[Si]", false).getCharge());
	}
}
