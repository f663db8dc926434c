/*
 * Builds CFG objects from SBNF text and checks their grammar analysis: nullable symbols, first and
 * follow sets, selection sets, and the printed report with its warning and error counts. The
 * report text is captured by sending the CFG's output to a byte buffer.
 */
package sbnf;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CFGTest {
  @TempDir
  Path dir;

  /**
   * Sends output to an autoflushing stream over the buffer, so the text is complete when report
   * returns.
   */
  private String report(CFG cfg) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    cfg.setOut(new PrintStream(bytes, true));
    cfg.report();
    return bytes.toString();
  }

  /**
   * Puts a tokens block that defines A and B in front of every test grammar, so test rules only
   * need to list their productions.
   */
  private CFG parse(String text) throws IOException {
    Path p = dir.resolve("g.sbnf");
    Files.writeString(p, "tokens {\n  A : \"a\"\n  B : \"b\"\n}\n" + text);
    return new SBNFParser().parse(p.toString());
  }

  @Test
  void analysesExample() throws IOException {
    CFG cfg = new SBNFParser().parse("examples/arith.sbnf");
    // Names ending in * are the generated repetition non-terminals; they and Program can derive
    // the empty string.
    assertEquals(Set.of("Program", "Stmt*", "AddOp*", "MulOp*"), cfg.nullables);
    assertEquals(Set.of("LPAR", "NUM", "ID"), cfg.first.get("Expr"));
    assertEquals(Set.of("SEMI", "RPAR", "PLUS", "MINUS"), cfg.follows.get("Term"));
    assertEquals(Set.of("ID", "EOF"), cfg.selectionSet(cfg.gather("Program").get(0)));
    // The second AddOp* rule is the empty one, so its selection set is just the follow set of
    // AddOp*.
    assertEquals(Set.of("SEMI", "RPAR"), cfg.selectionSet(cfg.gather("AddOp*").get(1)));
    String out = report(cfg);
    assertTrue(out.contains("AddOp* -> \n\t{SEMI, RPAR}\n"), out);
    assertTrue(out.endsWith("Grammar is LL(1)\n"), out);
  }

  @Test
  void leftRecursionAndUselessNonTerminals() throws IOException {
    // Loop is unreachable from Start, and it is also unproductive, because its only rule needs
    // Loop again and can never end in terminals alone.
    CFG cfg = parse("Start -> A\nLoop -> Loop A\n");
    String out = report(cfg);
    assertTrue(out.contains("WARNING: Unreachable non-terminals: [Loop]"), out);
    assertTrue(out.contains("WARNING: Unproductive non-terminals: [Loop]"), out);
    assertTrue(out.contains("Error: Loop is left-recursive"), out);
    assertEquals(2, cfg.warnings);
    assertEquals(1, cfg.errors);
    // With an error present, the report prints no LL(1) verdict.
    assertFalse(out.contains("LL(1)"), out);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Builds a new CFG from the same text; shortReport alone must still end with both tallies.
    cfg = parse("Start -> A\nLoop -> Loop A\n");
    cfg.setOut(new PrintStream(bytes, true));
    cfg.shortReport();
    assertTrue(bytes.toString().endsWith("\nWarnings: 2\nErrors:   1\n"), bytes.toString());
  }

  @Test
  void choiceConflicts() throws IOException {
    // Opt is nullable, so Pair -> Opt A can begin with B or A. Pair -> A B begins with A, which
    // gives the overlap {A}.
    CFG cfg = parse("Pair -> A B\nPair -> Opt A\nOpt -> B\nOpt ->\n");
    String out = report(cfg);
    assertTrue(out.contains("Choice conflicts detected in rules for non-terminal: Pair\n"
        + "1: Pair -> A B\n2: Pair -> Opt A\n\tERROR: Choice conflicts with rule 1: {A}\n"), out);
    assertEquals(1, cfg.errors);
  }
}
