package beldetia.marvin.io.formats.name.util;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class CountTokensToolTest {

    static File dir;

    @BeforeClass
    public static void dotDir() throws Exception {
        dir = Files.createTempDirectory("dot").toFile();
        System.setProperty("beldetia.dotdir", dir.getPath());
    }

    /** Brackets are opened, locants and separators dropped; an unknown token is counted as itself. */
    @Test
    public void countsTokensOfNamesInFile() throws IOException {
        File smi = new File(dir, "names.smi");
        Files.write(smi.toPath(), Arrays.asList("CC(C)CCl\t2-(Chloromethyl)propane;1-chloropropane", "CC\txyzzy"));
        CountTokens counter = new CountTokens();
        counter.processFile(smi.getPath());
        Map<String, Integer> counts = new TreeMap<String, Integer>();
        for (Map.Entry<String, Integer> e : counter.getTokens()) {
            counts.put(e.getKey(), e.getValue());
        }
        assertEquals(2, (int) counts.get("chloro"));
        assertEquals(1, (int) counts.get("xyzzy"));
        assertTrue(counts.toString(), counts.keySet().stream().allMatch(k -> k.matches("[a-z]+")));
        assertEquals(2, (int) counter.getTokens().get(0).getValue());
    }

    /** A key counted without cases ranks by its value alone: cases * (rate - threshold) = value - cases * threshold. */
    @Test
    public void rateListRanksImprovement() {
        RateList<String> rates = new RateList<String>();
        int[][] valuesAndCases = {{2, 0}, {9, 10}, {1, 10}, {5, 10}};
        for (int k = 0; k < valuesAndCases.length; k++) {
            for (int i = 0; i < valuesAndCases[k][0]; i++) {
                rates.increment("abcd".substring(k, k + 1));
            }
            for (int i = 0; i < valuesAndCases[k][1]; i++) {
                rates.incrementCases("abcd".substring(k, k + 1));
            }
        }
        String order = "";
        for (Map.Entry<String, RateList.Stats> e : rates.sortTheoreticalImprovement(0.5)) {
            order += e.getKey();
        }
        assertEquals("badc", order);
    }

    @Test
    public void emptyInputAndMissingFile() throws IOException {
        File empty = new File(dir, "empty.smi");
        Files.write(empty.toPath(), new byte[0]);
        CountTokens counter = new CountTokens();
        counter.processFile(empty.getPath());
        counter.processName("");
        assertTrue(counter.getTokens().isEmpty());
        try {
            counter.processFile(new File(dir, "none.smi").getPath());
            fail();
        } catch (IOException e) {
        }
    }
}
