/*
 * Keeps two counters per key, the number of cases and a value, in one lazily created Stats object,
 * and ranks the keys by them. Callers first call increment and incrementCases while collecting
 * data, then call either sort method. Each sort copies the entries into a new list, so sorting
 * never reorders or changes the map, but the entries still point at the live Stats objects.
 */
package beldetia.marvin.io.formats.name.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Counts pairs of case/value for each key.
 * <br><br>
 * Entries can be ranked by their rate in descending order:
 * <code>
 *    v_k / c_k
 * </code>
 *
 * The theoretical improvement if the value could be ignored:
 * <code>
 *    c_k (v_k / c_k - a)
 * </code>
 *
 */
public class RateList<K> {

    private HashMap<K, Stats> statsByKey = new HashMap<K, Stats>();

    public void increment(K key) {
        final Stats stats = getStats(key);
        stats.value++;
    }

    public void incrementCases(K key) {
        final Stats stats = getStats(key);
        stats.cases++;
    }

    /**
     * Ranks keys by value/cases, highest rate first.
     */
    public List<Map.Entry<K, Stats>> sort() {
        final Set<Map.Entry<K, Stats>> entrySet = statsByKey.entrySet();
        final ArrayList<Map.Entry<K, Stats>> entryList = new ArrayList<Map.Entry<K, Stats>>(entrySet);
        Collections.sort(entryList, new Comparator<Map.Entry<K, Stats>>() {
            @Override
            public int compare(Map.Entry<K, Stats> e1, Map.Entry<K, Stats> e2) {
                // Swapping e2 and e1 gives descending order; the sign is tested instead of
                // casting, because casting a fraction such as 0.4 to int would give 0. Example:
                // rates 0.5 and 0.9 give diff 0.4, return 1, so the 0.9 entry comes first.
                final double diff = e2.getValue().getRate() - e1.getValue().getRate();
                if (diff > 0) {
                    return 1;
                } else if (diff < 0) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });
        return entryList;
    }


    public List<Map.Entry<K, Stats>> sortTheoreticalImprovement(final double threshold) {
        final Set<Map.Entry<K, Stats>> entrySet = statsByKey.entrySet();
        final ArrayList<Map.Entry<K, Stats>> entryList = new ArrayList<Map.Entry<K, Stats>>(entrySet);
        Collections.sort(entryList, new Comparator<Map.Entry<K, Stats>>() {
            @Override
            public int compare(Map.Entry<K, Stats> e1, Map.Entry<K, Stats> e2) {
                // Example with threshold 0.2: value 5 over 10 cases scores 5 - 2 = 3, and value 2
                // over 2 cases scores 1.6, so the first key ranks higher.
                final double diff = e2.getValue().getTheoreticalImprovement(threshold) - e1.getValue().getTheoreticalImprovement(threshold);
                if (diff > 0) {
                    return 1;
                } else if (diff < 0) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });
        return entryList;
    }


    /**
     * Both increment methods go through here, so a key first seen by either one gets a single
     * shared Stats starting at zero.
     */
    private Stats getStats(K key) {
        Stats stats = statsByKey.get(key);
        if (stats == null) {
            stats = new Stats();
            statsByKey.put(key, stats);
        }
        return stats;
    }

    public static class Stats {
        int value;

        int cases;

        public int getValue() {
            return value;
        }

        public double getTheoreticalImprovement(double threshold) {
            // v - a * c equals c * (v / c - a) and stays finite when there are no cases.
            return value - cases * threshold;
        }

        public int getCases() {
            return cases;
        }

        /**
         * With zero cases and a positive value this is positive infinity, so such keys rank first
         * in sort.
         */
        public double getRate() {
            return (double) value / cases;
        }
    }
}
