package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.Str;

/**
 * Abstract base class for suffixes which can be also added
 * to a structure parent (as modifiers).
 *
 */
public abstract class ModifierSuffix extends Suffix implements Modifier<Str> {

	ModifierSuffix(String name, String value, LocantList locant, int multiplicity) {
		super(name, value, locant, multiplicity, NOT_SET);
	}

	ModifierSuffix(String name, LocantList locant, int multiplicity) {
		super(name);
		// A null locant becomes an empty list, so later locant calls never see null.
		if (locant == null) {
			locant = new LocantList();
		}
		this.locant = locant;
		this.multiplicity = multiplicity;
	}

	@Override
	public boolean addAsModifier(Str parent) {
		// Registers this suffix with the parent; this never fails.
		parent.add(this);
		return true;
	}

	/**
	 * ModifierSuffix family are not connectable by default a {@link ModifierSuffix}
	 * @param parent Parent string
	 * @return Returns false
	 */
	@Override
	public boolean connect(Str parent) {
		return false;
	}
}
