/*
 * Converts a systematic chemical name into a Molecule. It rejects a few blacklisted words,
 * rewrites the name with LanguageRewriter, tokenises it with NameLexer, parses the tokens with
 * RevolutionParser, and then optionally checks and repairs valences. Runtime failures during
 * parsing and checking come out as a NameFormatException, or as a NamePrefixException in
 * data-mining mode, with the tokens attached. The per-instance prefixMode, set through
 * setPrefixMode, is passed to both the lexer and the parser.
 */
package beldetia.naming.n2s;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.marvin.io.formats.name.nameexport.Chem;
import beldetia.naming.Bridge;
import beldetia.naming.NameConverter;
import beldetia.naming.NameFormatException;
import beldetia.naming.NamePrefixException;
import beldetia.naming.n2s.lex.NameLexer;
import beldetia.naming.n2s.parse.RevolutionParser;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

class SystematicConverter implements NameConverter {
	private boolean prefixMode = false;

	@Override
	public Molecule convert( String name ) throws NameFormatException {
		// A blacklisted name yields null rather than an exception.
		if( blackListed( name ) )
			return null;

		String rewritten = LanguageRewriter.rewrite( name );

		// OCR correction is enabled when prefix mode or the ocrCorrection option is on. The call
		// sits outside the try block, so a runtime failure in the lexer is not wrapped.
		ArrayList tokens = NameLexer.parse( rewritten, prefixMode || N2S.getOptions().ocrCorrection );

		try {
			RevolutionParser parser = new RevolutionParser();
			Molecule m = parser.parse( tokens, prefixMode ).getCompleteStructureClear();

			check( m );
			// The systematic flag is set only after the valence check has passed.
			N2S.getState().systematic = true;

			return m;
		} catch( RuntimeException e ) {
			NameFormatException ne = null;

			if( N2S.getOptions().dataMining )
				ne = new NamePrefixException( rewritten );
			else {
				// If the exception has no message, the exception text and its top stack frame are
				// used, so the wrapped message is not empty.
				if( e.getMessage() == null && e.getStackTrace().length > 0 ) {
					ne = new NameFormatException( e.toString() + "::" + e.getStackTrace()[0].toString(), e );
				} else
					ne = new NameFormatException( e );
			}

			if( tokens != null )
				Bridge.setTokens( ne, tokens );

			throw ne;

		}
	}


	/**
	 * Checks the valences of the molecule and tries to fix the erroneous atoms.
	 * Throws a RuntimeException if an error cannot be fixed.
	 *
	 * @param molecule
	 */
	static void check( Molecule molecule ) {
		// Runs two independent checks. Each one tries to repair the atoms it flags and throws a
		// RuntimeException if any repair fails; convert then wraps that exception.
		if( !N2S.getOptions().valenceCheck )
			return;

		N2SValenceErrorChecker c = new N2SValenceErrorChecker();
		StructureCheckerResult result = c.check( molecule );
		if( result != null ) {
			List<MolAtom> atomsFix = result.getAtoms();

			if( !valenceFixes( atomsFix ) )
				throw new RuntimeException( "Valence error");
		}

		// this error is not caught by StructureCheckerResult
		List<MolAtom> atomsFix = Util.findValenceErrors( molecule );
		if( atomsFix != null ) {
		if( !valenceFixes( atomsFix ) )
			throw new RuntimeException( "Valence error (special check)" );
		}

	}

	/**
	 * Stops at the first atom that cannot be fixed. Edits already made to earlier atoms stay in
	 * the molecule. An empty list gives true.
	 */
	private static boolean valenceFixes( List<MolAtom> atomsFix ) {

		for( MolAtom atom : atomsFix ) {
			if( !fixValence( atom ) )
				return false;
		}

		return true;
	}

	/**
	 * Fixes 5-valent N, hypervalent S etc.
	 * @returns false if cannot fix valence error
	 */
	private static boolean fixValence( MolAtom atom ) {
		// The parent's grinv counter serves as a change detector: a snapshot is taken here and
		// compared at the end. Clearing a set valence property bumps the counter explicitly, so
		// that reset alone counts as a change.
		long grinv = atom.getParent().getGrinvCC();

		if( atom.getValenceProp() != -1 ) {
			atom.setValenceProp( -1 );

			atom.getParent().incGrinvCCOnly();
		}

		int valence = atom.getValence();
		int hcount = atom.getImplicitHcount();
		int charge = atom.getCharge();
		int radical = atom.getRadical();

		switch( atom.getAtno() ) {
		case 7: // N
			// N with valence 5 and charge +1: each halogen ligand is cut off and made a -1 anion.
			if( valence == 5 && charge == 1 ) {
				// detach halogen ligands as anions
				for( MolAtom co : atom.getLigands() ) {
					if( Chem.isHalogen( co ) ) {
						atom.getParent().removeBond( atom.getBondTo( co ) );

						co.setCharge( -1 );
						co.valenceCheck();
					}
				}
			}
			break;
		case 16: // S
			// Neutral trivalent S without H or radical: a singly bonded O with charge -1 is
			// neutralised and its bond made double; otherwise one implicit H is added.
			if( valence == 3 && hcount == 0 && charge == 0 && radical == 0 ) {
				MolAtom O = getNeighbour( atom, MolBond.SINGLE, 8, -1 ); // single bond, O, minus 1
				if( O != null ) {
					O.setCharge( 0 );
					atom.getBondTo( O ).setType( MolBond.DOUBLE );
				} else {
					atom.setImplicitHcount( 1 );
				}
			}


			break;

		} // switch

		// nothing changed: the error could not be fixed
		if( atom.getParent().getGrinvCC() == grinv )
			return false;


		atom.valenceCheck();
		return !atom.hasValenceError();
	}

	/**
	 * Returns the first ligand that matches the element number, the charge and the bond type, or
	 * null if none matches.
	 */
	private static MolAtom getNeighbour( MolAtom atom, int btype, int atno, int chrg ) {
		for( MolAtom a : atom.getLigands() ) {
			if( a.getAtno() == atno
					&& a.getCharge() == chrg
					&& atom.getBondTo( a ).getType() == btype )
				return a;
		}

		return null;
	}

	 @Override
	public boolean setPrefixMode( boolean prefixOn ) {
		this.prefixMode = prefixOn;
		return true;
	}


	/**
	 * Comparison is case-insensitive. A name is rejected if it ends in " but" or equals one of
	 * four fixed words.
	 */
	private static boolean blackListed( String name ) {
		String s = name.toLowerCase();
		if( s.endsWith( " but" ) )
			return true;
		if( s.equals("tell") || s.equals("formal") || s.equals("germ") || s.equals("voltage") )
			return true;

		return false;
	}

}
