/*
 * Amide suffix that can take on a replacement atom and can attach either through an acid's
 * esterification point or through ordinary host connection.
 */
package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Amide suffix: ONH2
 */
public class AmideSuffix extends StrSuffix {
	
	public AmideSuffix(Str structure, LocantList locants, int mul) {
		super(structure, locants, mul);
	}
	
	@Override
	public boolean consumeAtom(Str component) {
		setName(component.getName() + getName());
		// For example, a component whose value is "S" turns every "=O" in the suffix structure
		// into "=S".
		structure.setValue(structure.getValue().replace("=O", "=" + component.getValue()));
		return true;
	}
	
	@Override
	public boolean connect(Str host) {
		// For an acid with an esterification point, the structure is reset to a single N. Each
		// copy is fused in and its N is merged into that point, which is consumed on each pass.
		if (host.isAcid() && host.getEsterificationPoint() != null) {
			/**
			 * Used instead of "amide". It allows the esterification point locant to be fixed by a suffix
			 */
			resetStructure("N");
			for (int i=0; i < multiplicity; i++) {
				Molecule copy = getCompleteStructure();
		        MolAtom natom = copy.getAtom(0);
		        assert natom.getAtno() == 7;
		        host.getMolPublic().fuse(copy);
		        MolAtom esterPoint = host.getEsterificationPoint();
		        host.removeEsterificationPoint(esterPoint);
		        host.mergeAtoms(esterPoint, natom);
			}
			return false;
		} else {
			return host.connect(this);
		}
	}
	
	

}
