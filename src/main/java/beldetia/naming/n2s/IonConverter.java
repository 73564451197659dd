/*
 * Turns an element symbol followed by a charge, such as "Fe3+" or "Cl(-)", into one charged atom
 * with type "ion". It returns null for text that does not fit this form, so other converters can
 * try it.
 */
package beldetia.naming.n2s;

import beldetia.naming.NameConverter;
import beldetia.naming.NameFormatException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

class IonConverter implements NameConverter {
    
    @Override
    public Molecule convert(String s) throws NameFormatException {
        if (s.length() < 2) {
            return null;
        }
        String element;
        // A lowercase second letter means a two-letter symbol: "Na+" gives "Na", while "H+" gives
        // "H".
        if (Character.isLowerCase(s.charAt(1))) {
            element = s.substring(0, 2);
        } else {
            element = s.substring(0, 1);
        }
        int atno = PeriodicSystem.getAtomicNumber(element);
        if (atno == -1) {
            return null;
        }
        int charge = getCharge(s.substring(element.length()));
        // Charge 0 means the rest of the text was not a charge, so the name is left to other
        // converters.
        if (charge == 0) {
            return null;
        } else if (!N2S.getOptions().convertIons) { 
            throw new NameFormatException.FilteredCase("Ion '" + s + "' not converted as required by configuration");
        }
        Molecule mol = Util.newMolecule();
        MolAtom a = new MolAtom(atno);
        a.setCharge(charge);
        mol.add(a);
        mol.setProperty("type", "ion");
        return mol;
    }
    
    /**
     * Accepts "+" or "-", or one digit followed by a sign, optionally in parentheses. For example
     * "(2+)" gives 2 and "3-" gives -3. "10+" gives 0 because it has three characters, and "0+"
     * also gives 0, so both are rejected.
     */
    private int getCharge(String chargeS) {
        if (chargeS.startsWith("(") && chargeS.endsWith(")")) {
            chargeS = chargeS.substring(1, chargeS.length()-1);
        }
        if (chargeS.equals("+")) {
            return 1;
        }
        if (chargeS.equals("-")) {
            return -1;
        }
        if (chargeS.length() == 2) {
            char ch1 = chargeS.charAt(0);
            char ch2 = chargeS.charAt(1);
            if (Character.isDigit(ch1)) {
                int n = Integer.parseInt("" + ch1);
                if (ch2 == '+') {
                    return n;
                } else if (ch2 == '-') {
                    return -n;
                }
            }
        }
        return 0;
        
    }

    @Override
    public boolean setPrefixMode(boolean prefixOk) {
        return true;
    }
}
