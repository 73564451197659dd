package beldetia.marvin.io.formats.name.nameexport;

import beldetia.formats.MolImporter;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

public class NameexportTest {

    @Test
    public void hantzschWidmanGroupsAndPrefixes() {
        assertEquals(Chem.HantzschWidmanGroup.Group6A, Chem.getHantzschWidmanGroup(16));
        assertEquals(Chem.HantzschWidmanGroup.Group6B, Chem.getHantzschWidmanGroup(7));
        assertEquals(Chem.HantzschWidmanGroup.Group6C, Chem.getHantzschWidmanGroup(15));
        assertNull(Chem.getHantzschWidmanGroup(6));
        assertEquals("tetra", Chem.greek(4));
        assertEquals("henicosa", Chem.greek(21));
    }

    @Test
    public void fusedNumberingGivesHeteroatomsLowLocants() throws Exception {
        // imidazo[1,2-a]pyridine: N1, bridgehead N4, fusion carbon 8a
        int[] numbering = NamingCentral.getNumbering(MolImporter.importMol("n1ccn2ccccc12", "smiles"), true);
        assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6, 7, 8, 801}, numbering);
        assertEquals("8a", Util.locant(numbering[8]));
        // a spiro union is no fused system
        assertNull(NamingCentral.getNumbering(MolImporter.importMol("C1CCC2(CC1)CCCC2", "smiles"), true));
    }

    @Test
    public void timeLimitedTaskGivesUpAfterItsLimit() throws Exception {
        assertEquals("done", new TimeLimitedTask(1000, () -> "done").getResult());
        try {
            new TimeLimitedTask(50, () -> {
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                }
                return "late";
            }).getResult();
            fail();
        } catch (InterruptedException expected) {
        }
    }
}
