/*
 * Pairs two simple locants for lists where each entry names two atoms, as read by the anhydro and
 * epi tokens. The numeric value and its setter act on the first locant only. Equality requires
 * equal first locants and equal second locants, where two null second locants also count as equal.
 */
package beldetia.naming.n2s.lex.data;

public class ComplexLocant extends Locant
{

    SimpleLocant firstLocant;
    SimpleLocant secondLocant;

    public ComplexLocant(SimpleLocant first, SimpleLocant second)
    {
        super();
        this.firstLocant = first;
        this.secondLocant = second;
    }

    public SimpleLocant getFirstLocant()
    {
        return firstLocant;
    }

    public void setFirstLocant(SimpleLocant firstLocant)
    {
        this.firstLocant = firstLocant;
    }

    public SimpleLocant getSecondLocant()
    {
        return secondLocant;
    }

    public void setSecondLocant(SimpleLocant secondLocant)
    {
        this.secondLocant = secondLocant;
    }
    
    /**
     * Only the first locant's value counts, so pairs with the same first number share a value.
     */
    public int getValue()
    {
        return firstLocant.getValue();
    }
    public void setValue(int value)
    {
        firstLocant.setValue(value);    
    }
    
    /**
     * Prints as "1,4"; a null second locant prints as "null" through String.valueOf.
     */
    public String toString(){
        return firstLocant.toString() + ","+ String.valueOf(secondLocant);
    }
    
    public boolean equals(Object otherObject){
        if (!(otherObject instanceof ComplexLocant))
        {
            return false;
        }
        ComplexLocant other = (ComplexLocant) otherObject;
        return firstLocant.equals(other.firstLocant)
            && java.util.Objects.equals(secondLocant, other.secondLocant);
    }
}
