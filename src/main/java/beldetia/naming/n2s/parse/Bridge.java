/*
 * Builds a bridge structure whose molecule comes from a linking structure and is joined across two
 * atoms of a parent. connectToParent fuses the link molecule into the parent molecule. It then
 * bonds the link's first atom to the parent atom at the first locant and the link's last atom to
 * the parent atom at the second locant.
 */
package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public class Bridge extends Str {
	private Str link;

	Bridge(String name, LocantList locantInParent, Str link) {
		super(name);
		this.locantInParent = locantInParent;
		this.link = link;
	}
	
	@Override
	public Str clone() {
		return this;
	}

	@Override
	public Molecule createParentMolecule() {
		return link.getParentMol();
	}

	@Override
	public void connectToParent(Str parent) {
		Molecule parentMol = parent.getParentMol();
		Molecule linkMol = getParentMol();
		parentMol.fuse(linkMol);
		MolAtom patom1 = parent.getAtom(locantInParent.getLocant(0));
		MolAtom patom2 = parent.getAtom(locantInParent.getLocant(1));
		parentMol.add(new MolBond(patom1, linkMol.getAtom(0)));
		parentMol.add(new MolBond(patom2, linkMol.getAtom(linkMol.getAtomCount() - 1)));
	}
}
