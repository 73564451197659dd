/*
 * Loads name-to-structure entries into this map from tab-separated text read from a class
 * resource, from every entry of a zipped resource, or from a user file. Both add methods feed a
 * stream to processStream, which passes each line to processLine. processLine builds the stored
 * value from the structure column and any further columns. putIntoDictionary then expands
 * "@"-separated name forms into keys, and put stores each key, settles duplicates and grows the
 * longest-key length that getLongestKey reports.
 */
package beldetia.naming.n2s;

import beldetia.common.util.BasicEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.zip.ZipInputStream;

public class DictionaryTable extends HashMap<String, String> {        
    
    private static final long serialVersionUID = 5594114316379419795L;
    
    /**
     * Length of the longest key stored through put; each insertion can only raise it.
     */
    private int longestKey = 0;
        
    /**
     * Any IOException, including the one for a resource that is not found, comes out as the
     * unchecked NameImportException.Failure.
     */
    public void addDictionary(String name, boolean overwrite, boolean exemplify) {
        try {
            processDictionary(name, overwrite, exemplify);
        } catch (IOException e) {
            throw new NameImportException.Failure(e);
        }
    }
    
    /**
     * A missing file is skipped quietly, and read errors are only printed, so lines read before
     * the error stay loaded. Lines are loaded as user entries without overwrite, so a later
     * duplicate replaces the earlier one with no message.
     */
    public void addUserDictionaryFile(File file) {
        if (!file.exists()) {
            return;
        }
        try {
            processStream(new FileInputStream(file), true, false, false, true);
        } catch (IOException ex) {
            System.err.println("Error reading dictionary file " + file + ": " + ex);
        }
    }
    
    /**
     * The first "@" part is the base and each further part is a suffix added to it. For example
     * "meth@ane@yl" stores "methane" and "methyl" but not "meth", while "meth@yl" stores "meth"
     * and "methyl". String.split drops trailing empty parts, so "meth@" is stored as "meth".
     */
    private void putIntoDictionary(String key, String s, boolean overwrite, boolean user) {
        String[] forms = key.split("@");
        if (forms.length == 1) {
            put(forms[0], s, overwrite, user);
        } else {
            if (forms.length == 2) {
                put(forms[0], s, overwrite, user);
            }
            for (int i = 1; i < forms.length; i++) {
                put(forms[0] + forms[i], s, overwrite, user);
            }
        }
    }
    
    public int getLongestKey() {return longestKey;}
    
    private void put(String key, String s, boolean overwrite, boolean user) {
        longestKey = Math.max(longestKey, key.length());
        checkCxSmiles(s, key);
        // HashMap.put returns the value it replaced, or null for a new key.
        String exist = put(key, s);
        // An entry with overwrite, or a user entry, keeps the new value. In every other case the
        // earlier value is put back, so the first loaded entry stays.
        if (exist != null) {
            if (overwrite) {
                put(key, s);
            } else if (!user) {
                System.err.println(
                        "\nDuplicate dictionary entries for '" + key + "':\n"
                        + exist + "\n" + s);
                System.err.println("Using " + exist);
                put(key, exist);
            }
        }
    }
    
    /**
     * Checks that the structure text before a CXSMILES "|$" block ends in exactly one space: "C
     * |$R$|" passes, "C|$R$|" and "C  |$R$|" are reported. It only prints a warning; the entry is
     * stored either way.
     */
    private boolean checkCxSmiles(String s, String key) {
        if (s.contains("|$")) {
            String structure = s.substring(0, s.indexOf("|$"));
            if (!structure.endsWith(" ")) {
                System.err.println("CXSMILES: no space before |$...$| in >" + s + "<");
                return false;
            } else {
                if (structure.trim().length() < structure.length() - 1) {
                    System.err.println("CXSMILES: extra space before |$...$| for " + key + " in >" + s + "<");
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Resources are tried in order: ".smi" and ".txt" through the class, then ".cxsmi" through
     * BasicEnvironment, and only then ".zip". The first one found is used.
     */
    private void processDictionary(String dictName, boolean overwrite, boolean exemplify) throws IOException {
        InputStream is = getClass().getResourceAsStream(dictName + ".smi");
        if (is == null) {
            is = getClass().getResourceAsStream(dictName + ".txt");
        }
        if (is == null) {
            is = BasicEnvironment.getResourceAsStream(getClass(), dictName + ".cxsmi");
        }
        if (is != null) {
            processStream(is, false, overwrite, exemplify, true);
            return;
        }
        is = getClass().getResourceAsStream(dictName + ".zip");
        if (is != null) {
            ZipInputStream zin = new ZipInputStream(is);
            try {
                // Each getNextEntry call moves the same stream to the next entry's data, and
                // readLine reaches its end at the end of that entry. This is why processStream is
                // told not to close the stream here; the finally block closes it once after the
                // last entry.
                while (zin.getNextEntry() != null) {
                    processStream(zin, false, overwrite, exemplify, false);
                }
            } finally {
                zin.close();
            }
            return;
        }
        throw new IOException("Dictionary file not found: " + dictName);
    }
    
    private void processStream(InputStream is, boolean user, boolean overwrite, boolean exemplify, boolean closeStream) throws IOException {
        try {
            // InputStreamReader without a charset decodes with the platform default charset.
            BufferedReader re = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = re.readLine()) != null) {
                processLine(line, user, overwrite, exemplify);
            }
        } finally {
            // The stream is closed even when a line throws, but only when the caller asked for it.
            if (closeStream) {
                is.close();
            }
        }
    }
    
    /**
     * Expected line form: structure, tab, name, then optional extra columns. A structure ending in
     * "." marks the entry specially.
     */
    private void processLine(String line, boolean user, boolean overwrite, boolean exemplify) {
        if (line.equals("") || line.startsWith("##")) {
            return; //empty or comment
        }
        String[] columns = line.split("\t");
        // A line that starts with a tab has an empty structure and is dropped without a message.
        if (columns[0].equals("")) {
            return;
        }
        if (columns.length < 2) {
            System.err.println("Dictionary format error, line ignored: " + line);
            return;
        } 
        // For built-in dictionaries, a fourth column of "false" in any letter case disables the
        // line.
        if (!user
                && columns.length > 3
                && columns[3].equalsIgnoreCase("false")) {
            return;
        }
        String name = columns[1];
        // User names are standardized first and then lose a final "ane", so a standardized
        // "xyzane" is stored as "xyz".
        if (user) {
            name = Standardize.get(name);
            //strip the "ane" ending
            if (name.endsWith("ane")) {
                name = name.substring(0, name.length()-3);
            }
        }
        // Each column from the third on is appended after a tab, and braces around the third
        // column are removed. For example "C<tab>methane<tab>{abc}<tab>d" gives the value
        // "C<tab>abc<tab>d".
        String info;
        if (columns.length == 2) {
            info = "";
        } else {
            StringBuilder sb = new StringBuilder();
            for (int i = 2; i < columns.length; i++) {
                sb.append('\t');
                String s = columns[i];
                if (i == 2 && s.startsWith("{") && s.endsWith("}")) {
                    s = s.substring(1, s.length()-1);
                }
                sb.append(s);
            }
            info = sb.toString();
        }
        //columns[0]: "struct" or "struct."
        if (columns[0].endsWith(".")) {
            columns[0] = columns[0].substring(0, columns[0].length()-1);
            info = info + ".";
        }
        putIntoDictionary(name, columns[0] + info, overwrite, user);
    }
}
