// Stand-in for the outside services the toolkit's name converters call (CAS lookup services and a
// name-to-structure web service). Loopback only; a run reaches it through the JVM proxy settings
// (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT) or the webservice=http://127.0.0.1:PORT/n2s?name=[NAME] option.
// Start: java -cp "target/classes:target/lib/*" stubs/server/StubServer.java PORT [TABLE]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class StubServer {

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		Path table = Paths.get(args.length > 1 ? args[1] : "stubs/server/cas-smiles.tsv");
		HttpServer server = start(port, table);
		System.out.println("Stand-in server on 127.0.0.1:" + server.getAddress().getPort() + ", table " + table);
	}

	/** Starts the server on 127.0.0.1 (port 0 picks a free one); the caller stops it. */
	public static HttpServer start(int port, Path table) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(table, StandardCharsets.UTF_8)) {
			String[] cols = line.split("\t");
			if (!line.startsWith("#") && cols.length >= 2) {
				rows.add(cols);
			}
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", ex -> {
			try {
				handle(ex, rows);
			} catch (RuntimeException e) {
				reply(ex, 500, e.toString());
			}
		});
		server.start();
		return server;
	}

	private static void handle(HttpExchange ex, List<String[]> rows) throws IOException {
		// Behind a proxy setting the request line holds the whole URL; only path and query count.
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getRawQuery();
		int row;
		if (path.startsWith("/chemical/structure/") && path.endsWith("/smiles")) {
			row = find(rows, path.substring("/chemical/structure/".length(), path.length() - "/smiles".length()));
			reply(ex, row < 0 ? 404 : 200, row < 0 ? "Page not found (404)" : rows.get(row)[1] + "\n");
		} else if (path.endsWith("/esearch.fcgi")) {
			// The stub finds rows only by exact match of term and ignores db and every other
			// parameter, returning row number plus one as the id for any database; the real NCBI
			// esearch searches the database that db names.
			String term = param(query, "term");
			row = find(rows, term);
			reply(ex, 200, row < 0
					? "<eSearchResult><Count>0</Count><IdList></IdList><ErrorList><PhraseNotFound>" + term + "</PhraseNotFound></ErrorList></eSearchResult>\n"
					: "<eSearchResult><Count>1</Count><IdList><Id>" + (row + 1) + "</Id></IdList></eSearchResult>\n");
		} else if (path.endsWith("/esummary.fcgi")) {
			// A comma-separated id list, which the real esummary accepts, makes parseInt throw
			// here, and the request gets status 500.
			row = Integer.parseInt(param(query, "id")) - 1;
			if (row < 0 || row >= rows.size()) {
				reply(ex, 200, "<eSummaryResult><ERROR>Invalid uid</ERROR></eSummaryResult>\n");
			} else {
				reply(ex, 200, "<eSummaryResult><DocSum><Id>" + (row + 1) + "</Id><Item Name=\"CanonicalSmiles\" Type=\"String\">"
						+ rows.get(row)[1] + "</Item></DocSum></eSummaryResult>\n");
			}
		} else if (path.startsWith("/n2s")) {
			// Name-to-structure service: /n2s?name=NAME or /n2s/NAME, answered with SMILES by OPSIN.
			String name = param(query, "name");
			if (name == null && path.length() > 5) {
				name = path.substring(5);
			}
			String smiles = name == null ? null : opsin(name);
			reply(ex, smiles == null ? 404 : 200, smiles == null ? "Cannot convert: " + name : smiles + "\n");
		} else {
			reply(ex, 404, "Unknown path " + path);
		}
	}

	private static String opsin(String name) {
		try {
			Class<?> n2s = Class.forName("uk.ac.cam.ch.wwmm.opsin.NameToStructure");
			Object result = n2s.getMethod("parseChemicalName", String.class).invoke(n2s.getMethod("getInstance").invoke(null), name);
			return (String) result.getClass().getMethod("getSmiles").invoke(result);
		} catch (ReflectiveOperationException | LinkageError e) {
			throw new IllegalStateException("OPSIN is not on the class path", e);
		}
	}

	private static int find(List<String[]> rows, String cas) {
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i)[0].equals(cas)) {
				return i;
			}
		}
		return -1;
	}

	private static String param(String query, String key) {
		if (query != null) {
			for (String p : query.split("&")) {
				if (p.startsWith(key + "=")) {
					return URLDecoder.decode(p.substring(key.length() + 1), StandardCharsets.UTF_8);
				}
			}
		}
		return null;
	}

	private static void reply(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
