/*
 * Joins component structures into one molecule with no bonds between them. Each component's
 * complete structure is fused in as many times as its multiplicity. The aggregate must stay
 * top-level and cannot be attached to a host.
 */
package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/** Parsed name, potentially containing multiple (unconnected) structures. */
public class AggregateStr extends Str {
	private List<Str> components;

	public AggregateStr(List<Str> components) {
		super();
		name = "AggregateStr";
		this.components = components;
	}
	
	public AggregateStr(Str s1, Str s2) {
		super();
		name = "AggregateStr";
		this.components = new ArrayList<Str>(2);
		components.add(s1);
		components.add(s2);
	}
	
	public void add(Str s) {
		components.add(s);
	}

	@Override
	public Molecule createParentMolecule() {
		Molecule target = Util.newMolecule();
		for (Str s : components) {
			Molecule ourMol = s.getCompleteStructure();
			for (int i=0; i < s.multiplicity; i++) {
				if (i > 0) {
					// From the second copy onward a clone is fused, so repeated copies are
					// distinct atoms; multiplicity 2 fuses the original and one clone.
					ourMol = ourMol.cloneMolecule();
				}
				target.fuse(ourMol, false);
			}
		}
		return target;
	}

	@Override
	public void connectToParent(Str host) {
		throw new RuntimeException("AggregateStr cannot be a substitutent");
	}	
	
	@Override
	public void checkToplevel() {
		// The components are checked before the aggregate itself.
		for (Str comp : components) {
			comp.checkToplevel();
		}
		super.checkToplevel();
	}


}
