package beldetia.marvin.io.formats.name.nameimport;

/**
 * An exception caused while parsing a molecule name.
 */
public class MolNameFormatException extends RuntimeException
{
    private static final long serialVersionUID = 1L;


    public MolNameFormatException()
    {
    }


    /**
     * @param message a detailed reason for the exception
     */
    public MolNameFormatException(String message)
    {
        super(message);
    }


    /**
     * Thrown for lexer-level failures. Since the base class is unchecked, callers catching
     * MolNameFormatException also catch this subtype.
     */
    public static class LexerException extends MolNameFormatException
    {
        private static final long serialVersionUID = -8308377212131678737L;

        public LexerException(String message)
        {
            super(message);
        }
    }
}
