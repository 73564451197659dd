/*
 * Collects SingleFusion entries in the order they are added and renders them for getValue: an
 * empty string with none, the single fusion's own text with one, otherwise the list's bracketed,
 * comma-separated form.
 */
package beldetia.naming.n2s.lex.data;

import java.util.ArrayList;
import java.util.List;

public class FusionDescriptor extends Token {

	private List<SingleFusion> fusions;

	public FusionDescriptor() {
		name = "";
		fusions = new ArrayList<SingleFusion>();
	}
	
	/**
	 * Initialize this from a single fusion
	 */
	public FusionDescriptor(SingleFusion e) {
		this();
		add(e);
	}
	
	public void add(SingleFusion e) {
		fusions.add(e);
	}
	
	public int size() {
		return fusions.size();
	}
	
	public SingleFusion getFusion(int idx) {
		return fusions.get(idx);
	}
	
	@Override
	public String getValue() {
		return toString();
	}
	
	@Override
	public String toString() {
		if (fusions.isEmpty()) return "";
		if (fusions.size() == 1) {
			return fusions.get(0).toString();
		}
		return fusions.toString();
	}
	
}
