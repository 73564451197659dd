// Stand-in for the maker's toolkit, written for this project (the toolkit itself cannot be had).
package beldetia.util;

import java.io.File;
import java.io.IOException;

/** Files in the user's settings folder: system property beldetia.dotdir, else ~/.beldetia. */
public final class DotfileUtil {

	private DotfileUtil() {
	}

	public static File getDotFile(String name) {
		String dir = System.getProperty("beldetia.dotdir");
		File base = dir != null && !dir.isEmpty() ? new File(dir) : new File(System.getProperty("user.home"), ".beldetia");
		while (name.startsWith("/")) {
			name = name.substring(1);
		}
		return new File(base, name);
	}

	public static File getDotFileWithEnsuredPath(String name) throws IOException {
		File f = getDotFile(name);
		File dir = f.getParentFile();
		if (!dir.mkdirs() && !dir.isDirectory()) {
			throw new IOException("Cannot create folder " + dir);
		}
		return f;
	}
}
