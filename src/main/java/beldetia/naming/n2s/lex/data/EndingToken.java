/*
 * Holds a name ending and a type code that the constructor derives once from that ending, with the
 * name also able to change it. getTypeInString turns the code into a label, equalsName compares
 * names through UtilLegacy, and toStructure turns only "hydrate" into water, signalling that
 * anything else needs more parsing.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.naming.n2s.UtilLegacy;
import beldetia.naming.n2s.parse.RevolutionParser;

public class EndingToken extends Token {

    public static final int NOT_SET = 0;
    public static final int SALT_ENDING = 1;
    public static final int ACID_ENDING = 2;
    public static final int AMINE_ENDING = 4;
    public static final int RADICAL_ENDING = 5;
    public static final int BOND_ENDING = 6;
    private static final int MAXTYPE = 6;
    
    private String ending;
    private int type = NOT_SET;
    
    public EndingToken(String name, String ending) {
    	this.name = name;
    	this.ending = ending;
    	setTypes(ending);
    }
    
    @Override
    public int getType() {
        return type;
    }

	@Override
	public String getValue() {
		return ending;
	}
	
	@Override
	public void setValue(String s) {
		ending = s;
	}
	
    @Override
    public String getTypeInString() {
        switch (type) {
            case NOT_SET:
                return "NOT_SET";
            case SALT_ENDING:
                return "SALT_ENDING";
            case ACID_ENDING:
                return "ACID_ENDING";
            // Code 3 has a label but no named constant in this class.
            case 3:
                return "ION_ENDING";
            case AMINE_ENDING:
                return "AMINE_ENDING";
            case RADICAL_ENDING:
                return "RADICAL_ENDING";
            case BOND_ENDING:
                return "BOND_ENDING";
            default:
                return "ERROR " + type;
        }
    }

	/**
	 * Example: "=|" strips '=', then '|' sets RADICAL_ENDING and leaves "", so the result is
	 * radical; "==" leaves "" with no radical, so the result is BOND_ENDING.
	 */
	private void setTypes(String str) {
		// An empty ending returns here and stays NOT_SET, even if the name ends in "acid".
		if (str.length() < 1) return;
		type = str.startsWith("|") ? RADICAL_ENDING : NOT_SET;
		while (str.startsWith("=") || str.startsWith("#") || str.startsWith("|")) {
			if (str.startsWith("|")) {
				type = RADICAL_ENDING;
			}
			str = str.substring(1);
		}
		if (str.length() == 0 && type != RADICAL_ENDING) {
			type = BOND_ENDING;
		}
		if (str.equals("[SALT]")) {
			type = SALT_ENDING;
		}
		// This check runs last, so an "acid" name overrides salt, bond and radical types.
		if (name.endsWith("acid")) {
			type = ACID_ENDING;
		}
	}
	
	public boolean equalsName(String s) {
        return UtilLegacy.isName(name, s);
    }

	@Override
	public Str toStructure() {
		if (is("hydrate")) {
			return new StructureToken("hydrate", "O");
		}
		throw RevolutionParser.NeedsParsing.instance;
	}
	
}
