package beldetia.naming.n2s.lex.data;

/**
 * One fusion of a fusion descriptor: the left component's atoms first and second are fused onto
 * the bond of the right component named by the letter, e.g. "2,3-b".
 */
public class SingleFusion {

	private final int first;
	private final int second;
	private final char letter;

	public SingleFusion(int first, int second, char letter) {
		this.first = first;
		this.second = second;
		this.letter = letter;
	}

	public int getFirst() {
		return first;
	}

	public int getSecond() {
		return second;
	}

	public char getLetter() {
		return letter;
	}

	@Override
	public String toString() {
		return first + "," + second + "-" + letter;
	}
}
