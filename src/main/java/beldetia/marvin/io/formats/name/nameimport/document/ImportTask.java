/*
 * Wraps one Extractor.importName call as a TimeLimitedTask function. It returns the molecule or
 * marker, or returns null on any failure after storing the throwable in the first slot of the
 * caller's errors array.
 */
package beldetia.marvin.io.formats.name.nameimport.document;

import beldetia.marvin.io.formats.name.nameexport.TimeLimitedTask;

class ImportTask implements TimeLimitedTask.Function
{

    final String text;

    final Throwable[] errors;

    final Extractor extractor;

    ImportTask(Extractor extractor, String text, Throwable[] errors)
    {
        this.extractor = extractor;
        this.text = text;
        this.errors = errors;
    }

    public Object run()
    {
        try
        {
            return extractor.importName(text);
        }
        catch (Throwable th)
        {
            errors[0] = th;
        }

        return null;
    }
}
