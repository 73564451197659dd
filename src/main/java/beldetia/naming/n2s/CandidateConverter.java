/*
 * Accepts strings that look like systematic names the dictionary does not hold, returning an empty
 * molecule that carries only the name. A name the lexer accepts must also parse and reach 15
 * characters, or else a NamePrefixException holding the standardized form is thrown. A name the
 * lexer rejects is judged by a shape test alone.
 */
package beldetia.naming.n2s;

import beldetia.naming.NameConverter;
import beldetia.naming.NameFormatException;
import beldetia.naming.NamePrefixException;
import beldetia.naming.n2s.lex.NameLexer;
import beldetia.naming.n2s.lex.data.Token;
import beldetia.naming.n2s.parse.RevolutionParser;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * A NameConverter for detecting exclusive alkyl groups, complex names.
 * Exclusive alkyl groups are those that are not handled by the Dictionary.
 */

// this  class is provided as a singleton instance: NameConverter instance
class CandidateConverter implements NameConverter
{
    static final NameConverter instance = new CandidateConverter();
    private static final int minLength = 15;


    @Override
    public Molecule convert(String s) throws NameFormatException
    {
        if (!isNameCandidate(s))
        {
            return null;
        }
        Molecule mol = new Molecule();
        mol.setName(s);
        return mol;
    }

    private boolean isNameCandidate(String name)
            throws NamePrefixException
    {
        if (name.isEmpty()) { return false; }
        String standardized = Standardize.get(name);
        ArrayList<Token> tokens;
        try
        {
            tokens = NameLexer.parse(standardized,
                    N2S.getOptions().ocrCorrection);
        } catch (NameFormatException ignored)
        {
            tokens = null;
        }
        if (tokens != null)
        {
            try
            {
                new RevolutionParser().parse(tokens,
                        N2S.getOptions().dataMining);
            } catch (RuntimeException ignored)
            {
                // A parse failure is turned into a prefix exception; the parser's result itself is
                // not used, only whether it throws.
                throw new NamePrefixException(standardized);
            }
            if (standardized.length() < minLength)
            {
                throw new NamePrefixException(standardized);
            }
            return true;
        }
        else if (standardized.length() < minLength)
        {
            return false;
        }
        else if (!standardized.contains("yl"))
        {
            return false;
        }
        else if (!standardized.contains("-"))
        {
            return false;
        }
        else if (standardized.contains(" "))
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    @Override
    public boolean setPrefixMode(boolean prefixOnly)
    {
        return true;
    }
}
