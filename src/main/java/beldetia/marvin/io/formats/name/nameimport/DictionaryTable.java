/*
 * A HashMap from chemical name to an output string (output name followed by flags), filled from
 * bundled resources by addDictionary or from a user file by addUserDictionaryFile. Both routes
 * pass lines through readStream and parseLine, which filter and normalize each tab-separated line.
 * addAlternateKeys and addEntry then expand '@' spellings and decide whether a duplicate replaces
 * the old value. The standardize, noReplace and quiet flags travel down this chain unchanged, and
 * longestKey grows with every key added.
 */
package beldetia.marvin.io.formats.name.nameimport;

import beldetia.common.util.BasicEnvironment;
import beldetia.naming.n2s.Standardize;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.zip.ZipInputStream;

public class DictionaryTable extends HashMap<String,String> {


    private static final long serialVersionUID = 5594114316379419795L;
    /**
     * Length of the longest key ever passed to addEntry, counted even when noReplace kept the old
     * value.
     */
    private int longestKey = 0;

    /**
     * A missing resource or read error surfaces as an unchecked NameImportException.Failure.
     */
    public void addDictionary(String uri, boolean dontReplace, boolean quiet) {
        try {
            loadResource(uri, dontReplace, quiet);
        } catch (IOException e) {
            throw new NameImportException.Failure(e);
        }
    }

    /**
     * A missing file is silently ignored, and read errors are only printed. User lines are
     * standardized, replace existing entries and are not reported as duplicates.
     */
    public void addUserDictionaryFile(File file) {
        if (!file.exists()) {
            return;
        }
        InputStream input;
        try {
            input = new FileInputStream(file);
            readStream(input, true, false, false, true);
        } catch (IOException e) {
            System.err.println("Error reading dictionary file " + file + ": " + e);
        }
    }

    /**
     * @param key chemical name optionally followed by @ and alternate spellings
     * @param val mol/rxn name and optional flags
     * @param noReplace if true, an existing entry is kept
     * @param quiet if true, duplicate entries are not reported
     */
    private void addAlternateKeys(final String key, String val, boolean noReplace, boolean quiet) {
        // Example: "abc@d" adds "abc" and "abcd". "ethan@e@ol" adds "ethane" and "ethanol" but not
        // "ethan", because the bare base is added only when there is exactly one alternate. "abc@"
        // splits to one key, so only "abc" is added.
        String[] keys = key.split("@");
        if (keys.length == 1) {
            addEntry(keys[0], val, noReplace, quiet);
        } else {
            if (keys.length == 2) {
                addEntry(keys[0], val, noReplace, quiet);
            }

            for (int i = 1; i < keys.length; ++i) {
                addEntry(keys[0] + keys[i], val, noReplace, quiet);
            }
        }
    }

    public int getLongestKey() {
        return longestKey;
    }

    /**
     * Without noReplace the new value wins and the duplicate is printed unless quiet; with
     * noReplace the old value is put back silently.
     */
    private void addEntry(String key, String val, boolean noReplace, boolean quiet) {
        longestKey = Math.max(this.longestKey, key.length());
        String oldVal = put(key, val);
        if (oldVal != null) {
            if (noReplace) {
                put(key, oldVal); // don't replace
            } else {
                if (!quiet) {
                    System.err.println("\nDuplicate dictionary entries for '" + key + "':\n" + oldVal + "\n" + val);
                }
            }
        }
    }

    private void loadResource(String filename, boolean noReplace, boolean quiet)
            throws IOException {
        // The extensions are tried in order .smi, .txt, .cxsmi and finally .zip. The first one
        // found is used and the rest are ignored.
        InputStream is = getClass().getResourceAsStream(filename + ".smi");
        if (is == null) {
            is = getClass().getResourceAsStream(filename + ".txt");
        }
        if (is == null) {
            is = BasicEnvironment.getResourceAsStream(getClass(), filename + ".cxsmi");
        }
        if (is != null) {
            readStream(is, false, noReplace, quiet, true);
        } else {
            InputStream zis = getClass().getResourceAsStream(filename + ".zip");

            if (zis != null) {

                // read every entry of the archive
                ZipInputStream zip = new ZipInputStream(zis);
                try {
                    while (zip.getNextEntry() != null) {
                        // close is false so that reading one entry does not close the archive
                        // stream before the next getNextEntry; the finally block closes it once.
                        readStream(zip, false, noReplace, quiet, false);
                    }
                } finally {
                    zip.close();
                }
            } else {
                throw new IOException("Dictionary file not found: " + filename);
            }
        }
    }

    private void readStream(final InputStream stream, boolean standardize, boolean noReplace, boolean quiet, boolean close)
                    throws IOException {
        try {
            // Uses the platform default charset.
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            String line;
            while ((line = reader.readLine()) != null) {
                parseLine(line, standardize, noReplace, quiet);
            }
        } finally {
            if (close) {
                stream.close();
            }
        }
    }

    private void parseLine(String line, boolean standardize, boolean noReplace, boolean quiet) {
        //comment and category lines
        if (line.equals("") || line.startsWith("##")) {
            return;
        }

        String[] elements = line.split("\t");
        // A line starting with a tab has no output name and is dropped without a message.
        if (elements[0].equals("")) {
            return;
        }
        if (elements.length < 2) {
            System.err.println("Dictionary format error, line ignored: " + line);
            return;
        }

        // For bundled loads, a fourth column equal to "false" (in any case) drops the line;
        // standardized user lines ignore that column.
        if (!standardize && elements.length > 3 && elements[3].equalsIgnoreCase("false")) {
            return;
        }

        String inputName = elements[1];
        if (standardize) {
            inputName = Standardize.get(inputName);
            // strip a trailing "ane"
            if (inputName.endsWith("ane")) {
                inputName = inputName.substring(0, inputName.length() - 3);
            }
        }

        String flags;
        if (elements.length == 2) {
            flags = "";
        } else {
            flags = elements[2];
            if (!flags.startsWith("{")) {
                // invalid flags are dropped for standardized entries
                if (standardize) {
                    System.err.println("Invalid flags '" + flags + "' ignored on line: " + line);
                    flags = "";
                } else if (!quiet) {
                    throw new NameImportException.Failure("Invalid flags '" + flags + "' on line: " + line);
                }
            }
        }

        // a trailing dot on the output name is moved behind the flags
        String outputName = elements[0];
        // Example: output "Foo." with flags "{x}" is stored as "Foo{x}.".
        if (outputName.endsWith(".")) {
            outputName = outputName.substring(0, outputName.length() - 1);
            flags = flags + ".";
        }
        // Duplicates from standardized loads are never reported, and those from other loads unless
        // quiet.
        addAlternateKeys(inputName, outputName + flags, noReplace, standardize || quiet);
    }

}
