package beldetia.marvin.io.formats.name.nameimport;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.naming.NameConverter;
import beldetia.struc.Molecule;
import beldetia.util.DotfileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * User-defined name importer. The dictionary is loaded on demand
 * (after determining its file path) from the
 * <code>/custom_names.smi</code> dot file which
 * should be in SMILES file format. In contrast to the internal 
 * {@link TraditionalDictionary} dictionary, this is not a prefix dictionary.
 */ 
public class UserDictionary implements NameConverter
{   
    private static final String CUSTOM_NAMES_FILE = "/custom_names.smi";
    
    private static String dictionaryPath;
    private static HashMap nameToSmiles;
   
    /**
     * Setting dirty makes ensureLoaded rebuild the map on the next find. parseLine reads names
     * from column nameColumn, while the SMILES is always column 0.
     */
    private static boolean dirty;
    private static int nameColumn;

    /**
     * The path is resolved once at class load. A SecurityException or a missing dot file leaves it
     * null, and then every lookup returns null.
     */
    static
    {   
        dictionaryPath = null;
        File f = null;
        try
        {
            f = DotfileUtil.getDotFile(CUSTOM_NAMES_FILE);
        }
        catch (SecurityException ex)
        {
            System.err.println("Cannot access user dir");
        }
        if (f != null)
        {
            dictionaryPath = f.getAbsolutePath();
        } else
        {
            dictionaryPath = null;
        }
        dirty = false;
        nameColumn = 1;
    }

    /** This is not a prefix dictionary */
	public boolean setPrefixMode(boolean mode)
	{
		return false;
	}
    
    /** Returns a molecule corresponding to the given name or
     * <code>null</code> if the name is not found. The {@link #find}
     * method is used for lookup.
     */
    public Molecule convert(String name)
    {
        return find(name);
    }

    /** Sets the path of the used dictionary to the given value */
    static void setDictionaryPath(String path)
    { 
        // Only a different path marks the dictionary dirty. Setting the same path again never
        // clears an earlier dirty flag.
        dirty = dirty || !path.equals(dictionaryPath);
        dictionaryPath = path;
    }

    /** Resolves the dictionary path. */
    static void resolveDictionaryPath()
    { 
        File f = null;
        try
        {
            f = DotfileUtil.getDotFile(CUSTOM_NAMES_FILE);
        }
        catch (SecurityException ex)
        {
            System.err.println("Cannot access user dir");
        }
        if (f != null)
        { 
           dictionaryPath = f.getAbsolutePath();
        } else
        {
            dictionaryPath = null;
        }
    }

    /** Marks the current dictionary as dirty, i.e. it needs to be reloaded. 
     * In this case the {@link #ensureLoaded} will load it from the file before returning.
     */
    static void markDirty()
    {
        dirty = true;
    }


    /** Looks up a molecule in the dictionary. If there is no such name in the
     * dictionary <code>null</code> is returned.
     */
    public static Molecule find(String name)
    {
        ensureLoaded();

        String smi = (String) nameToSmiles.get(name);
        if (smi != null)
        {
			try
            {
                return MolImporter.importMol(smi,"smiles");
			} catch (MolFormatException ex)
            {
                // A stored SMILES that fails to parse surfaces as an unchecked RuntimeException,
                // not as null.
                throw new RuntimeException(ex);
            }
        } else
        {
            return null;
        }
    }

	/*
	 * Loads the dictionary from the file if not already loaded (and if the dirty
     * flag is set the file is reloaded)
	 */
	private static void ensureLoaded()
	{
        // The map is replaced and the flag cleared before the file is opened. A missing or
        // inaccessible file then leaves an empty dictionary until it is marked dirty again.
        if ((nameToSmiles == null) || dirty)
        {
            nameToSmiles = new HashMap();
            dirty = false;
        }
        else
        {
            return;
        }

        if (dictionaryPath == null)
        {
            return;
        }

        FileInputStream inputStream = null;
        try
        {
            inputStream = new FileInputStream(dictionaryPath);
        } 
        catch (FileNotFoundException ex)
        {
            // the provided dictionary file could not be found
            return;
        } catch (SecurityException ex)
        {
            // no access to dictionary
            return;
        }

        BufferedReader reader;

        try
        {
            // read line by line
            reader = new BufferedReader(new InputStreamReader(inputStream));
            try
            {
                String line;
                while ((line = reader.readLine()) != null)
                {
                    try
                    {
                        // A malformed line is reported and skipped; loading continues with the
                        // next line.
                        parseLine(line);
                    }
                    catch (IOException e)
                    {
                        System.err.println("Format error while loading custom dictionary: " + dictionaryPath + ": " + line);
                    }
                }
            }
            finally
            {
                try 
                {
                    reader.close();
                } catch (IOException ex)
                {
                    ex.printStackTrace();
                }
            }
        }
        catch (IOException e)
        {
            // error while loading import dictionary
        }

	}

    private static void parseLine(String line)
        throws IOException
    {
        // A header line can appear anywhere. It changes the name column for all following lines
        // and also for later reloads, since nameColumn is not reset.
        if (line.startsWith("#SMILES"))
        {
            // a header line:
            //   #SMILES <tab> NAME
            nameColumn = findNameColumn(line);
        }
        else
        {
            // molecule line
            String[] columns = line.split("\t");
            // Lines with too few tab-separated columns are rejected, including empty lines, which
            // split into one empty column.
            if (columns.length > nameColumn)
            {
                String smiles = columns[0];
                String[] names = columns[nameColumn].split(";");
                for (int i=names.length; --i>=0; )
                {
                    // Names are stored after Standardize.toLowerCase, but find uses its argument
                    // as given. A lookup therefore matches only a name in that standardized form.
                    String name = Standardize.toLowerCase(names[i]);
                    // If a name is already mapped, the longer SMILES wins; on equal length the
                    // later line wins.
                    String previous = (String) nameToSmiles.put(name, smiles);
                    if (previous != null)
                    {
                        if (previous.length() > smiles.length())
                            nameToSmiles.put(name, previous);
                    }
                }
            }
            else
                throw new IOException("Badly formatted entry: " + line);
        }
    }

    /*
     * Finds the position of name column in the SMILES file header line.
     */
    private static int findNameColumn(String smilesHeaderLine)
    {
        // Falls back to column 1 when the header has no NAME column.
        if (!smilesHeaderLine.startsWith("#SMILES"))
            return 1;
        String[] columns = smilesHeaderLine.split("\t");
        for (int i = 0; i < columns.length; i++)
        {
            if (columns[i].equals("NAME"))
                return i;
        }
        return 1;
    }

}
