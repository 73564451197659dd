/*
 * Looks up names in a dictionary file of tab-separated lines that map a term to its canonical
 * name. A match yields a Molecule that carries only the name and properties, not a structure. One
 * static cache keeps the most recently loaded instance, and get reuses it only for an equal path.
 * load also records every space-delimited leading part of multi-word terms, so convert can throw
 * NamePrefixException when the input may start a longer term.
 */
package beldetia.naming.n2s;

import beldetia.marvin.io.formats.name.util.TextUtils;
import beldetia.naming.NameConverter;
import beldetia.naming.NameFormatException;
import beldetia.naming.NamePrefixException;
import beldetia.struc.Molecule;
import beldetia.util.IO;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 *
 * Term dictionary = trivial names + <br>
 * Non-single-token names <br>
 * misspellings <br>
 *
 */
public class TermDictionaryConverter implements NameConverter {

	/**
	 * Holds a single instance. Requesting a different path replaces it.
	 */
	private static TermDictionaryConverter cache;

	private String path;
	private Map<String,String> terms;
	private Set<String> prefixes;

	public static TermDictionaryConverter get( String path ) throws NameFormatException {

		if( path == null )
			throw new NullPointerException();

		if( cache != null && path.equals( cache.path ) )
			return cache;

		return cache = new TermDictionaryConverter( path );
	}

	private TermDictionaryConverter( String path ) throws NameFormatException {
		this.path = path;

		try {
			terms = load( this.path );
		} catch (FileNotFoundException e) {
			throw new NameFormatException( e );
		}
	}

	private Map<String, String> load( String path ) throws FileNotFoundException {
		File file = new File( path );

		Map<String,String> map = new HashMap( 1024 );
		// prefixes is filled here as a side effect, so load must run before convert.
		prefixes = new HashSet<String>( 1024 );

		for( String line : IO.readLines( file ) ) {

			String term, name;

			String[] cols = TextUtils.split( line, '\t' );
			// A one-column line maps the term to itself. Columns after the second are ignored.
			if( cols.length == 1 )
				term = name = line;
			else {
				term = cols[0];
				name = cols[1];
			}

			// For a duplicate term, the later line wins.
			map.put( term, name );

			// Generate prefixes of multi-word terms
			int k = 0;
           	// For "vitamin b 12", this adds "vitamin" and "vitamin b".
           	while( ( k = term.indexOf( ' ', k + 1 ) ) != -1 )
		           prefixes.add( term.substring( 0, k ) );
        }

		return map;
	}

	@Override
	public Molecule convert( String name ) throws NameFormatException {

		// The lookup is exact and case-sensitive.
		String mod = terms.get( name );

		if( mod == null ) {
			if( prefixes.contains( name ) )
				throw new NamePrefixException( name );
			else
				return null;
		}


		Molecule m = new Molecule();
		m.setName( mod );

        // for the converter
		m.setProperty( "type", "term" );

		// "match" is set only when the canonical name differs from the input.
		if( !mod.equals( name ) ) // spelling correction
			m.setProperty( "match", mod );

		return m;
	}

	@Override
	public boolean setPrefixMode( boolean on ) {
		return true;
	}

}
