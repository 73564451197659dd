/*
 * Replaces occurrences of a fixed set of source strings with their paired targets, using one
 * automaton that matches any of the sources. The constructor compiles the automaton and fills the
 * source-to-target map in the same step, and both rewrite methods look each matched text up in
 * that map. rewrite makes a single left-to-right pass over the input, while rewriteOverlapping
 * rescans from the start after every replacement.
 */
package beldetia.naming.n2s.util;

import dk.brics.automaton.Automaton;
import dk.brics.automaton.AutomatonMatcher;
import dk.brics.automaton.BasicAutomata;
import dk.brics.automaton.RunAutomaton;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class AutomatonRewriter {

	private RunAutomaton automaton;
	private HashMap<String, String> replacements=new HashMap<String,String>();

	/**
	 * Arguments alternate source, target, source, target.
	 */
	public AutomatonRewriter(String... replacementPairs){
		this(Arrays.asList(replacementPairs));
	}


	public AutomatonRewriter(List<String> replacementPairs){
		this.automaton = buildAutomaton(replacementPairs);
	}

	public String rewrite(String input){
		AutomatonMatcher matcher = automaton.newMatcher(input);
		// With no match at all, the input string itself is returned.
		if(!matcher.find()){
			return input;
		}
		StringBuilder output = new StringBuilder(input.length());
		int lastEnd = 0;
		do{
			// Copies the unmatched text between the previous match and this one.
			output.append(input, lastEnd, matcher.start());

			String matchedString = matcher.group();
			// The automaton accepts exactly the source strings, so every match is a key of the
			// map.
			String replacement = replacements.get(matchedString);
			if(output.length()>0 && matchedString.equals("烷基")){
				char lastChar = output.charAt(output.length()-1);
				if(lastChar>='A' && lastChar<='z'){
					//directly after a Latin letter the "anyl" form is used instead of the mapped replacement
					replacement="anyl";
				}
			}
			output.append(replacement);
			lastEnd = matcher.end();
		}while(matcher.find());
		output.append(input, lastEnd, input.length());
		return output.toString();
	}

	/**
	 * Repeatedly replaces the first match until no match is left. Uses at most 9 iterations.
	 * @param input the text to rewrite
	 * @return the rewritten text
	 */
	public String rewriteOverlapping(String input){
		int iterationsToGo = 0;
		// Pre-increment runs the body for counts 1 to 9; rescanning lets a replacement join with
		// neighbouring text, e.g. with pair ab to b, input aab becomes ab and then b, where
		// rewrite gives ab.
		while(++iterationsToGo < 10){
			AutomatonMatcher matcher = automaton.newMatcher(input);
			if(!matcher.find()){
				return input;
			}
			String matchedString = matcher.group();
			String replacement = replacements.get(matchedString);
			input = input.substring(0, matcher.start()) + replacement + input.substring(matcher.end());
		}
		return input;
	}
	

	private RunAutomaton buildAutomaton(List<String> replacementPairs) {
		// Even indices are sources and odd indices are targets; the assert only runs with
		// assertions enabled, integer division drops an odd trailing element, and a repeated
		// source keeps its last target.
		assert replacementPairs.size() % 2 == 0;
		int numReplacements = replacementPairs.size() / 2;
		String[] from = new String[numReplacements];
		for (int i = 0; i < numReplacements; i++) {
			String f = replacementPairs.get(i * 2);
			String t = replacementPairs.get(i * 2 + 1);
			from[i] = f;
			replacements.put(f, t);
		}
		Automaton automaton = BasicAutomata.makeStringUnion(from);
		return new RunAutomaton(automaton);
	}

}
