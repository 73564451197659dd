/*
 * Converts a chemical name into a Molecule. The public importName checks the license, installs a
 * new per-thread State with the options, decodes HTML entities and, if requested, retries with OCR
 * corrections. It then splits the name on ";", converts each part with importSingleName and fuses
 * the parts. importSingleName tries an ordered list of NameConverters and returns the first
 * non-null result. Converters read the options and set flags through getState, and filter then
 * uses those flags and options to decide whether to drop the result.
 */
package beldetia.naming.n2s;

import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.io.formats.name.util.TextUtils;
import beldetia.naming.Bridge;
import beldetia.naming.NameConverter;
import beldetia.naming.NameConverters;
import beldetia.naming.NameFormatException;
import beldetia.naming.NamePrefixException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.RandomAccess;

/**
 * Converts chemical names to structures.
 * See {@link Options} class for the options of conversion.
 */
public class N2S { 
    
    public static final boolean fixSpelling = true;
    
    /**
     * Each thread has its own State, so concurrent conversions do not share flags or options.
     */
    private static final ThreadLocal<State> state = new ThreadLocal<>();
    
    /**
     * Without an installed State this creates one with default Options and keeps it for the
     * thread, so calls outside importName see defaults.
     */
    public static final State getState() {
        State s = state.get();
        if (s != null) {
            return s;
        } else {
            s = new State(new Options());
            state.set(s);
            return s;
        }
    }
    
    public static final Options getOptions() {
        return getState().options;
    }
    
    public static class State {
        public boolean rel;
        public final Options options;
        /**
         * Warnings build up joined by "; ": warning "a" then warning "b" gives "a; b".
         */
        String approximation = null;

        public State(Options options) {
            this.options = options;
        }
        
        public boolean systematic;

        public boolean generic;

        public boolean ambiguous;

        public boolean common;
        public boolean custom;
        String type = null;

        public String englishName = null;
        
        public boolean structureMatches;

        public void warnApproximation(String warn) {
            if (approximation == null) {
                approximation = warn;
            } else {
                approximation += "; " + warn;
            }
        }

        public boolean optimizingPrefixes;
    }
    
    private static NameConverter systematicNameConverter = new SystematicConverter();
    private static OpsinConverter opsinNameConverter = new OpsinConverter();
    private static IonConverter ionConverter = new IonConverter();
    private static ElementConverter elementConverter = new ElementConverter();
    
    static {
        NameConverters.add(new UserDictionary(), -100);
        NameConverters.add(new CASNumberConverter(), -150);
        NameConverters.add(elementConverter, -160);
        NameConverters.add(new PeptideConverter(), -180);
        NameConverters.add(Dictionary.getTraditionalDict(), -200);
        
        NameConverters.add(systematicNameConverter, -300);
        NameConverters.add(ionConverter, -400);
        
        WebserviceNameConverter.init();
    }

    /**
     * The method for conversion.
     */
    public static Molecule importName(String name, Options options, String licenseKey) throws NameFormatException, LicenseException {
        // The license is checked before any state changes; a failure throws LicenseException.
        checkLicense(licenseKey);
        try {
            // Replacing the thread's State keeps flags from earlier calls out of this one. The
            // State stays installed after the call returns.
            state.set(new State(options));
            // Starts true and is ANDed with the setPrefixMode result of each converter that is
            // tried.
            getState().optimizingPrefixes = true;
            
            name = Standardize.decodeHTML(name);
            Molecule mol;
            if (!getOptions().ocrCorrection) {
                mol = importName(name);
            } else {
                mol = importWithOcrCorrection(name);
            }
            // filter returns true when the result must be dropped. A dropped result becomes a
            // NamePrefixException in data-mining mode and null otherwise.
            if (!filter(mol, options)) {
                return mol;
            }
            if (getOptions().dataMining) {
                throw new NamePrefixException(name);
            }
            return null;
        } catch (RuntimeException ex) {
            // LicenseException is passed through unchanged, while every other runtime failure is
            // reported as a NameFormatException.
            if (ex instanceof LicenseException) {
                throw ex;
            }
            throw new NameFormatException(ex);
        }
    }
    
