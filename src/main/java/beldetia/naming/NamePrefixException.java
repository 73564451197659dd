package beldetia.naming;

/**
 * Thrown by {@link Dictionary#convert} if a prefix of its
 * not-traditional-anymore-argument is found in the dictionary.
 */
public class NamePrefixException extends NameFormatException
{
    public final String token;

    public NamePrefixException()
    {
        super("Name prefix");
        this.token = null;
    }

    public NamePrefixException(String token)
    {
        this(token, null);
    }

    public NamePrefixException(String token, String name)
    {
        // The token goes into the message and getPrefix. The public token field holds the second
        // argument, so it is null when none is given.
        super("Name prefix: " + token, token);
        this.token = name;
    }
}
