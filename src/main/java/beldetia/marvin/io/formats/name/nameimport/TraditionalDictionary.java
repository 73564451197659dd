package beldetia.marvin.io.formats.name.nameimport;

import beldetia.naming.NameConverter;
import beldetia.naming.NamePrefixException;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * Traditional / common name importer. The actual dictionary is the
 * <code>traditional-dict.smi</code> resource file.
 */
public class TraditionalDictionary implements NameConverter
{
    /** a unique instance of this class */
	public static final TraditionalDictionary instance = new TraditionalDictionary();

    /**
     * Set per instance, while both maps are static and shared by every instance.
     */
    private boolean prefixMode;

    /**
     * Filled lazily by loadDictionary. nameToSmiles holds full names, prefixNames the first words
     * of multi-word names, each mapped to a SMILES string.
     */
    private static HashMap nameToSmiles;
    private static HashMap prefixNames;
    private static int duplicateCount;

    private TraditionalDictionary()
    {
    }


	/** Sets whether scanning should report ambiguous hits as prefixes.
	 *  By default this is false. If set to true, words found in this
     *  dictionary may be reported as prefixes. */
	public boolean setPrefixMode(boolean mode)
	{
		this.prefixMode = mode;
		return true;
	}


	/* implements NameConverter */
	public Molecule convert(String name) throws NamePrefixException
	{
        // avoid conversion of some common words: "can", "a", "i"
        if (name.length() == 1 || name.length() == 2
                                          || name.equalsIgnoreCase("can"))
            return null;
        else
            return find(name);
	}


    /** Looks up a molecule in the built-in dictionary or returns null.
     *  A NamePrefixException is only thrown in <code>prefixMode</code>, if
     *  the first word of the name (or the name itself) is the first word
     *  of a multi-word dictionary name.
     */
	public Molecule find(String name) throws NamePrefixException
	{
        // If the resource is missing the map stays empty but non-null, so it is not reloaded and
        // every lookup returns null.
        synchronized (TraditionalDictionary.class)
        {
            if (nameToSmiles == null)
                loadDictionary(false);
        }

		String smi = (String) nameToSmiles.get(name);

		if (smi != null)
			return beldetia.marvin.io.formats.name.nameexport.Util.moleculeFromSmiles(smi);

		else if (prefixMode)
        {
            // A single-word name is tested as its own first word, so "foo" throws if an entry "foo
            // bar" exists.
            String prefix = firstWord(name);
            if (prefix == null)
                prefix = name;

            synchronized (TraditionalDictionary.class)
            {
                if (prefixNames == null)
                    loadDictionary(true);
            }

            if (prefixNames.get(prefix) != null)
			    throw new NamePrefixException();
        }

		return null;
	}

    /*
     * returns the first word of the name (stuff before space)
     * null if only one word
     */
    static String firstWord(String name)
    {
        int space = name.indexOf(' ');
        if (space == -1)
            return null;
        else
            return name.substring(0, space);
    }

    
	/*
	 * Loads the dictionary (or the prefix names) from the resource file.
	 */
	synchronized private static void loadDictionary(boolean prefixes)
	{
        // The map is created before the resource is opened. A missing file therefore leaves an
        // empty map rather than null.
        if (prefixes)
            prefixNames = new HashMap();
        else
            nameToSmiles = new HashMap();

        InputStream inputStream =
            TraditionalDictionary.class.getResourceAsStream("/" + DICTIONARY_FILE);
        if (inputStream == null)
        {
            System.err.println("Warning: import dictionary file not found");
            return;
        }

        BufferedReader reader;
        duplicateCount = 0;

        try
        {
            // read line by line
            reader = new BufferedReader(new InputStreamReader(inputStream));
            try
            {
                String line;
                while ((line = reader.readLine()) != null)
                    parseEntry(line, prefixes);
            }
            finally
            {
                reader.close();
            }
        }
        catch (IOException e)
        {
            System.err.println("Error while loading import dictionary:");
            e.printStackTrace(System.err);
        }

        if (duplicateCount > 0)
        {
            System.out.println("Duplicate names in dictionary: "
                                                   + duplicateCount + '\n');
        }
	}


    private static final String DICTIONARY_FILE =
                   "beldetia/marvin/io/formats/name/nameimport/" +
                   "traditional-dict.smi";

    /*
     * Parses one entry of the file
     * @param prefixes if true, then we're parsing internal
     * data for the prefix interpretation names. This means that
     * only the first word of each name (foo in "foo bar") is
     * considered.
     */
    private static void parseEntry(String line, boolean prefixes)
                                   throws IOException
    {
        HashMap map = prefixes ? prefixNames : nameToSmiles;

        // A line without a tab ends the whole load through the IOException. Entries read before it
        // stay in the map.
        int tab = line.indexOf('\t');
        if (tab == -1)
            throw new IOException("Badly formated entry: " + line);
        String smiles = line.substring(0, tab);
        String[] names = line.substring(tab+1).split(";");
        // Names are visited last to first. If a name is already mapped, the longer SMILES is kept;
        // on equal length the one read later wins. In prefix mode only the presence of the key
        // matters.
        for (int i=names.length; --i>=0; )
        {
            String name = names[i];
            if (prefixes)
            {
                name = firstWord(name);
                if (name == null)
                    continue;
            }

            String previous = (String) map.put(name, smiles);
            if (previous != null)
            {
                if (!prefixes)
                    duplicateCount++;
                if (previous.length() > smiles.length())
                    map.put(name, previous);
            }
        }
    }


	/** A main program for testing: looks up the provided names. */
	public static void main(String[] args)
	{
		if (args.length == 0)
			args = new String[] {"toluene"};

		TraditionalDictionary trad = new TraditionalDictionary();
		trad.setPrefixMode(true);

		for (int i=0; i<args.length; i++)
		{
			String name = args[i];
			try
            {
				Molecule m = trad.find(name);
				if (m != null)
					System.out.println(name + ": " + m.toFormat("cxsmiles"));
			}
			catch (NamePrefixException e)
            {
				System.out.println(name + ": [POSSIBLE PREFIX]");
			}
		}
	}
}
