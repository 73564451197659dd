/*
 * Deprecated subclass that calls N2S.checkLicense before delegating to
 * SystematicConverter.convert. Its main method converts the first argument and prints the result
 * as cxsmiles.
 */
package beldetia.naming.n2s;

import beldetia.naming.NameFormatException;
import beldetia.struc.Molecule;

@Deprecated
public class SystematicNameConverter extends SystematicConverter {

	@Override
	public Molecule convert( String name ) throws NameFormatException {
		N2S.checkLicense("");
		return super.convert( name );
	}

	/** main(), test **/
	public static void main( String[] args ) throws NameFormatException {

		SystematicNameConverter conv = new SystematicNameConverter();
		System.out.println( conv.convert( args[0] ).toFormat( "cxsmiles" ) );

	}

}
