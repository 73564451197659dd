/*
 * Holds a single hetero atom, meaning an atomic number and a charge of 0 or +1, used as a building
 * block by ring and chain names. It cannot be turned into a molecule of its own. create maps a few
 * fixed prefixes directly to atomic numbers and otherwise parses an element symbol, returning null
 * when the symbol is not recognised.
 */
package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.Locant;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.naming.n2s.lex.data.Token;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

public class HeteroAtomStr extends Str {

    /**
     * Atomic number
     */
    private int atno;
    /**
     * Charge
     */
    private int charge;

    /**
     * An existing HeteroAtomStr is cloned rather than shared, so each use keeps its own locant.
     */
    public static HeteroAtomStr create(Token token){
        if(token instanceof HeteroAtomStr)
            return (HeteroAtomStr)token.clone();
        if(token.is("thi"))
            return new HeteroAtomStr("thi",16);
        if(token.is("ox"))
            return new HeteroAtomStr("ox",8);
        if(token.is("azo"))
            return new HeteroAtomStr("azo",7);
        if(token.is("ars"))
            return new HeteroAtomStr("ars",33);
        return create(token.getName(),token.getValue(),false);
    }
    /**
     * replacement selects a ReplacementAtomStr with the same atomic number and charge.
     */
    public static HeteroAtomStr create(String name, String symbol, boolean replacement) {
        boolean cation = false;
        // Keeps what is inside the brackets, so "[Si]" gives "Si", "[N]" gives "N" and "[Si+]"
        // gives "Si+". A trailing "+" then sets charge 1.
        if (symbol.startsWith("["))
            symbol = symbol.substring(1, symbol.length() - 1);
        if (symbol.endsWith("+")) {
            cation = true;
            symbol = symbol.substring(0, symbol.length() - 1);
        }
        int atno = PeriodicSystem.getAtomicNumber(symbol);
        if (atno == -1)
            return null;
        if(replacement)
            return new ReplacementAtomStr(name, atno, cation ? 1 : 0);
        return new HeteroAtomStr(name, atno,cation?1:0);
    }

    /**
     * Leaves charge at 0.
     */
    public HeteroAtomStr(String name, int atno) {
        super(name);
        this.atno = atno;
    }

    protected HeteroAtomStr(String name, int atno, int charge) {
        this(name, atno);
        this.charge = charge;
    }

    @Override
    public Molecule createParentMolecule() {
        throw new RuntimeException("Should not happen");
    }

    @Override
    public boolean isMonoAtomic() {
        return true;
    }

    @Override
    public boolean cannotBeParent() {
        return true;
    }

    protected String printValue() {
        return getValue();
    }

    public int getRadicalMultiplicity(){
        return 0;
    }
    public int getAtno() {
        return atno;
    }

    public int getCharge() {
        return charge;
    }

    public String getSymbol() {
        return PeriodicSystem.getSymbol(atno);
    }

    /**
     * For thia, selena and tellura, returns the first atom of inOther's parent that is an oxygen
     * with exactly two bonds; in every other case it returns null.
     */
    protected MolAtom[] getConnectionPointInParent(Str inOther) {
        if(is("thia")||is("selena")||is("tellura")){
            for(MolAtom a : inOther.parentAtoms())
                if(a.getAtno()==8&&a.getBondCount()==2)
                    return new MolAtom[]{a};
        }
        return null;
    }
    @Override
    public MolAtom getAtomInCore(Locant locant) {
        return null;
    }
    
}
