// Stand-in for the maker's toolkit, written for this project (the toolkit itself cannot be had).
package beldetia.common.util;

import java.io.InputStream;

public final class BasicEnvironment {

	private BasicEnvironment() {
	}

	/** Opens a class path resource named relative to the given class; null if absent. */
	public static InputStream getResourceAsStream(Class<?> c, String name) {
		return c.getResourceAsStream(name);
	}
}
