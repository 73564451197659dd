/*
 * Reads chemical names one per line from a MolInputStream and turns each into a structure through
 * N2S.importName. The conversion is driven by an Options object that setOptions builds from a
 * comma-separated option string; without that call, importName builds defaults lazily.
 * initMolImport must run before readMol so a stream is present. readMol splits tab-separated extra
 * columns into properties, converts the name, copies the result's status properties onto the
 * caller's molecule and fuses the structure in. The static applyOption parses one option token and
 * can serve any caller that holds an Options object.
 */
package beldetia.marvin.io.formats.name;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.io.MolImportModule;
import beldetia.naming.n2s.N2S;
import beldetia.naming.n2s.Options;
import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.WebserviceNameConverter;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Name import module.
 */
public class NameImport extends MolImportModule implements Licensable {

    /**
     * Set by initMolImport; each readMol call consumes exactly one line from it.
     */
    private MolInputStream inputStream;
    /**
     * Passed to N2S.importName and to the license check. A "licenseEnvironment=" token in
     * setOptions sets it, and setOptions never resets it.
     */
    private String licenseEnvironment = "";
    /**
     * Names for the extra tab columns, in the order of the 'f' tokens in the option string. While
     * null, every extra column is stored as "field_<i>".
     */
    private ArrayList<String> fieldNames = null;
    /**
     * Null until initOptions runs, either from setOptions or on the first importName call.
     */
    private Options options;

    /**
     * Only ever turned on: the "ignoreErrors" token and the system property check in readMol set
     * it, and nothing here sets it back to false.
     */
    private boolean ignoreErrors = false;

    /**
     * Property key that readMol sets only when the converter returns a name that differs from the
     * input line.
     */
    public static final String CORRECTED_NAME = "CorrectedName";
    public static final String APPROXIMATE =  "Approximate";
    public static final String AMBIGUOUS =  "Ambiguous";
    public static final String TYPE =  "type";
    public static final String GENERIC =  "generic";
    public static final String SYSTEMATIC =  "systematic";
    public static final String COMMON =  "common";
    public static final String CUSTOM = "custom";
    public static final String ELEMENT = "element";
    public static final String EXCEPTION = "Exception";

    public static final String MATCH = "match";

    /**
     * Replaces any earlier Options with a fresh default object, so every setOptions call starts
     * from defaults.
     */
    private void initOptions() {
        options = new Options(null, false, false, 5, true, false);
    }

    public void initMolImport(MolInputStream is) throws IOException {
        inputStream = is;
    }
    /**
     * Returns false once readLine yields null, leaving mol cleared. Otherwise mol receives one
     * converted name and true is returned. A conversion failure either produces a placeholder or
     * propagates, depending on ignoreErrors.
     */
    public boolean readMol(Molecule mol) throws IOException {
        mol.clearForImport("name");
        String name = inputStream.readLine();
        if (name == null) {
            return false;
        }

        // Must run before conversion so that only the first column is treated as the name, while
        // the remaining columns are already stored on mol.
        name = parseTabFields(name, mol);

        // Runs once per input line, before each conversion.
        WebserviceNameConverter.update();

        Molecule result;
        try {
            result = importName(name);
        } catch (MolFormatException e) {
            // The OR keeps a flag set earlier by the "ignoreErrors" option even when the system
            // property is absent.
            ignoreErrors |= "true".equals(System.getProperty("beldetia.marvin.View.running"));
            if (ignoreErrors)   {
                // All problematic molecules are represented in the MV.
                result = new Molecule();
                // The placeholder has no structure; it carries the input name and the exception
                // text, so the line still produces a record and readMol returns true.
                result.setName(name);
                result.setProperty(EXCEPTION, e.toString());
                N2S.setStateProperties(result);
            } else {
                // Rethrowing stops this read with mol already cleared, though it may already hold
                // the tab-column properties.
                throw e;
            }
        }
        mol.setDim(result.getDim());
        mol.setName(name);//could be overwritten by the 'fuse'
        // For example, if the input "benzen" comes back with the result name "benzene", mol keeps
        // "benzen" as its name and gets CorrectedName=benzene.
        if (!name.equals(result.getName())) {
            mol.setProperty(CORRECTED_NAME, result.getName());
        }
        mol.setProperty(APPROXIMATE, Util.getProperty(result, APPROXIMATE));
        mol.setProperty(AMBIGUOUS, Util.getProperty(result, AMBIGUOUS));
        mol.setProperty(TYPE, Util.getProperty(result, TYPE));
        mol.setProperty(EXCEPTION, Util.getProperty(result, EXCEPTION));
        mol.setProperty("english", Util.getProperty(result, "english"));

        mol.fuse(result);
        return true;
    }

