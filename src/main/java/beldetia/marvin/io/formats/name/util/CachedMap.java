package beldetia.marvin.io.formats.name.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Maps keys to values that are computed once and persisted as one "key<TAB>value" line per entry
 * in a UTF-8 file, so a later instance on the same file reloads them instead of recomputing.
 */
public abstract class CachedMap<K, V> {
    private final File cacheFile;
    private HashMap<K, V> cache = null;
    private Writer cacheWriter;
    private static final Logger logger = Logger.getLogger(CachedMap.class.getName());

    /** Compute the value stored in the cache for the given key. */
    public abstract V compute(K key) throws Exception;

    /** Get the representation of the key to be written to the cache file. */
    public String representKey(K key) {
        return key.toString();
    }

    /** Get the representation of the value to be written to the cache file. */
    public String representValue(V value) {
        return String.valueOf(value);
    }

    /** Parse the representation of the key saved in the cache file. */
    public abstract K parseKey(String repr);

    /** Parse the representation of the value saved in the cache file. */
    public abstract V parseValue(String repr);

    /**
     * The file is read here, which calls parseKey and parseValue while the subclass constructor
     * has not yet run, so those methods must not rely on subclass fields.
     */
    public CachedMap(File cacheFile) {
        this.cacheFile = cacheFile;
        loadCache();
    }

    /** Get the value to be associated with the given key.
     * The value is computed and stored, if it was not already present. */
    public synchronized V get(K key) {
        if (cache == null) {
            loadCache();
        }
        final V value = cache.get(key);
        if (value != null) {
            return value;
        } else if (cache.containsKey(key)) {
            return value;  //value is null
        }
        //not in cache, compute the value
        final V computed;
        try {
            computed = compute(key);
        } catch (Exception ex) {
            // A failing compute returns null and caches nothing, so the same key is computed again
            // on the next call.
            return null;
        }
        //put into cache
        cache.put(key, computed);
        storeOnDisk(key, computed);
        return computed;
    }

    private void storeOnDisk(K key, V value) {
        String keyRepr = representKey(key);
        String valueRepr = representValue(value);
        // A tab or newline in either part would break the line format on reload, so such entries
        // stay in memory only.
        if (keyRepr.indexOf('\t') == -1 && keyRepr.indexOf('\n') == -1
                && valueRepr.indexOf('\t') == -1 && valueRepr.indexOf('\n') == -1) {
            try {
                cacheWriter.append(keyRepr + "\t" + valueRepr + "\n");
                // Flushed per entry so the file holds each mapping even though the writer is never
                // closed here.
                cacheWriter.flush();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        } else {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("Not caching mapping '" + keyRepr + "' -> '" + valueRepr + "'");
            }
        }
    }

    private void loadCache() {
        cache = new HashMap<K, V>();
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(new FileInputStream(cacheFile), "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                final int tab = line.indexOf('\t');
                // Lines without a tab are skipped; only the first tab splits key from value.
                if (tab == -1) {
                    if (logger.isLoggable(Level.WARNING)) {
                        logger.warning("Invalid cache line in " + cacheFile.getAbsolutePath() + ": " + line);
                    }
                    continue;
                }
                String keyRepr = line.substring(0, tab);
                String valueRepr = line.substring(tab + 1);
                cache.put(parseKey(keyRepr), parseValue(valueRepr));
            }
        } catch (FileNotFoundException e) {
            //file not found, ignore
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        // Opened in append mode after reading, so existing entries are kept and new ones are added
        // at the end.
        prepareAddingToCacheFile();
    }

    private void prepareAddingToCacheFile() {
        try {
            FileOutputStream out = new FileOutputStream(cacheFile, true);
            cacheWriter = new OutputStreamWriter(out, "UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static abstract class CachedStringMap extends CachedMap<String, String> {
        public CachedStringMap(File cacheFile) {
            super(cacheFile);
        }

        @Override
        public String parseKey(String repr) {
            return repr;
        }

        @Override
        public String parseValue(String repr) {
            // representValue writes a null value as "null", so that text reads back as null; a
            // stored string "null" also becomes null.
            if (repr.equals("null")) {
                return null;
            } else {
                return repr;
            }
        }
    }

}
