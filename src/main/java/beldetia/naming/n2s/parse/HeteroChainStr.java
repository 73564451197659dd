/*
 * Describes a linear hetero-atom chain repeated mul times, either of one element or alternating
 * with a second element atom2. createParentMolecule builds the chain atom by atom, bonding each
 * new atom to the previous one and giving locants 1, 2, 3 in order of creation.
 */
package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.naming.n2s.lex.data.Token;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;

public class HeteroChainStr extends Str {

    final HeteroAtomStr atom;
    final HeteroAtomStr atom2;
    final int mul;

    public HeteroChainStr(HeteroAtomStr atom, int mul) {
        this(atom, null, mul);
    }
    public HeteroChainStr(HeteroAtomStr atom,HeteroAtomStr atom2, int mul){
        // The name is built only for display, for example "HeteroChain <atom>-<atom2> ×3".
        name = "HeteroChain " + atom;
        if(atom2!=null)
            name += "-"+atom2;
        name += " ×" + mul;
        this.atom = atom;
        this.atom2=atom2;
        this.mul = mul;
    }
    public boolean hasBoth(){
        return atom2!=null;
    }
    public int getMultiplicity() {
        return mul;
    }

    protected String printValue() {
        String l = atom2==null? "" : " "+atom2;
        return "\"" + atom + l +  " " + mul + '"';
    }

    public boolean checkSyntax(ArrayList<Token> next) {
        return true;
    }

    @Override
    public Molecule createParentMolecule() {
        Molecule m = Util.newMolecule();
        MolAtom p = null;
        int ls=1;
        // With one element, the chain is mul atoms long.
        if(atom2==null){
            int mul = this.mul;
            while (--mul >= 0) {
                MolAtom a = new MolAtom(atom.getAtno());
                setLocant(a, Integer.toString(ls++));
                m.add(a);
                if (p != null)
                    m.add(new MolBond(p, a));
                p = a;
            }

        }else{
            // With two elements, the chain starts and ends on atom2 and adds mul-1 pairs of atom
            // and atom2, for 2*mul-1 atoms. For example, mul=3 gives atom2-atom-atom2-atom-atom2
            // with locants 1 to 5.
            MolAtom start = new MolAtom(atom2.getAtno());
            m.add(start);
            setLocant(start, Integer.toString(ls++));
            p=start;
            int mul=this.mul;
            while(--mul>0){
                MolAtom a = new MolAtom(atom.getAtno());
                m.add(a);
                setLocant(a,Integer.toString(ls++));
                if(p!=null)
                    m.add(new MolBond(p,a));
                MolAtom a2 = new MolAtom(atom2.getAtno());
                m.add(a2);
                setLocant(a2, Integer.toString(ls++));
                m.add(new MolBond(a,a2));
                p=a2;
            }
        }

        return m;
    }
    public int getAtom(){
        return atom.getAtno();
    }
    /**
     * Returns -1 when the chain has only one element.
     */
    public int getAtom2(){
        if(atom2==null)
            return -1;
        return atom2.getAtno();
    }


}
