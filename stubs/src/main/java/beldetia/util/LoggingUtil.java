// Stand-in for the maker's toolkit, written for this project (the toolkit itself cannot be had).
package beldetia.util;

import java.util.logging.Logger;

public final class LoggingUtil {

	private LoggingUtil() {
	}

	public static Logger getLogger(Class<?> c) {
		return Logger.getLogger(c.getName());
	}
}
