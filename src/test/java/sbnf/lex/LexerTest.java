/*
 * Drives the lexer over small source files, with token definitions given as built-in SBNF tokens,
 * as a literal table, or read from a grammar file. The tests check token types, longest-match
 * choice, line counting, and what eat returns or throws.
 */
package sbnf.lex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sbnf.ParseException;
import sbnf.SBNFTokens;

class LexerTest {
	@TempDir
	Path dir;

	/**
	 * readFile only loads the text; the first next() moves to the first token, so tok() is ready
	 * when the helper returns.
	 */
	private Lexer read(Lexer lex, String text) throws IOException {
		Path p = dir.resolve("src.txt");
		Files.writeString(p, text);
		lex.readFile(p.toString());
		lex.next();
		return lex;
	}

	@Test
	void readsRuleLineWithSBNFTokens() throws IOException {
		Lexer lex = read(new Lexer(SBNFTokens.tokenDefs), "Expr -> Term PLUS Expr*  -- note\n");
		List<String> types = new ArrayList<>();
		while ( !lex.tok().isType("EOF") ) {
			types.add(lex.tok().type);
			lex.next();
		}
		// The star after Expr is its own KLEENE token, and the comment and the newline both come
		// out as tokens, while spaces do not.
		assertEquals(List.of("NON_TERMINAL", "ARROW", "NON_TERMINAL", "TERMINAL",
			"NON_TERMINAL", "KLEENE", "COMMENT", "NEWLINE"), types);
	}

	@Test
	void longestMatchLinesAndEat() throws IOException {
		// "iffy" must lex as a single ID rather than IF followed by "fy". The bare "if", which
		// both patterns match with the same length, is expected to be IF, the type listed first.
		Lexer lex = read(new Lexer(new String[][] { { "IF", "if" }, { "ID", "[a-z]+" } }),
			"if iffy\n\n  x ?");
		assertEquals("if", lex.eat("IF"));
		assertEquals("ID(\"iffy\")", lex.tok().toString());
		lex.eat("ID");
		assertEquals(3, lex.tok().lineNumber);
		ParseException e = assertThrows(ParseException.class, () -> lex.eat("IF"));
		assertEquals("Parse error on line 3: found ID(\"x\"), expected IF", e.getMessage());
		// x is still current after the failed eat, so eating it moves the lexer on to '?', which
		// no pattern matches.
		assertThrows(LexicalError.class, () -> lex.eat("ID"));
	}

	@Test
	void takesTokensFromGrammarFile() throws IOException {
		Lexer lex = read(new Lexer("examples/arith.sbnf"), "total = 12;");
		assertEquals("total", lex.eat("ID"));
		lex.eat("ASSIGN");
		assertEquals("12", lex.eat("NUM"));
		lex.eat("SEMI");
		assertTrue(lex.tok().isType("EOF"));
		Path grammar = dir.resolve("skip.sbnf");
		// Whitespace and #-comments match SKIP, so they never reach the caller.
		Files.writeString(grammar, "tokens {\n  SKIP : \"\\s+|#[^\\n]*\"\n  ID : \"[a-z]+\"\n}\n");
		lex = read(new Lexer(grammar.toString()), "a # note\n  b");
		lex.eat("ID");
		assertEquals(2, lex.tok().lineNumber);
		assertEquals("b", lex.eat("ID"));
	}
}