    /**
     * Creates default options on first use. MolFormatException and LicenseException pass through
     * unchanged, while any other exception is wrapped, e.g. "xyz : error in molecule file:
     * java.lang.NullPointerException".
     */
    public Molecule importName(String name) throws MolFormatException {
        try {
            if (options == null) {
                initOptions();
            }
            return N2S.importName(name, options, licenseEnvironment);
        } catch (MolFormatException e) {
            throw e;
        } catch(LicenseException e) {
            throw e;
        } catch (Exception e) {
            throw new MolFormatException(name + " : error in molecule file: " + e);
        }
    }

    /** if the name is followed by a tab-separated list of properties
     *  these properties will be imported as molecule properties.  */
    private String parseTabFields(String line, Molecule mol) {
        // A line without a tab is used whole as the name and adds no properties.
        if (line.indexOf('\t') == -1) {
            return line;
        }
        // Example: with fieldNames ["id"], the line "benzene\tA\tB" sets id=A and field_2=B and
        // returns "benzene". Column i uses fieldNames[i-1] only while the list has at least i
        // entries.
        String[] fields = line.split("\t");
        for (int i = 1; i < fields.length; i++) {
            String key;
            if (fieldNames == null || fieldNames.size() < i) {
                key = "field_" + i;
            } else {
                key = fieldNames.get(i - 1);
            }
            mol.setProperty(key, fields[i]);
        }
        return fields[0];
    }

    public Molecule createMol() {
        return new Molecule();
    }

    // Licensable

    public boolean isLicensed() {
        // The license check depends on the current licenseEnvironment, so it changes after
        // setOptions reads a "licenseEnvironment=" token.
        return LicenseHandler.getInstance().isLicensed("Name to Structure", licenseEnvironment);
    }

    public void setLicenseEnvironment(String licenseEnvironment) {
        this.licenseEnvironment = licenseEnvironment;
    }

    /**
     * Sets the options according to the comma-separated options string.
     * With null string the default options are set.
     */
    @Override
    public void setOptions(String options) {
        // Clears options and field names but leaves ignoreErrors and licenseEnvironment as they
        // were, so those carry over from earlier calls.
        initOptions();
        fieldNames = null;
        if (options == null) {
            return;
        }
        int comma;
        String currentOption = options;
        String option;
        // currentOption always holds the unparsed rest of the string. Each branch drops one token
        // up to its comma, and the leading comma is removed on the next pass by the ',' case.
        // Example: "ocr,-systematic,fCAS" enables ocr, sets systematic to false and adds the field
        // name CAS.
        while (currentOption.length() > 0) {
            // The value runs up to the next comma, so a license environment cannot contain a
            // comma.
            if (currentOption.startsWith("licenseEnvironment=")) {
                comma = currentOption.indexOf(',');
                if (comma == -1) {
                    comma = currentOption.length();
                }
                licenseEnvironment = currentOption.substring(currentOption.indexOf('=') + 1, comma);
                currentOption = currentOption.substring(comma);
                continue;
            }
            comma = currentOption.indexOf(',');
            if (comma == -1) {
                comma = currentOption.length();
            }
            option = currentOption.substring(0, comma);

            // applyOption is tried first, so any token it recognizes never reaches the branches
            // below. A bare leading comma gives an empty token, which no branch matches until the
            // switch.
            if (applyOption(option, this.options)) {
                currentOption = currentOption.substring(comma);
            } else if (option.equalsIgnoreCase("dataMining")) {
                currentOption = currentOption.substring(comma);
                this.options.dataMining = true;
            } else if (option.equalsIgnoreCase("ignoreErrors")) {
                currentOption = currentOption.substring(comma);
                ignoreErrors = true;
            } else if (currentOption.startsWith("ambiguous")) {
                option = currentOption.substring("ambiguous".length(),comma);
                currentOption = currentOption.substring(comma);
                // 'ambiguous' sets 10, 'ambiguous=0' sets 0
                if (option.equals("")) {
                    this.options.setAmbiguous(10);
                } else if (option.equals("=0")) {
                    this.options.setAmbiguous(0);
                } else {
                    throw new RuntimeException("Unsupported option: " + option);
                }
            } else if (currentOption.startsWith("nextgen")) {
                // The nextgen token is consumed and has no effect.
                currentOption = currentOption.substring(comma);
            } else {
                switch(currentOption.charAt(0)) {
                    case ',' :
                        currentOption = currentOption.substring(1);
                        break;
                    case 'f' :
                        // Every token starting with 'f' that applyOption rejects becomes a field
                        // name with the 'f' removed, e.g. "fCAS" gives "CAS".
                        String fieldName = currentOption.substring(1, comma);
                        if (fieldNames == null) {
                            fieldNames = new ArrayList<String>();
                        }
                        fieldNames.add(fieldName);
                        currentOption = currentOption.substring(comma);
                        break;
                    default:
                        // When the rest of the string mentions "license", it is cleared before the
                        // message is built, so the exception text does not include that remainder.
                        if (currentOption.indexOf("license") != -1) {
                            currentOption = "";
                        }
                        throw new IllegalArgumentException("Unknow name import option: " + currentOption);
                }
            }
        }
    }

