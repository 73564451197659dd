// Stand-in for the maker's toolkit class, written for this project: keyed properties of a molecule.
package beldetia.struc;

import java.util.LinkedHashMap;
import java.util.Map;

public class PropertyContainer {
	final Map<String, Object> map = new LinkedHashMap<String, Object>();

	public Object getObject(String key) {
		return map.get(key);
	}

	/** Sets the value; null removes the key. */
	public void set(String key, Object value) {
		if (value == null) {
			map.remove(key);
		} else {
			map.put(key, value);
		}
	}

	public void setObject(String key, Object value) {
		set(key, value);
	}

	public void setString(String key, String value) {
		set(key, value);
	}
}
