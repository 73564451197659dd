/*
 * Holds a bracketed run of tokens with its opening and closing characters and whether the closing
 * one was present. The accessors look through a bracket that wraps only another bracket. They
 * return a numbering or ending only when exactly one token of that kind sits inside, and null
 * otherwise. Turning the token into a structure is left to the parser, signalled by throwing
 * RevolutionParser.NeedsParsing.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.naming.n2s.parse.RevolutionParser;

import java.util.ArrayList;
import java.util.Arrays;

public class BracketToken extends Token
{
// These delimiters can be bracket or parenthesis: [ ] < > { } ( ) [[ ]] et al.
// Delimiters cam be nested: [a[b]c] , {x<y>} , [jo] (lo)
// The same type cannot be nested: [[2]2a] ,{{1}1}
// The enclosed object is tokenized anyway, therefore it is not a continous character string
// The closing delimiter can be dropped, if the self-closing rule matches
public final char open;
    public final char close;
    public final ArrayList<Token> inside;
    public final boolean closed;
    /**
     * The name is the opening character, two dots, then the closing character only when closed,
     * for example "[.." for an unclosed square bracket.
     */
    public BracketToken(char open, char close, ArrayList<Token> inside, boolean closed)
    {
        super();
        this.open = open;
        this.close = close;
        this.inside = inside;
        this.closed = closed;
        name = open + ".." + (closed ? close : "");
    }
    /**
     * Wraps a ring and a substituent as a closed square-bracket pair.
     */
    public BracketToken(Str ring, Str substituent)
    {
        this('[', ']', new ArrayList<Token>(Arrays.asList(ring, substituent)), true);
    }
    /**
     * The list's toString gives "[a, b]"; its outer brackets are stripped and this token's
     * delimiters added. An unclosed token repeats the opening character at the end, so "(x" shows
     * as "(x(".
     */
    public String getValue()
    {
        String value = inside.toString();
        value = value.substring(1, value.length() - 1);
        return open + value + (closed ? close : open);
    }
    public String toString()
    {
        return getValue();
    }
    /**
     * As a side effect the single enclosed structure is marked as root.
     */
    public Str getStructureMaybeInBrackets()
    {
        if (inside.size() == 1 && inside.get(0) instanceof Str)
        {
            Str ret = (Str) inside.get(0);
            ret.isRoot = true;
            return ret;
        }

        return null;
    }

    /**
     * Recurses through nesting, so [[x]] yields the list holding x.
     */
    public ArrayList<Token> getInside()
    {
        if (isDoubleBracket())
        {
            return ((BracketToken) inside.get(0)).getInside();
        }
        return inside;
    }

    public int getInsideLength()
    {
        if (getInside() == null)
        {
            return 0;
        }
        return getInside().size();
    }

    public LocantList toNumbering()
    {
        if (getInside() != null && getInside().size() == 1)
        {
            if ((getInside().get(0) instanceof LocantList))
            {
                return (LocantList) getInside().get(0);
            }
        }
        return null;
    }

    public EndingToken toEnding()
    {
        if (getInside() != null && getInside().size() == 1)
        {
            if (getInside().get(0) instanceof EndingToken)
            {
                return (EndingToken) getInside().get(0);
            }
        }
        return null;
    }

    /**
     * Throws a shared exception instance so the caller knows the contents must be parsed first.
     */
    public Str toStructure()
    {
        throw RevolutionParser.NeedsParsing.instance;
    }

    private boolean isDoubleBracket()
    {
        return inside != null && inside.size() == 1 && inside.get(0) instanceof BracketToken;
    }

}
