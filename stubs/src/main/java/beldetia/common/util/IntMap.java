// Stand-in for the maker's toolkit, written for this project (the toolkit itself cannot be had).
package beldetia.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Map from keys to int values, usable as a counter. */
public class IntMap<K> {

	private final Map<K, Integer> map = new LinkedHashMap<>();

	public void put(K key, int value) {
		map.put(key, value);
	}

	/** The value for the key, or null if it has none. */
	public Integer get(K key) {
		return map.get(key);
	}

	public void inc(K key) {
		map.merge(key, 1, Integer::sum);
	}

	/** Entries with the highest value first; equal values keep insertion order. */
	public List<Map.Entry<K, Integer>> getSortedEntriesDescending() {
		List<Map.Entry<K, Integer>> entries = new ArrayList<>(map.entrySet());
		entries.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));
		return entries;
	}
}
