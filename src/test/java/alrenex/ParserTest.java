/*
 * Runs the command-line parser on a grammar file and a source file, and checks that it accepts a
 * valid program and reports each kind of failure with the exception type the test expects. Each
 * test writes its inputs into a JUnit temporary directory, so files from one test never leak into
 * another.
 */
package alrenex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sbnf.ParseException;
import sbnf.lex.LexicalError;

class ParserTest {
	@TempDir
	Path dir;

	private static final String GRAMMAR = "examples/arith.sbnf";

	private String write(String name, String text) throws IOException {
		Path p = dir.resolve(name);
		Files.writeString(p, text);
		return p.toString();
	}

	@Test
	void parsesExampleSource() throws IOException {
		// Passes if parsing the bundled example finishes without throwing; no output is checked.
		Parser.main(new String[] { GRAMMAR, "examples/arith.txt" });
	}

	@Test
	void rejectsBadSources() throws IOException {
		// The second line opens a bracket and then gives two numbers in a row, so the parser stops
		// at the 3.
		String bad = write("bad.txt", "x = 1;\ny = (2 3;\n");
		ParseException e = assertThrows(ParseException.class,
			() -> Parser.main(new String[] { GRAMMAR, bad }));
		// The expected token types are joined with " or " after the line number and the token
		// found.
		assertEquals("Parse error on line 2: found NUM(\"3\"), expected TIMES or PLUS or MINUS or RPAR",
			e.getMessage());
		// The statement has no closing semicolon, so the parser reaches end of input while it
		// still expects more.
		String unfinished = write("unfinished.txt", "x = 1");
		e = assertThrows(ParseException.class,
			() -> Parser.main(new String[] { GRAMMAR, unfinished }));
		assertTrue(e.getMessage().contains("found EOF"), e.getMessage());
		// The test expects the '#' to match no token pattern, so the lexer fails before the parser
		// sees a token.
		String stray = write("stray.txt", "x = 1 # 2;");
		assertThrows(LexicalError.class,
			() -> Parser.main(new String[] { GRAMMAR, stray }));
	}

	@Test
	void refusesGrammarThatIsNotLL1() throws IOException {
		// List -> List A is left-recursive, so the grammar is rejected before the source is read.
		String grammar = write("lr.sbnf", "tokens {\n  A : \"a\"\n}\nList -> List A\nList -> A\n");
		String source = write("a.txt", "aa");
		Error e = assertThrows(Error.class,
			() -> Parser.main(new String[] { grammar, source }));
		assertEquals("Grammar is not LL(1)", e.getMessage());
	}
}
