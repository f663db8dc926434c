package sbnf;

/**
 * A grammar rule: a non-terminal and the symbols it expands to, empty for the empty string.
 */
public class Rule {
  public final String lhs;
  public final String[] rhs;

  public Rule(String lhs, String[] rhs) {
    this.lhs = lhs;
    this.rhs = rhs;
  }

  public String toString() {
    return lhs + " -> " + String.join(" ", rhs);
  }
}
