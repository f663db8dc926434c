/*
 * Parses a source file against a grammar by top-down prediction on an explicit symbol stack. main
 * reads and checks the grammar and only hands it to parse if no errors were counted; parse loads
 * the source into the Lexer, pushes the start symbol and pops symbols until the stack empties,
 * matching terminals against the current token and replacing nonterminals with the rule whose
 * selection set holds that token.
 */
package alrenex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import sbnf.CFG;
import sbnf.ParseException;
import sbnf.Rule;
import sbnf.SBNFParser;
import sbnf.cloptions.CLOptions;
import sbnf.lex.Lexer;

public class Parser {
	private Lexer lex;
	/**
	 * Symbols still to be matched, top first; each parse call creates it anew.
	 */
	private Deque<String> stack;
	private CFG cfg;
	private boolean eofConsumed;

	public Parser(CFG cfg) {
		this.lex = new Lexer(cfg.tokenDefs);
		this.cfg = cfg;
	}

	/**
	 * Pushes the right-hand side in reverse so that its first symbol ends up on top.
	 */
	private void pushRule(Rule rule) {
		for ( int i = rule.rhs.length - 1; i >= 0; i-- ) {
			stack.push(rule.rhs[i]);
		}
	}

	public void parse(String filePath) throws IOException {
		// Maps the nonterminals expanded since the last consumed token to the stack size below
		// their expansion. Expanding one again inside its own expansion, before a token is
		// consumed, means left recursion.
		Map<String, Integer> recursionSet = new HashMap<>();
		lex.readFile(filePath);
		eofConsumed = false;
		stack = new LinkedList<>();
		stack.push(cfg.start);
		lex.next();
		List<String> unmatched = new ArrayList<>();
		main: while ( !stack.isEmpty() ) {
			String topSym = stack.pop();
			List<Rule> rules = cfg.gather(topSym);
			if ( rules.isEmpty() ) {
				// topSym is likely a terminal symbol.
				if ( lex.tok().isType("EOF") && eofConsumed ) {
					throw new Error(
						"Demand for token " + topSym + " after EOF consumed.");
				}
				if ( lex.tok().isType(topSym) ) {
					unmatched.clear();
					recursionSet.clear();
					// EOF is only flagged and never advanced past, since Lexer.next throws once
					// the current token is EOF.
					if ( lex.tok().isType("EOF") ) {
						eofConsumed = true;
					} else {
						lex.next();
					}
					continue;
				}
				unmatched.add(topSym);
				throw new ParseException(
					lex.tok(), unmatched.toArray(new String[0]));
			}
			// Example: for A -> A b, A is stored at size 0; pushing b and A and then popping A
			// leaves size 1, and 0 <= 1 aborts the parse.
			if ( recursionSet.getOrDefault(topSym, Integer.MAX_VALUE) <= stack.size() ) {
				throw new ParseException(
					"Left-recursion while parsing: " + topSym
					+ ". Parse aborted.");
			}
			recursionSet.put(topSym, stack.size());
			Rule nullable = null;
			// A nullable rule is held back and used only when no other rule's selection set holds
			// the token; if there are several, the last one wins.
			for ( Rule rule : rules ) {
				if ( cfg.isNullable(rule) ) {
					nullable = rule;
					continue;
				}
				Set<String> ss = cfg.selectionSet(rule);
				if ( ss.contains(lex.tok().type) ) {
					pushRule(rule);
					continue main;
				}
				// Collects the expected token types for the error message; the list is cleared
				// whenever a token is matched.
				unmatched.addAll(ss);
			}
			if ( nullable == null ) {
				throw new ParseException(
					lex.tok(), unmatched.toArray(new String[0]));
			}
			pushRule(nullable);
		}
		if ( lex.tok().type != "EOF" ) {
			throw new ParseException(lex.tok(), "EOF");
		}
	}

	public static void main(String args[]) throws IOException {
		List<String> argList = new ArrayList<>(List.of(args));
		if ( !CLOptions.options(argList, CLOptions.VERSION_OPTION).isEmpty() ) {
			System.out.println(CLOptions.getVersion());
			return;
		}
		args = argList.toArray(new String[0]);
		SBNFParser sbnfParser = new SBNFParser();
		CFG cfg = sbnfParser.parse(args[0]);
		cfg.checkReachability();
		cfg.checkLiveness();
		cfg.checkLeftRecursion();
		if ( cfg.errors == 0 ) cfg.checkConflicts();
		if ( cfg.errors != 0 ) {
			throw new Error("Grammar is not LL(1)");
		}
		Parser parser = new Parser(cfg);
		System.out.println("Using grammar file <" + args[0] +
			"> to parse source file <" + args[1] + "> ...");
		parser.parse(args[1]);
		System.out.println("... Parse completed without errors.");
	}
}
