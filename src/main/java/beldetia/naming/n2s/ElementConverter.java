/*
 * Turns an element name or symbol into a molecule holding one atom of type "element". The name may
 * carry a leading "(mass number)", a trailing Roman-numeral oxidation state in parentheses and a
 * trailing " atom". convert strips these parts and fromName looks up the atomic number in the
 * lazily built NameToAtno map. Text that is not recognized gives null, so other converters can try
 * it. A recognized element throws FilteredCase when the options switch element conversion off.
 */
package beldetia.naming.n2s;

import beldetia.common.util.IntMap;
import beldetia.marvin.io.formats.name.util.TextUtils;
import beldetia.naming.NameConverter;
import beldetia.naming.NameFormatException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.util.HashMap;
import java.util.Map;

class ElementConverter implements NameConverter {
    
    /**
     * Maps the oxidation text found inside parentheses to its number; "111" also maps to 3.
     */
    private static final IntMap<String> oxidations = new IntMap<>();
    
    static {
        oxidations.put("0", 0);
        oxidations.put("I", 1);
        oxidations.put("II", 2);
        oxidations.put("III", 3);
        oxidations.put("111", 3); //OCR error
        oxidations.put("IV", 4);
        oxidations.put("V", 5);
        oxidations.put("VI", 6);
        oxidations.put("VII", 7);
        oxidations.put("VIII", 8);
        oxidations.put("IX", 9);
    }
    
    @Override
    public Molecule convert(String s) throws NameFormatException {
        String original = s;
        String element = TextUtils.removeSuffix(s, " atom");
        Integer massNo = null;
        // For example "(13)C atom" becomes "(13)C", then massNo is 13 and element is "C". A single
        // space after the bracket, as in "(13) C", is skipped too. A missing ")" or nothing after
        // it makes the name unrecognized.
        if (element.startsWith("(")) {
            int rightBracket = element.indexOf(')', 1);
            if (rightBracket == -1 || rightBracket + 1 >= element.length()) {
                return null;
            }
            String massText = element.substring(1, rightBracket);
            try {
                massNo = Integer.parseInt(massText);
            } catch (NumberFormatException ex) {
                return null;
            }
            if (element.charAt(rightBracket+1) == ' ') {
                rightBracket++;
            }
            element = element.substring(rightBracket+1);
        }
        int oxidation = -1;
        // A final "(...)" is stripped only when its content is a known oxidation text and some
        // text comes before it. For example "hafnium(IV)" leaves "hafnium". A bracket with unknown
        // content stays, so the lookup below fails.
        if (element.endsWith(")")) {
            int leftBracket = element.lastIndexOf('(');
            if (leftBracket > 0) {                
                oxidation = getOxidation(element.substring(leftBracket+1, element.length()-1));
                if (oxidation != -1) {
                    element = element.substring(0, leftBracket);
                }
            }
        }
        // This compares references, so it holds when one of the steps above produced a new string.
        // A two-letter result is then capitalized so that a lowercase symbol such as "hf" matches
        // "Hf".
        if (element != original && element.length() == 2) { //hafnium(IV) chloride
            element = Character.toUpperCase(element.charAt(0)) + element.substring(1);
        }
        Integer atno = fromName(element, massNo != null);
        if (atno == null) {
            return null;
        } else if (N2S.getOptions().convertElements == Options.OnOffDefault.Off) {
            reportNonConversion(element);
        }
        Molecule mol = Util.newMolecule();
        MolAtom atom = new MolAtom(atno);
        atom.setValenceProp(0);
        if (massNo != null) {
            // A mass number for which isotopeType gives 0 for this element makes the whole name
            // unrecognized.
            if (MolAtom.isotopeType(atno, massNo) == 0) {
                return null;
            }
            atom.setMassno(massNo);
        }
        mol.add(atom);

        mol.properties().setString("type", "element");
        return mol;
    }
    
    private int getOxidation(String number) {
        Integer ox = oxidations.get(number);
        if (ox == null) {
            return -1;
        } else {
            return ox;
        }
    }
    
    static void reportNonConversion(String s) throws NameFormatException.FilteredCase {
        throw new NameFormatException.FilteredCase("Element '" + s + "' not converted as required by configuration");
    }

    @Override
    public boolean setPrefixMode(boolean prefixOk) {
        return true;
    }
    
    /**
     * The holder class builds the map only on the first fromName call. Keys are each element's
     * lowercased name and its symbol as PeriodicSystem returns it, plus four spelling synonyms.
     */
    private static class NameToAtno {
        public static final Map<String, Integer> map = new HashMap<>(200);
        static {
            for (int n = PeriodicSystem.getElementCount(); 0 < n; --n) {
                map.put(PeriodicSystem.getName(n).toLowerCase(), n);
                map.put(PeriodicSystem.getSymbol(n), n);
            }
            //synonyms
            synonym("aluminum", "aluminium");
            synonym("sulphur", "sulfur");
            synonym("danium", "hafnium");
            synonym("celtium", "hafnium");
        }
        /**
         * Copies the number of name, so name must already be in the map.
         */
        private static void synonym(String synonym, String name) {
            map.put(synonym, map.get(name));
        }
    }    
        
    /**
     * Text longer than two characters is lowercased to match names, while one- or two-character
     * text must match a symbol exactly. So "Iron" matches through "iron", but "fe" does not match
     * "Fe". A one-letter symbol such as "C" is accepted only when a mass number was given.
     */
    public static Integer fromName(String s, boolean massno) {
        String element = s;
        if (!massno && element.length() == 1) {
            //single-letter symbols only with a mass number
            return null; 
        }
        if (element.length() > 2) {
            element = element.toLowerCase();
        }
        return NameToAtno.map.get(element);
    }
}
