// Stand-in for the maker's toolkit, written for this project (the toolkit itself cannot be had).
package beldetia.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class IO {

	public static final Charset UTF8 = StandardCharsets.UTF_8;

	private IO() {
	}

	public static InputStream fileInputStream(File f) throws FileNotFoundException {
		return new FileInputStream(f);
	}

	/** Reader that drops a UTF-8 or UTF-16 byte-order mark and decodes accordingly; UTF-8 without one. */
	public static Reader readerDetectingBOM(InputStream in) throws IOException {
		PushbackInputStream p = new PushbackInputStream(in, 3);
		byte[] b = new byte[3];
		int n = p.readNBytes(b, 0, 3);
		Charset cs = UTF8;
		int skip = 0;
		if (n == 3 && (b[0] & 0xff) == 0xEF && (b[1] & 0xff) == 0xBB && (b[2] & 0xff) == 0xBF) {
			skip = 3;
		} else if (n >= 2 && (b[0] & 0xff) == 0xFE && (b[1] & 0xff) == 0xFF) {
			cs = StandardCharsets.UTF_16BE;
			skip = 2;
		} else if (n >= 2 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xFE) {
			cs = StandardCharsets.UTF_16LE;
			skip = 2;
		}
		p.unread(b, skip, n - skip);
		return new InputStreamReader(p, cs);
	}

	public static List<String> readLines(File f) throws FileNotFoundException {
		List<String> lines = new ArrayList<>();
		try (BufferedReader r = new BufferedReader(readerDetectingBOM(fileInputStream(f)))) {
			for (String line; (line = r.readLine()) != null; ) {
				lines.add(line);
			}
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return lines;
	}
}