    /**
     * Returns true to reject. With convertGroups off, a last atom of atomic number 138 rejects the
     * result, and so does, for systematic names, a name ending in "o", "yl" or "oxy" or any
     * radical atom. exemplified rejects non-systematic names and names shorter than 30 characters.
     * specificOnly rejects generic results and any atom of atomic number 134.
     */
    private static boolean filter(Molecule mol, Options opt) {
        if (!opt.convertGroups) {
            if ((mol.getAtom(mol.getAtomCount()-1)).getAtno() == 138) {
                return true;
            }
            if (getState().systematic) {
                String name = getEnglishName(mol);
                // Since && binds tighter than ||, "methyl" is rejected while "biphenyl" is not.
                if (name.endsWith("o")
                        || name.endsWith("yl") && !name.endsWith("biphenyl")
                        || name.endsWith("oxy")) {
                    return true;
                }
                if (hasRadical(mol)) {
                    return true;
                }
            }
        }
        if (opt.exemplified) {
            if (!getState().systematic) {
                return true;
            } else if (getEnglishName(mol).length() < 30) {
                return true;
            }
        }
        if (opt.specificOnly) {
            if (state.get().generic) {
                return true;
            }
            for (MolAtom a : mol.getAtomArray()) {
                if (a.getAtno() == 134) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * An English name recorded in the State wins over the molecule's own name.
     */
    private static String getEnglishName(Molecule mol) {
        String name = getState().englishName;
        if (name == null) {
            name = mol.getName();
        }
        return name;
    }

    private static boolean hasRadical(Molecule mol) {
        for (MolAtom a : mol.getAtomArray()) {
            if (a.getRadical() != 0) {
                return true;
            }
        }
        return false;
    }
    
    /*
     * Tries the OCR-corrected name, then the stage 2 and stage 3 corrections
     * if they change the name.
     */
    private static Molecule importWithOcrCorrection(String name) throws NameFormatException {
        String corrected = OcrCorrector.correctOCRerrors(name);
        try {
            return importName(corrected);
        } catch (NameFormatException ex) {
            NameFormatException failure = ex;
            String corrected2 = OcrCorrector.correctOCRerrorsStage2(corrected);
            if (!corrected2.equals(corrected)) {
                corrected = corrected2;
                try {
                    return importName(corrected);
                } catch (NameFormatException ex2) {
                    failure = ex2;
                }
            }
            corrected2 = OcrCorrector.correctOCRerrorsStage3(corrected);
            if (!corrected2.equals(corrected)) {
                return importName(corrected2);
            } else {
                throw failure;
            }
        }
    }


    /**
     * The molecule is named with the whole input, not with its ";"-separated parts.
     */
    private static Molecule importName(String name) throws NameFormatException {
        String[] nameList = TextUtils.split(name, ';');
        Molecule mol = importNames(nameList);
        mol.setName(name);
        setStateProperties(mol);
        return mol;
    }

    /**
     * Sets some properties to the given molecule.
     * <ul>
     *          <li>type - the type of the name, see the
     *              code for possible values</li>
     *          <li>english - the English name, if it is to be displayed</li>
     *
     * </ul>
     *
     * @param mol the molecule to set the properties for
     */
    public static void setStateProperties(Molecule mol) {
        // Reads the thread's State directly, so one must have been installed before, as importName
        // does.
        State s = state.get();
        String warn = s.approximation;
        if (warn != null) {
            mol.setProperty("Approximate", warn);
        }
        if (s.ambiguous) {
            mol.setProperty("Ambiguous", "ambiguous");
        }
        // Only one type is set, in the order generic, systematic, common, custom and then any
        // explicit type string.
        if (s.generic) {
            mol.setProperty("type", "generic");
        } else if (s.systematic) {
            mol.setProperty("type", "systematic");
        } else if (s.common) {
            mol.setProperty("type", "common");
        } else if (s.custom) {
            mol.setProperty("type", "custom");
        } else if (s.type != null) {
            mol.setProperty("type", s.type);
        }
        if (s.options.displayEnglish) {
            if (s.englishName != null) {
                mol.setProperty("english", s.englishName);
            }
        }
        mol.setProperty(Util.VALENCE_CHECK_MARKER, null);
    }

    /**
     * A single name is returned as converted. Otherwise blank parts are skipped and the others are
     * fused in order, so "A; ;B" yields A and B in one molecule.
     */
    private static Molecule importNames(String[]nameList) throws NameFormatException {
        if (nameList.length == 1) {
            return importSingleName(nameList[0]);
        }
        Molecule mol = Util.newMolecule();
        for (int i = 0; i < nameList.length; i++) {
            String s = nameList[i].trim();
            if (s.equals("")) {
                continue;
            }
            mol.fuse(importSingleName(s));
        }
        return mol;
    }
    
    static Molecule importSingleName(String name) throws NameFormatException {
        State state = getState();
        final Options o = state.options;
        name = Standardize.get(name, false, !o.dataMining);

        NameFormatException lastEx = null;
        final List<NameConverter> converters;
        // The candidate, forced systematic and opsin On settings each limit the run to a single
        // converter. Otherwise the registered converters are used, then the web service is added
        // at the end. With opsin Default, OPSIN goes just before the systematic converter, or at
        // the end if that converter is absent. The term dictionary is added last.
        if (o.candidate) {
            converters = Arrays.asList(new NameConverter[]
                {
                    CandidateConverter.instance
                });
        }else if (o.systematic == Boolean.TRUE) {
            converters = Arrays.asList(new NameConverter[]
                {
                    systematicNameConverter
                });
        } else if (o.opsin == Options.OnOffDefault.On) {
            converters = new ArrayList<>();
            converters.add(opsinNameConverter);
        } else {
            converters = new ArrayList<>(Bridge.getNameConverters());
            if (o.webservice != null) {
                converters.add(new WebserviceNameConverter(o.webservice));
            }
            
            if (o.opsin == Options.OnOffDefault.Default){
                int systIndex = converters.indexOf(systematicNameConverter);
                if (systIndex == -1) {
                    systIndex = converters.size();
                }
                converters.add(systIndex, opsinNameConverter);
            }
            
            if (o.termDictionary != null) {
                converters.add(TermDictionaryConverter.get(o.termDictionary));
            }
        }
        // The loop uses indexed get, and both Arrays.asList lists and ArrayList implement
        // RandomAccess.
        assert converters instanceof RandomAccess;
        int sz = converters.size();
        for (int i = 0; i < sz; i++) {
            NameConverter c = converters.get(i);
            // systematic FALSE skips the systematic converter even when it is in the full list.
            if (o.systematic == Boolean.FALSE && c == systematicNameConverter) {
                continue;
            }
            state.optimizingPrefixes &= c.setPrefixMode(o.dataMining);
            try {
                Molecule ret = c.convert(name);
                // null means the converter does not handle this name, so the next one is tried.
                if (ret == null) {
                    continue;
                }
                return ret;
            } catch (NameFormatException ex) {
                // A FilteredCase means the options forbid this conversion, so the search stops at
                // once instead of trying other converters.
                if (ex instanceof NameFormatException.FilteredCase) {
                    throw ex;
                }
                lastEx = mostInformativeFailure(lastEx, ex);
            }
        }
        if (lastEx != null) {
            throw lastEx;
        } else {
            throw new NameFormatException("Name could not be converted to structure: " + name);
        }
    }
    
    /**
     * Keeps the failure with the longer parsed prefix. A tie keeps the earlier failure, and a null
     * prefix counts as -1. For example, prefix lengths 5 and 5 keep the first failure, and null
     * against "ab" picks "ab".
     */
    private static NameFormatException mostInformativeFailure(NameFormatException last, NameFormatException ex) {
        if (last == null) {
            return ex;
        }
        String lastPrefix = last.getPrefix();
        int lastLength = stringLength(lastPrefix);
        String prefix = ex.getPrefix();
        int length = stringLength(prefix);
        return length > lastLength ? ex : last;
    }
    
    private static int stringLength(String str){return str == null ? -1 : str.length();}
    
    private static class UserDictionary implements NameConverter {
        
        /**
         * The dictionary is looked up again on every call from the current options' path, so each
         * conversion uses its own userDictPath.
         */
        private Dictionary getDictionary() {
            return Dictionary.getUserDict(N2S.getOptions().userDictPath);
        }
        
        @Override
        public Molecule convert(String name) throws NameFormatException {
            return getDictionary().convert(name);
        }
        @Override
        public boolean setPrefixMode(boolean prefixOk) {
            return getDictionary().setPrefixMode(prefixOk);
        }
    }
    
    /**
     * Reloads the user defined dictionary.
     */
    public static void reloadUserDefineDictionary(){
        Dictionary.getUserDict().reloadDict();
    }
    
    static void checkLicense(String key) throws LicenseException {
        LicenseHandler.getInstance().checkLicense("Name to Structure", key);
    }

    /**
     * Converts the first argument, or "DNS" when there is none, with default options and an empty
     * license key, and prints the molecule.
     */
    public static void main(String[] args) throws NameFormatException, LicenseException {
        String name;
        if (args.length > 0) {
            name = args[0];
        } else {
            name = "DNS";
        }
        Options opt = new Options();
        Molecule mol = N2S.importName(name, opt, "");
        System.out.println(mol);
    }

}
