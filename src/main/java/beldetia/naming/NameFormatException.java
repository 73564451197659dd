/*
 * Signals a name that cannot be parsed, optionally carrying the recognized prefix and a token
 * array that is set from outside the package. Whether instances capture a stack trace is decided
 * once, when the class loads, from an environment variable or a system property.
 */
package beldetia.naming;

import beldetia.formats.MolFormatException;
import beldetia.naming.n2s.lex.data.Token;

@SuppressWarnings("serial")
public class NameFormatException extends MolFormatException
{
    Token[] tokens;
    private final String prefix;

    private static final String SST_KEY = "beldetia.naming.showStackTraces";
    /**
     * Set once in the static block: true when the key exists as an environment variable or as a
     * system property, whatever its value.
     */
    private static boolean showStackTraces;

    static
    {
        if (System.getenv(SST_KEY) != null)
        {
            showStackTraces = true;
        }
        else if (System.getProperty(SST_KEY) != null)
        {
            showStackTraces = true;
        }
        else
        {
            showStackTraces = false;
        }
    }

    public NameFormatException(String string)
    {
        super(string);
        prefix = null;
    }

    public NameFormatException(Throwable t)
    {
        super(t);
        prefix = null;
    }

    public NameFormatException(String message, Throwable t)
    {
        super(message, t);
        prefix = null;
    }

    public NameFormatException(String name, String prefix)
    {
        super(name);
        this.prefix = prefix;
    }

    /**
     *
     * @return a non-traditional prefix of the name just parsed or null
     */
    public String getPrefix()
    {
        return prefix;
    }

    /**
     * Fills in the stack trace only if stack traces are enabled.
     */
    @Override
    public Throwable fillInStackTrace()
    {
        // Returning this without calling super leaves the trace empty, which keeps frequent parse
        // failures cheap.
        return showStackTraces ? super.fillInStackTrace() : this;
    }

    public static class FilteredCase extends NameFormatException {
        public FilteredCase(String string)
        { super(string); }
    }
}
