/*
 * Delegates name conversion to the OPSIN library and imports the SMILES it returns. OPSIN is
 * loaded by reflection, at class initialization, from opsin.jar in the dot-file directory. convert
 * returns null when the opsin option is Off, when data mining sees a name containing " and ", or
 * when loading failed.
 */
package beldetia.naming.n2s;

import beldetia.formats.MolFormatException;
import beldetia.naming.NameConverter;
import beldetia.naming.NameFormatException;
import beldetia.naming.n2s.util.Formats;
import beldetia.struc.Molecule;
import beldetia.util.DotfileUtil;
import beldetia.util.LoggingUtil;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OpsinConverter implements NameConverter {

    private static final Logger logger = LoggingUtil.getLogger(OpsinConverter.class);

    @Override
    public Molecule convert(String name) throws NameFormatException {
        if (N2S.getOptions().opsin == Options.OnOffDefault.Off) return null;
        if (N2S.getOptions().dataMining && name.contains(" and ")) return null;
        // instance is null when the Opsin static initializer failed; that failure is only logged.
        if (Opsin.instance == null) return null;

        String smiles;
        try {
            Object result = Opsin.parseChemicalName.invoke(Opsin.instance, name);
            smiles = (String) Opsin.getSmiles.invoke(result);
            if (smiles == null) return null;
        } catch (Throwable ex) {
            logger.log(Level.INFO, "Exception while running Opsin", ex);
            return null;
        }

        try {
            Molecule mol = Formats.importCxSmiles(smiles);
            // The shared state type is recorded only when the import produced a molecule.
            if (mol != null) N2S.getState().type = "opsin";
            return mol;
        } catch (MolFormatException ex) {
            throw new NameFormatException(ex);
        }
    }

    static class Opsin {
        static Object instance;
        static Method parseChemicalName;
        static Method getSmiles;

        static {
            // Runs once, on first use of Opsin; a failure leaves the fields null and is not
            // retried while the class stays loaded.
            try {
                ClassLoader loader = new URLClassLoader(new URL[]{
                        DotfileUtil.getDotFile("naming/opsin.jar").toURI().toURL()
                });
                Class<?> opsin = loader.loadClass("uk.ac.cam.ch.wwmm.opsin.NameToStructure");
                instance = opsin.getMethod("getInstance").invoke(null);
                parseChemicalName = opsin.getMethod("parseChemicalName", String.class);
                getSmiles = loader
                        .loadClass("uk.ac.cam.ch.wwmm.opsin.OpsinResult")
                        .getMethod("getSmiles");
            } catch (Throwable ex) {
                logger.log(Level.WARNING, "Exception while trying to initialize Opsin", ex);
            }
        }
    }

    @Override
    public boolean setPrefixMode(boolean onoff) {
        return false;
    }
}
