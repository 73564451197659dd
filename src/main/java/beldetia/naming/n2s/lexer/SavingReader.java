package beldetia.naming.n2s.lexer;

import beldetia.common.util.IntVector;

import java.io.IOException;
import java.io.Reader;

/**
 * Reader that keeps everything it has read, so the lexer can re-read
 * from any earlier position. Characters are expanded on reading and
 * the source position of each expanded character is recorded.
 */
public class SavingReader {
	/** source */
	Reader source;
	/** already read */
	StringBuilder read = new StringBuilder();
	/** number of characters read from the source */
	private int position = 0;
	/**
	 * Entry i is the number of source characters read up to and including the one that produced
	 * buffer character i.
	 */
	private IntVector positions = new IntVector();

	public SavingReader(Reader source) {
		super();
		this.source = source;
	}
	
	public String readText() {
		return read.toString();
	}
	
	/**  @param before position before which we're interested */
	public String trailingText(int before) {
		if (before >= read.length()) return "";
		return read.substring(before);
	}
	
	/** @param start inclusive */
	public String substring(int start) {
		return substring(start, read.length());
	}

	/** @param start inclusive @param end exclusive */
	public String substring(int start, int end) {
		return read.substring(start, end);
	}
	
	public int getSourcePosition(int ptr) {
		// ptr is a buffer length and must be at least 1. For example, source "ﬂuor" buffers
		// "fluor" with positions 1,1,2,3,4, so ptr 3 gives 2.
		return positions.get(ptr - 1);
	}
	
	/**
	 * Reads from the already-read string or from the underlying {@link #source}
	 */
	public int read(int request) throws IOException {
		// A request beyond the buffer always appends the next source character at the end, so
		// request must not exceed read.length().
		if (request<read.length()) {
			return read.charAt(request);
		} else {
			// read from source
			int chr = source.read();
			// End of input is not buffered, so the next call asks the source again.
			if (chr == -1) return -1;
			position++;
			String expansion = CharacterExpander.expand((char) chr);
			if (expansion == null) {
				read.append((char) chr);
				positions.add(position);
				return chr;
				
			} else {
				read.append(expansion);
				int i = expansion.length();
				while (--i>=0) {
					// Every character of an expansion maps to the same source position. Only the
					// first is returned here, and the rest come from the buffer.
					positions.add(position);
				}
				return expansion.charAt(0);
			}
		}
	}
}
