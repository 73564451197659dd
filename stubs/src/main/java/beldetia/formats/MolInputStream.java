// Stand-in for the maker's toolkit, written for this project (the toolkit itself cannot be had).
package beldetia.formats;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/** Line source handed to an import module. */
public class MolInputStream {

	private final BufferedReader reader;

	public MolInputStream(Reader reader) {
		this.reader = new BufferedReader(reader);
	}

	public String readLine() throws IOException {
		return reader.readLine();
	}
}
