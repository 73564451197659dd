/*
 * Names the kinds of ambiguity a conversion may accept. allow checks the current options' allowed
 * list and, when the kind is allowed, marks the current state as ambiguous, so asking also records
 * that the result relied on it.
 */
package beldetia.naming.n2s;

import java.util.ArrayList;
import java.util.List;

/**
 * A namespace for singleton instances of types of ambiguities.
 */
public class Ambiguity {
    String name;

    public static final Ambiguity missingLocant = new Ambiguity("missing_locant");
    public static final Ambiguity defaultLocant = new Ambiguity("default_locant");
    public static final Ambiguity stereochemistry = new Ambiguity("stereochemistry");
    public static final Ambiguity suspicious = new Ambiguity("suspicious");
    
    Ambiguity(String name) {
        this.name = name;
    }
    
    public boolean allow() {
        boolean allowed = N2S.getOptions().ambiguitySettings.allowed.contains(name);
        if (allowed) {
            N2S.getState().ambiguous = true;
        }
        return allowed;
    }
    
    static class Settings {
        List<String> allowed = new ArrayList<String>();
        
        /**
         * Level 0 allows nothing; any other level allows suspicious, stereochemistry and default
         * locants, and only levels above 5 add missing locants.
         */
        Settings(int level) {
            if (level == 0) {
                return;
            }
            allowed.add(suspicious.name);
            allowed.add(stereochemistry.name);
            allowed.add(defaultLocant.name);
            if (level > 5) {
                allowed.add(missingLocant.name);
            }
        }
    }
}
