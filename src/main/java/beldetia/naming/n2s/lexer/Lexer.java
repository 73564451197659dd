package beldetia.naming.n2s.lexer;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Transition-matrix based lexer.
 */
public class Lexer {
	/** transition matrix */
	private Lexer transition[] = new Lexer[128];
	/** token matched in this state */
	private Token terminal;
	public static boolean dbg = false;

	/**
	 * Empty names are refused because a terminal at the root would match without consuming input
	 * and lex forever.
	 */
	public Lexer addToken(Token t) {
		String value = t.getName();
		if (value.length() == 0) {
			throw new IllegalArgumentException("Trying to add token with zero-length name, that would cause infinite lexings: " + t);
		}
		return addToken(value, t);
	}

	/**
	 * Structure building function
	 */
	private Lexer addToken(String value, Token t) {
		if (value.length() == 0) {
			// Two tokens with the same name end at the same state, so the second is refused.
			if (terminal != null) throw new RuntimeException("Identical tokens: " + terminal + " and " + t);
			terminal = t;
			return this;
		}
		char c = value.charAt(0);
		if (transition[c] == null) {
			transition[c] = new Lexer();
		}
		transition[c] = transition[c].addToken(value.substring(1), t);
		return this;
	}
	
	public State lex(Reader in) throws IOException {
		State s = lex(new State(this, in));
		if (dbg) System.out.println("FINAL: " + s);
		return s;
	}

	/**
	 * Lexes a String. The result covering the longer input is preferred; on equal length
	 * the token lengths are compared from the last token backwards and the state with
	 * the first longer token wins.
	 */
	private State lex(State instreet) throws IOException {
		if (dbg) System.out.println("=>:" + instreet);
		// The copy tries to extend the match through deeper states. Meanwhile instreet stays at
		// the current end, where this state's terminal may be taken.
		State backintime = instreet.clone();
		int chr = backintime.read();
		final boolean eof = chr==-1;
		// Only characters below 128 index the transition table, and -1 at end of input ends the
		// branch.
		final Lexer next = eof || chr >= transition.length ? null : transition[chr];
		if (next != null) {
			backintime = next.lex(backintime);
		}
		
		// chr is the character after the candidate token (-1 at end), so the token decides whether
		// it may stand before it.
		if (terminal != null && terminal.acceptableBefore(chr)) {
			instreet.lexed(terminal);
			if (dbg) System.out.println("$$:" + instreet);
			if (!eof) {
				// After a token, the rest of the input is lexed again from the root.
				instreet = instreet.completeLexer.lex(instreet);
			}
		}
		if (dbg) System.out.println(backintime + " <> " + instreet);
		
		// The result that understood more source text wins.
		if (instreet.textLength() != backintime.textLength()) {
			if (backintime.textLength() > instreet.textLength()) {
				instreet = backintime;
			}
		} else {
			int t1=backintime.tokens.size(), t2=instreet.tokens.size();
			// On equal length, token name lengths are compared from the last token backwards. The
			// first difference picks the longer token, and if none differs, instreet is kept.
			while ((--t1>=0) & (--t2>=0)) {
				if (instreet.tokens.get(t2).getName().length() != backintime.tokens.get(t1).getName().length()) {
					if (instreet.tokens.get(t2).getName().length() < backintime.tokens.get(t1).getName().length()) {
						instreet = backintime;
					}
					break;
				}
			}
		}
		return instreet;
	}

	
	public static class State implements Cloneable {
		private final Lexer completeLexer;
		/**
		 * The reader is shared by all clones, while each clone keeps its own pos into the buffered
		 * text.
		 */
		SavingReader in;
		/**
		 * current position in the read text, source position of the lexed part, and its end in
		 * the read text
		 */
		int pos, understood, understoodPos;
		/** what we've read so far */
		StringBuilder text;
		StringBuilder correctedText;
		List<Token> tokens = new ArrayList<Token>();
		private boolean doneSomething;
		
		State(Lexer lx, Reader r) {
			this.completeLexer = lx;
			in = new SavingReader(r);
		}
		
		public void lexed(Token t) {
			tokens.add(t);
			// understood counts source characters, so an expanded ligature still counts as one.
			understood = in.getSourcePosition(pos);
			understoodPos = pos;
		}
		public int textLength() {
			return understood;
		}
		
		/** Reads a character from the input */
		int read() throws IOException {
			final int chr = in.read(pos);
			// pos stays put at end of input, so further reads keep returning -1.
			if (chr != -1) pos++;
			return chr;
		}
		void unread() {
			pos--;
		}
		@Override
		public State clone() {
			try {
				State clone = (State) super.clone();
				// Each clone gets its own token list, so alternative branches never see each
				// other's tokens.
				clone.tokens = new ArrayList<Token>(clone.tokens);
				return clone;
			} catch (CloneNotSupportedException cnse) {
				throw new RuntimeException(cnse);
			}
		}
		/** If something was lexed since last call */
		private boolean doneSomething() {
			boolean doneSomething = this.doneSomething;
			this.doneSomething = false;
			return doneSomething;
		}
		
		/** string of what was lexed */
		public String getLexedText() {
			return in.substring(0, understoodPos);
		}
		/** unlexed leftovers */
		public String trailingText() {
			return in.trailingText(understoodPos);
		}
		
		/** List of lexed tokens */
		public List<Token> getTokens() {
			return tokens;
		}
		@Override
		public String toString() {
			return in.substring(0,  understoodPos) + "$" + in.substring(understoodPos, pos) + "^" + in.substring(pos) + " " + tokens.toString();
		}
	}

	
	
}
