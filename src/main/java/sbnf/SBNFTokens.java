/*
 * Token-definition table for SBNF text, matching SBNFParser.SBNF_TOKEN_DEFS without its
 * tokens-keyword and brace entries.
 */
package sbnf;

public class SBNFTokens {
  public static final String[][] tokenDefs = {
    {"SKIP",          "( |\\t|\\x0B|\\f|\\r)+"},
    {"ARROW",         "->"},
    {"KLEENE",        "\\*"},
    {"TERMINAL",      "[A-Z][A-Z_]*"},
    {"NON_TERMINAL",  "[A-Z][A-Za-z0-9]*[a-z0-9]+[a-zA-Z0-9]*"},
    {"NEWLINE",       "(\\r\\n)|\\n"},
    {"COMMENT",       "--[^\\n\\r]*"},
    {"COLON",          ":"},
    {"REGEX",        "\".*\""}
  };
}
