/*
 * Removes HTML tags from the character stream that WordReader splits into words.
 */
package beldetia.marvin.io.formats.name.nameimport.document;

import java.io.IOException;
import java.io.Reader;

public class HTMLWordReader extends WordReader
{

    public HTMLWordReader(Reader in)
    {
        super(in);
    }

    @Override
    int readChar() throws IOException
    {
        int ch = super.readChar();
        if (ch == '<')
        {
            while ((ch = super.readChar()) != '>')
            {
                // skip character
                if (ch == -1)
                {
                    return ch; // end of input inside a tag
                }
            }
            // Putting a space in place of the tag keeps the words around it apart, so "a<br>b"
            // reads as "a b".
            ch = ' '; // whitespace instead of tag
        }
        return ch;
    }

}
