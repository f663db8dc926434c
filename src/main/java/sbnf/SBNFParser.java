/*
 * Recursive-descent parser for SBNF files: a lexer built from SBNF_TOKEN_DEFS reads the file,
 * comment and blank lines are skipped up to the tokens keyword, the braced block of NAME : "regex"
 * lines becomes token definitions, and the remaining newline-separated rules become a CFG that is
 * then analysed. Each grammar method matches the production in its comment, picking an alternative
 * by peeking at lex.tok() and consuming with lex.next or eat. Token names must be defined before
 * rules use them, because Symbol rejects undefined terminals. Fields are reset on each parse call.
 */
package sbnf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import sbnf.cloptions.CLOptions;
import sbnf.lex.Lexer;
import sbnf.lex.TokenDef;

public class SBNFParser {
  /**
   * All-capital names with underscores are terminals; a name starting with a capital that also has
   * a lowercase letter or digit, such as "Expr" or "A1", is a non-terminal. Regexes are written in
   * double quotes.
   */
  public static final String[][] SBNF_TOKEN_DEFS = {
      {"SKIP",          "( |\\t|\\x0B|\\f|\\r)+"},
      {"TOKENS",        "tokens"},
      {"LCBR",          "\\{"},
      {"RCBR",          "\\}"},
      {"ARROW",         "->"},
      {"KLEENE",        "\\*"},
      {"TERMINAL",      "[A-Z][A-Z_]*"},
      {"NON_TERMINAL",  "[A-Z][A-Za-z0-9]*[a-z0-9]+[a-zA-Z0-9]*"},
      {"NEWLINE",       "(\\r\\n)|\\n"},
      {"COMMENT",       "--[^\\n\\r]*"},
      {"COLON",          ":"},
      {"REGEX",        "\".*\""}
  };
  
  private Lexer lex;
  /**
   * Non-terminals seen on right-hand sides, stored without any trailing "*".
   */
  private Set<String> nonTerminals;
  private Set<String> terminals;
  
  private List<TokenDef> tokenDefs;
  
  private CFG cfg;
  
  private String sbnfFileName;
  
  public CFG parse(String sbnfFileName) throws IOException {
    return parse(sbnfFileName, false);
  }
  
  /**
   * With tokensOnly the returned CFG holds token definitions only, with no rules and no analysis.
   */
  public CFG parse(String sbnfFileName, boolean tokensOnly) throws IOException {
    this.sbnfFileName = sbnfFileName;
    terminals = new HashSet<>();
    nonTerminals = new HashSet<>();
    
    lex = new Lexer(SBNF_TOKEN_DEFS);
    lex.readFile(sbnfFileName);
    lex.next();

    // Any token other than a comment or newline before the keyword raises a format error in
    // Preamble.
    while (!lex.tok().isType("TOKENS"))
      Preamble();
    eat("TOKENS");
    eat("LCBR");
    TokenDefs();
    eat("RCBR");
    if (tokenDefs.isEmpty())
      throw new Error("File " + sbnfFileName + " defines no tokens!");
    cfg = new CFG(tokenDefs);
    
    if (tokensOnly)
      return cfg;
    
    // The first rule line has no leading NEWLINE; every later line starts with one, and empty
    // lines are allowed because BNFline has an empty alternative.
    BNFline();
    while (!lex.tok().isType("EOF")) 
      FurtherBNFline();
    if (cfg.rules.isEmpty())
      throw new Error("File " + sbnfFileName + " defines no grammar rules!");
    cfg.analyse();

    // Names used on a right-hand side but never defined by a rule are rejected, after analysis has
    // already run.
    Set<String> unruly = nonTerminals.stream()
        .filter(nt -> !cfg.nonTerminals.contains(nt))
        .collect(Collectors.toSet());
    if (!unruly.isEmpty())
      throw new Error("Non-terminals with no rules: " + unruly);
    
    return cfg;
  }

  // Preamble     =>     COMMENT NEWLINE
  //               |     NEWLINE
  private void Preamble() {
    switch (lex.tok().type) {
      case "COMMENT":   lex.next(); eat("NEWLINE"); break;
      case "NEWLINE":   lex.next();                 break;
      default:          throw new SBNFFormatException(sbnfFileName, lex.tok(), "COMMENT", "NEWLINE");
    }
  }

  // TokenDefs    =>     TokenDefLine FurtherTokenDefLine*
  private void TokenDefs() {
    tokenDefs = new LinkedList<>();
    TokenDefLine();
    while (!lex.tok().isType("RCBR")) 
      FurtherTokenDefLine();
  }
  
