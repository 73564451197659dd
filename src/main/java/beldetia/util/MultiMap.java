/*
 * Maps each key to a list of values, with keys kept in insertion order; put creates a key's list
 * on first use, and delete drops the key once its list empties. Subclasses can override addValue
 * to change how a value enters the list.
 */
package beldetia.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Simple implementation of a multiple value map.
 * Does not handle special cases like retainAll etc.
 */
public class MultiMap<K,V> {
	private Map<K,List<V>> valuesByKey = new LinkedHashMap<K,List<V>>();
	
	public List<V> get(K key) {
		// Returns the stored list itself, or null for an absent key.
		return valuesByKey.get(key);
	}
	
	public void put(K key, V value){
		List<V> values = valuesByKey.get(key);
		if(values == null){
			values = new ArrayList<V>();
			valuesByKey.put(key, values);
		}
		addValue(value, values);
	}

	protected void addValue(V value, List<V> values) {
		values.add(value);
	}
	
	public void remove(K key){
		valuesByKey.remove(key);
	}
	
	/**
	 * Returns true whenever the key exists, even if the value was not in its list.
	 */
	public boolean delete(K key, V value){
		List<V> values = get(key);
		if(values == null){
			return false;
		}
		values.remove(value);
		if(values.isEmpty()){
			remove(key);
		}
		return true;
	}

	public Set<Map.Entry<K, List<V>>> entrySet() {
		return valuesByKey.entrySet();
	}

	public Set<K> keySet() {
		return valuesByKey.keySet();
	}

}
