package beldetia.naming;

import beldetia.struc.Molecule;

/**
 * One way of turning a name into a structure; N2S asks each registered converter in turn.
 */
public interface NameConverter
{
    /**
     * @return the structure, or null if this converter does not recognise the name
     */
    Molecule convert(String name) throws NameFormatException;

    /**
     * @return false if this converter cannot take part in optimizing prefixes
     */
    boolean setPrefixMode(boolean prefixMode);
}