  // Definition   =>     TERMINAL COLON REGEX
  private void Definition() {
    switch (lex.tok().type) {
      case "TERMINAL":
        String term = lex.tok().image;
        lex.next();
        eat("COLON");
        String regex = eat("REGEX");
        // Drops the surrounding double quotes to leave the bare regex.
        regex = regex.substring(1, regex.length()-1);
        if (terminals.contains(term))
          throw new Error("Duplicate definition for token type: " + term);
        terminals.add(term);
        tokenDefs.add(new TokenDef(term, regex));
        break;
      default:
        throw new SBNFFormatException(sbnfFileName, lex.tok(), "TERMINAL");
    }
  }
  
  // TokenDefLine =>     Definition OptionalComment
  //               |     COMMENT
  //               |     
  private void TokenDefLine() {
    switch (lex.tok().type) {
      case "TERMINAL":  Definition();       OptionalComment();
                        break;
      case "COMMENT":   lex.next();
                        break;
    }
  }

  // FurtherTokenDefLine => NEWLINE TokenDefLine
  private void FurtherTokenDefLine() {
    switch (lex.tok().type) {
      case "NEWLINE":   lex.next();
                        TokenDefLine();
                        break;
      default:          throw new SBNFFormatException(sbnfFileName, lex.tok(), "NEWLINE", "RCBR");
    }
  }

  // BNFline      =>     Rule OptionalComment
  //               |     COMMENT
  //               |     
  private void BNFline() {
    switch (lex.tok().type) {
      case "NON_TERMINAL":  Rule();       OptionalComment();
                            break;
      case "COMMENT":       lex.next();
                            break;
    }
  }
  
  // OptionalComment =>  | Comment
  //                     | 
  private void OptionalComment() {
    switch (lex.tok().type) {
    case "COMMENT":   lex.next();
                      break;
    }
  }

  // FurtherBNFline =>   NEWLINE BNFline
  private void FurtherBNFline() {
    switch (lex.tok().type) {
      case "NEWLINE":   lex.next(); BNFline(); break;
      default:          throw new SBNFFormatException(sbnfFileName, lex.tok(), "NEWLINE", "EOF");
    }
  }

  // Rule         =>      NON_TERMINAL ARROW Symbol*
  private void Rule() {
    switch (lex.tok().type) {
      case "NON_TERMINAL":    String nt = lex.tok().image;
                              lex.next();
                              eat("ARROW");
                              List<String> ss = new ArrayList<>();
                              // The right-hand side ends at the first token that is neither kind
                              // of name, so a rule with nothing after the arrow is an empty rule;
                              // a "*" is consumed inside Symbol.
                              while (lex.tok().isType("TERMINAL") || lex.tok().isType("NON_TERMINAL"))
                                ss.add(Symbol());
                              cfg.addRule(new Rule(nt, ss.toArray(new String[0])));
                              break;
      default:                throw new SBNFFormatException(sbnfFileName, lex.tok(), "NON_TERMINAL");
    }
  }

  // Symbol       =>      NON_TERMINAL
  //               |      TERMINAL
  private String Symbol() {
    String s;
    switch (lex.tok().type) {
      // The non-terminal is recorded before any "*" is appended, so "Item*" records "Item" for the
      // missing-rule check.
      case "NON_TERMINAL":    s = lex.tok().image;
                              nonTerminals.add(s);
                              lex.next();
                              break;
      case "TERMINAL":        s = lex.tok().image;
                              // Terminals must come from the tokens block; the error gives the
                              // line number.
                              if (terminals != null && !terminals.contains(s))
                                throw new Error("Undefined terminal symbol in file "
                                    + sbnfFileName + " on line " + lex.tok().lineNumber + ": " + s);
                              lex.next();
                              break;
      default:                throw new SBNFFormatException(sbnfFileName, lex.tok(), "NON_TERMINAL", "TERMINAL");
    }
    return OptionalKleene(s);
  }

  // OptionalKleene => KLEENE
  //                 | 
  private String OptionalKleene(String s) {
    switch (lex.tok().type) {
      case "KLEENE":    lex.next(); return s + "*";
      default:          return s;
    }
  }
  
  /**
   * Returns the consumed token's text so that callers such as Definition can keep it.
   */
  private String eat(String expected) {
    if (lex.tok().type == expected) {
      String image = lex.tok().image;
      lex.next();
      return image;
    }
    throw new SBNFFormatException(sbnfFileName, lex.tok(), expected);
  }
  
  /**
   * Only parses and analyses the file; parse errors surface as exceptions and nothing is printed
   * on success.
   */
  public static void main(String[] args) throws IOException {
    List<String> argList = new ArrayList<>(List.of(args));
    if (!CLOptions.options(argList, CLOptions.VERSION_OPTION).isEmpty()) {
      System.out.println(CLOptions.getVersion());
      return;
    }
    args = argList.toArray(new String[0]);
    SBNFParser parser = new SBNFParser();
    parser.parse(args[0]);
  }

}
