/*
 * Number token whose integer comes from the dictionary value via Integer.parseInt, with a Type
 * chosen by the dictionary loader.
 */
package beldetia.naming.n2s.lex.data;

public class Number extends Token
{

    public enum Type
    {
        BOTH, MULTIPLIER, LATIN, CARBONCHAIN
    }

    private int value;
    private Type type;
    private boolean isComplexMultiplier; //whether the name ends in s (bis, tris, tetrakis ...)

    public Number(String name, String val, Type type)
    {
        this.name = name;
        this.type = type;
        // A value that is not a decimal integer throws NumberFormatException here.
        this.value = Integer.parseInt(val);
        this.isComplexMultiplier = name.endsWith("s");
    }

    public int getData()
    {
        return value;
    }

    public void setData(int data)
    {
        this.value = data;
    }
    
    public Type getNumberType()
    {
        return type;
    }

    public String getValue() {
        // Decimal text of the current value, so it follows any setData call.
        return Integer.toString(value);
    }


    public String getTypeInString() {
        // Each label equals its constant's name; an enum constant added without a case here
        // throws.
        switch (type) {
            case BOTH:
                return "BOTH";
            case MULTIPLIER:
                return "MULTIPLIER";
            case LATIN:
                return "LATIN";
            case CARBONCHAIN:
                return "CARBONCHAIN";
            default:
                throw new RuntimeException("Missing case");                
        }
    }
    
    
    public boolean isComplexMultiplier()
    {
        return isComplexMultiplier;
    }


}
