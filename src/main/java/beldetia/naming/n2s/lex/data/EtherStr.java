package beldetia.naming.n2s.lex.data;

import beldetia.naming.n2s.N2S;
import beldetia.naming.n2s.Util;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Ether token, such as -oxy-.
 */
public class EtherStr extends Str {
	
	Str etherStructure = null;
	private int atno;
	
	public EtherStr(String name, int atno) {
		super(name);
		this.atno = atno;
	}

	@Override
	public EtherStr clone() {
		// The wrapped structure is cloned too, so a clone never shares etherStructure with its
		// source.
		EtherStr ret = (EtherStr) super.clone();
		if (etherStructure != null) {
			ret.etherStructure = etherStructure.clone();
		}
		return ret;
	}
	
	@Override
	public MolAtom getAtomInCore(Locant l) {
		return null;
	}
	
	@Override
	public Molecule createParentMolecule() {
		// After setEther, building the parent molecule is handed entirely to the wrapped
		// structure.
		if (etherStructure != null) {
			return etherStructure.createParentMolecule();
		}
		Molecule ret = Util.newMolecule();
		MolAtom a = new MolAtom(atno);
		setLocant(a, "ESTERIFIED");
		ret.add(a);
		// With group matching expected and exactly one substituent of multiplicity 1, an R-group
		// attachment atom is bonded to the chalcogen, and the chalcogen's locant becomes "def"
		// instead of "ESTERIFIED".
		if (N2S.getOptions().expectGroup) {
			if (substituents.size() == 1 && substituents.get(0).multiplicity == 1) {
				//allow matching group
				MolAtom r = new MolAtom(138);
				r.setRgroupAttachmentPointOrder(1);
				ret.add(r);
				ret.add(new MolBond(a, r));
				setLocant(a, "def");
			}
		}
		return ret;
	}
	
	@Override
	boolean canSubstitute(MolAtom a, boolean checkSymmetry) {
		return true;
	}
	
	@Override
	protected void connectToParent(Str parent) {
		MolAtom[] chalcogens = parent.getAllChalcogens(atno);
		// Substituents go onto chalcogens pairwise in list order. Example: two substituents and
		// two parent oxygens give the first substituent to chalcogens[0] and the second to
		// chalcogens[1]; any other count uses the inherited connection.
		if (chalcogens.length == substituents.size()) {
			//1 to 1
			int i = 0;
			for (Str s : substituents) {
				parent.connect(s, chalcogens[i++]);
			}
		}
		else {
			super.connectToParent(parent);
		}
	}
	
	@Override
	protected MolAtom duplicateEsterConnection(MolAtom o) {
		return null;
	}
	
	@Override
	public void generate() {
		//unsubstituted ether?
		if (substituents == null) throw new RuntimeException("Unsubstituted ether");
		super.generate();
	}

	@Override
	public boolean isSimpleEther() {
		return etherStructure == null;
	}
	
	public void setEther(Str s) {
		etherStructure = s;
		// From here on isSimpleEther returns false.
		atno = -1;
	}
}
