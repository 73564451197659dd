/*
 * Thiomethyl token that swaps its value for a labelled "SC" template just before a substituent
 * attaches.
 */
package beldetia.naming.n2s.lex.data;

class Thiomethyl extends StructureToken {
	Thiomethyl(String index) {
		super("thiomethyl", index);
	}

	
	@Override
	public void addSubstituent(Locant l, Str s, boolean fuse) {
		resetValue("SC |$defCon;defaultRadical$|");
		super.addSubstituent(l, s, fuse);
	}

}
