// Stand-in for the maker's toolkit class, written for this project.
package beldetia.formats;

import java.io.IOException;

public class MolFormatException extends IOException {
	public MolFormatException() {
	}

	public MolFormatException(String message) {
		super(message);
	}

	public MolFormatException(Throwable cause) {
		super(cause);
	}

	public MolFormatException(String message, Throwable cause) {
		super(message, cause);
	}
}
