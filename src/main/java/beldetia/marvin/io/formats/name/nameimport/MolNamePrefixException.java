package beldetia.marvin.io.formats.name.nameimport;

import beldetia.formats.MolFormatException;

/**
 * Signals that a name is recognized but the molecule structure
 * cannot be determined, probably because the name is a prefix of
 * a longer name.
 */

public class MolNamePrefixException extends MolFormatException
{
    /**
     * Adds no fields. Only its type separates a prefix hit from other MolFormatException failures.
     */
    private static final long serialVersionUID = 3657298051643744752L;
}
