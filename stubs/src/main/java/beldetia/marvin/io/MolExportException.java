// Stand-in for the maker's toolkit class, written for this project.
package beldetia.marvin.io;

import java.io.IOException;

public class MolExportException extends IOException {
	public MolExportException(String message) {
		super(message);
	}

	public MolExportException(String message, Throwable cause) {
		super(message, cause);
	}
}