    /**
     * Parses a single option and applies it to the given options object.
     * @param option name of a single option, like 'ocr' or '-systematic'
     * @param o object receiving the option
     * @return true if the option was recognized and applied, false otherwise
     */
    public static boolean applyOption(final String option, final Options o) {
        // A leading '-' sets the flag to false. A leading '+' leaves it true and only matters for
        // "opsin". Without a sign the flag is true.
        boolean enabled = true;
        String param = option;
        boolean plus = false;
        if (param.startsWith("-"))
        {
            enabled = false;
            param = param.substring(1);
        } else if (param.startsWith("+")) {
            param = param.substring(1);
            plus = true;
        }

        if (param.equals("systematic"))
        {
            o.systematic = enabled;
        } else if (param.equals("common"))
        {
            o.common = enabled;
        } else if (param.equals("candidate"))
        {
            // Sets candidate to true whatever the sign, so "-candidate" also turns it on.
            o.candidate = true;
        } else if (param.equals("elements"))
        {
            // Stored as an OnOffDefault built from the sign, not as a plain boolean.
            o.convertElements = Options.OnOffDefault.create(enabled);
        } else if (param.equals("ions"))
        {
            o.convertIons = enabled;
        } else if (param.equals("groups"))
        {
            o.convertGroups = enabled;
        } else if (param.equals("specific"))
        {
            o.specificOnly = enabled;
        } else if (param.equals("cas"))
        {
            o.casNumbers = enabled;
        } else if (param.equals("casNames"))
        {
            o.casNames = enabled;
        } else if (param.equals("rgroups"))
        {
            o.useRGroupAttachments = enabled;
        } else if (param.equals("expectGroup"))
        {
            o.expectGroup = enabled;
        } else if (param.equals("ocr"))
        {
            o.ocrCorrection = enabled;
        } else if (param.equals("valencecheck"))
        {
            o.valenceCheck = enabled;
        } else if (param.equals("exemplified"))
        {
            // Don't convert general groups if using exemplified dictionary
            o.exemplified = true;
            o.convertGroups = false;
        } else if (param.equals("_english"))
        {
            o.displayEnglish = enabled;
        } else if (param.equals("opsin"))
        {
            if (enabled) {
                // "+opsin" gives On, "opsin" gives Default and "-opsin" gives Off.
                o.opsin = plus ? Options.OnOffDefault.On : Options.OnOffDefault.Default;
            } else {
                o.opsin = Options.OnOffDefault.Off;
            }
        } else if (param.startsWith("dict="))
        {
            // A sign in front is stripped but does not change the value, so "-dict=x" still sets
            // the path to x.
            o.userDictPath = param.substring(param.indexOf('=') + 1);
        } else if (param.startsWith("terms=")) {
            o.termDictionary = param.substring(param.indexOf('=') + 1);
        } else if (param.startsWith("webservice=")) {
            o.webservice = param.substring(param.indexOf('=') + 1);
        } else
        {
            return false;
        }
        return true;
    }
}
