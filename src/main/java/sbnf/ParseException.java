package sbnf;

import sbnf.lex.Token;

/**
 * Unchecked: a token that does not fit the grammar, or a parse that cannot go on.
 */
public class ParseException extends RuntimeException {
  public ParseException(String message) {
    super(message);
  }

  public ParseException(Token found, String... expected) {
    this(message(found, expected));
  }

  static String message(Token found, String... expected) {
    return "Parse error on line " + found.lineNumber + ": found " + found
        + ", expected " + String.join(" or ", expected);
  }
}
