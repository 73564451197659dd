/*
 * Ylene suffix with no suffix type. On a phen structure it places two attachment points itself. On
 * any other structure it connects like a plain suffix.
 */
package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.Locant;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;

class YleneSuffix extends Suffix {

	YleneSuffix(String name, String value, LocantList l, int multiplicity) {
		super(name, value, l, multiplicity, Suffix.NOT_SET);
	}

	/**
	 * phenylene suffixpoint also phenyl
	 * should be connected to two atoms
	 */
	private boolean isPhenylene(Str str){
		if (!str.is("phen")){
			return false;
		}
		return true;
	}
	
	public boolean connect(Str str) {
		if (isPhenylene(str)){
			phenylene(str);
			// Returns false for phen after phenylene has placed the points, without calling the
			// plain connection.
			return false;
		}
		return super.connect(str);
	}

	private void phenylene(Str str){
		locant = locant.expandOMP(2);
		// Any count other than two after expandOMP(2) is rejected with a runtime error.
		if (locant.size() != 2) { 
			throw new RuntimeException("Two locants expected for phenylene, got " + locant.size() + ": " + locant);
		}
		int i = 0;
		for (Locant l : locant.getLocantsList()) {
			MolAtom a = str.getAtom(l);
			// Attachment points are numbered 1 and 2 in locant order, each with the value 1.
			str.setRadical(a.addRgroupAttachmentPoint(++i, 1),1);
		}
	}

	public boolean wantsLocants(Str str, LocantList l){
		// Locants are wanted only for a phen structure with exactly one suffix and a list that
		// expands to two.
		if (isPhenylene(str) && str.suffixCount() == 1 && l.expandOMP(2).size() == 2){
			return true;
		}
		return false;
	}

}
