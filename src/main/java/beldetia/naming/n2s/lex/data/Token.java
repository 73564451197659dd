/*
 * Base of lexed name tokens, with defaults that subclasses override: no structure, no locants, not
 * an ester parent, and a value that cannot be changed. A position assigned through setPosition
 * drives neighbours, which tests how close two tokens are in the stream.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.naming.n2s.NameImportException;

public abstract class Token extends beldetia.naming.n2s.lex.data.Part implements Cloneable {
    /**
     * One shared instance is thrown by every toStructure call, so its stack trace is the one
     * captured when the class was initialised.
     */
    private final static RuntimeException notAStructure = new RuntimeException("This token is not a structure");
    

	/**
	 * -1 means the position has not been set; neighbours treats that as never adjacent.
	 */
	private int position = -1;
	
	public Token() {
	}


	/**
     * Normal constructor
     */
    protected Token(String name) {
    	super(name);
    }

	/**
	 * The smiles/aliasstr/locant/etc.
	 */
    public abstract String getValue();

	public void setValue(String value) {
		// Tokens whose value can change must override this; the base class always throws Failure.
		throw new NameImportException.Failure("Not supported");
	}
	
	void resetValue(String value) {
		throw new NameImportException.Failure("Not supported");
	}
    
    @Override
	public String toString() {
        return name;
    }
    
    @Override
	public Token clone() {
		try {
			// Shallow copy: every field of the clone refers to the same objects as the original.
			return (Token) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

    /** The token's class. */
    public int getType() {
    	return -2;
    }
    
    public String getTypeInString() {return "";}
    
    public boolean hasLocant(Locant l) {return false;}
    
    public String display() {
    	StringBuilder buf = new StringBuilder();
    	display("", buf);
    	return buf.toString();
    }
    
    public void display(String prefix, StringBuilder to) {
    	to.append(prefix).append(toString());
    }
    
    /** Elisions, features, etc. */
    public boolean cannotBeParent() {return false;}

    /** @exception RuntimeException */
	public Str toStructure() {
		throw notAStructure;
	}

	/** Null unless overridden */
	public Str getStructureMaybeInBrackets() {return null;}

	public boolean isEsterParent() {return false;}
	
	/** Term-tokens in the token stream are numbered with their position */
	public void setPosition(int pos) {position=pos;}
	
	/**
	 * Returns false if either position is unset
	 */
	public boolean neighbours(Token t, int distance) {
		if (this.position == -1 || t.position == -1) return false;
		// Example: positions 3 and 5 are neighbours with distance 2 but not with distance 1.
		return Math.abs(this.position - t.position) <= distance;		
	}
}
