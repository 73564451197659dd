package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.LocantList;
import org.junit.Test;

import java.util.ArrayList;

import static org.junit.Assert.*;

public class RevolutionParserTest {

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
		assertEquals("1 3", positions(null, 5, 16, 7));
		assertEquals("1 3 5", positions(null, 6, 7, 7, 7));
		assertEquals("1 2", positions(LocantList.simpleList(1, 2), 5, 7, 7));
		assertEquals("1 2 3", positions(LocantList.simpleList(1, 2), 5, 7, 7, 7));
		assertEquals("1 2 3 4", positions(null, 5, 7, 7, 7, 7));
	}
}
