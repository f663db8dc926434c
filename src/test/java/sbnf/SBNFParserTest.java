/*
 * Reads SBNF grammar files into CFG objects and checks the start symbol, the token definitions,
 * and the rules made for repetitions. It also checks the errors raised for malformed or
 * inconsistent grammars.
 */
package sbnf;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SBNFParserTest {
  @TempDir
  Path dir;

  /**
   * Uses createTempFile so that each call gets a new file name, even when one test writes several
   * grammars in a loop.
   */
  private String write(String text) throws IOException {
    Path p = Files.createTempFile(dir, "g", ".sbnf");
    Files.writeString(p, text);
    return p.toString();
  }

  @Test
  void readsExampleGrammar() throws IOException {
    CFG cfg = new SBNFParser().parse("examples/arith.sbnf");
    assertEquals("Program", cfg.start);
    assertEquals(10, cfg.tokenDefs.size());
    String rules = cfg.toString();
    assertTrue(rules.contains("Stmt -> ID ASSIGN Expr SEMI\n"), rules);
    // A repetition Stmt* becomes two rules: one that takes a Stmt and recurses, and one that is
    // empty.
    assertTrue(rules.contains("Stmt* -> Stmt Stmt*\nStmt* -> \n"), rules);
  }

  @Test
  void malformedGrammarNamesFileLineFoundAndExpected() throws IOException {
    String file = write("-- note\ntokens {\n  A : \"a\"\n}\nStart -> A ->\n");
    SBNFFormatException e = assertThrows(SBNFFormatException.class,
        () -> new SBNFParser().parse(file));
    assertEquals("In file " + file + ": Parse error on line 5: found ARROW(\"->\"), expected NEWLINE or EOF",
        e.getMessage());
  }

  @Test
  void grammarErrors() throws IOException {
    // Each pair holds grammar text and a fragment that the error message must contain; the cases
    // cover an empty tokens block, a token defined twice, an undefined symbol, and a repetition of
    // a non-terminal that has no rules.
    String[][] cases = {
        {"tokens {\n}\nStart -> Start\n", "defines no tokens"},
        {"tokens {\n  A : \"a\"\n  A : \"b\"\n}\nStart -> A\n", "Duplicate definition for token type: A"},
        {"tokens {\n  A : \"a\"\n}\nStart -> A B\n", "on line 4: B"},
        {"tokens {\n  A : \"a\"\n}\nStart -> A Tail*\n", "Non-terminals with no rules: [Tail]"},
    };
    for (String[] c : cases) {
      String file = write(c[0]);
      // assertThrows(Error.class) also accepts any subclass of Error.
      Error e = assertThrows(Error.class, () -> new SBNFParser().parse(file));
      assertTrue(e.getMessage().contains(c[1]), e.getMessage());
    }
  }
}
