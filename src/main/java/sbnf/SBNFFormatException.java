package sbnf;

import sbnf.lex.Token;

/**
 * A malformed SBNF file: names the file as well as the line, the token found and those expected.
 */
public class SBNFFormatException extends ParseException {
  public SBNFFormatException(String sbnfFileName, Token found, String... expected) {
    super("In file " + sbnfFileName + ": " + message(found, expected));
  }
}
