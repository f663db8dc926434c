/*
 * Builds a context-free grammar from rules added one by one, then computes by fixed-point
 * iteration which non-terminals are reachable, productive (live) and nullable, their FIRST, FOLLOW
 * and left-reachable sets, and their minimum expansion lengths, and reports whether the grammar is
 * LL(1). All rules must be added before analyse, and analyse must run before selectionSet,
 * minSize, report or any check method, because those read the maps it fills. The check methods
 * share the errors and warnings counters, which only analyse resets. Symbols ending in "*" become
 * extra non-terminals with a recursive rule and an empty rule.
 */
package sbnf;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import sbnf.cloptions.CLOptions;
import sbnf.lex.TokenDef;

/**
 * CFG class giving information about a context-free grammar
 */
public class CFG {
  public List<TokenDef> tokenDefs;
  public List<Rule> rules;
  /**
   * Non-terminals in order of first appearance as a left-hand side, including generated starred
   * ones; membership here is what separates non-terminals from terminals throughout.
   */
  public List<String> nonTerminals;
  public Set<String> nullables;
  public Set<String> reachables;
  public Map<String, Set<String>> leftReachable;
  public Set<String> live;
  public Map<String, Set<String>> first; // First sets for each non-terminal A
  public Map<String, Set<String>> follows; // Follow sets for each non-terminal A
  /**
   * Fewest terminals each non-terminal can derive; Integer.MAX_VALUE means no finite derivation
   * was found.
   */
  public Map<String, Integer> minSizes; 
  /**
   * Left-hand side of the first rule added; it is the root for reachability and gets EOF in its
   * FOLLOW set.
   */
  public String start;
  
  /**
   * Counts accumulate across check calls; analyse sets both back to zero.
   */
  public int errors;
  public int warnings;
  
  private PrintStream out;
  
  public CFG(List<TokenDef> tokenDefs) {
    this(System.out, tokenDefs);
  }
  
  public CFG(PrintStream out, List<TokenDef> tokenDefs) {
    this.out = out;
    this.tokenDefs = tokenDefs;
    rules = new ArrayList<>();
    nonTerminals = new ArrayList<>();
  }
  
  public void setOut(PrintStream out) {
    this.out = out;
  }
  
  public String toString() {
    String s = "";
    for (Rule r : rules) {
      s += r + "\n";
    }
    s += "NTs: " + nonTerminals + "\n";
    s += "Start: " + start + "\n";
    return s;
  }

  /**
   * The first rule added fixes the start symbol; a starred symbol stays in the right-hand side
   * as-is and gets its own helper rules.
   */
  public void addRule(Rule rule) {
    if (nonTerminals.isEmpty())
      start = rule.lhs;
    if (!nonTerminals.contains(rule.lhs))
      nonTerminals.add(rule.lhs);
    rules.add(rule);
    for (String s : rule.rhs)
      addKleeneRule(s);
  }
  
  private void addRule(String nt, String[] rhs) {
    addRule(new Rule(nt, rhs));
  }
  
  /**
   * For a symbol such as "Item*" this adds "Item* -> Item Item*" and an empty rule "Item* ->"; the
   * membership test means a starred symbol used many times gets its rules only once.
   */
  private void addKleeneRule(String s) {
    if (!isKleene(s))
      return;
    String dks = deKleene(s);
    
    if (!nonTerminals.contains(s)) {
      nonTerminals.add(s);
      rules.add(new Rule(s, new String[]{dks, s}));
      rules.add(new Rule(s, new String[0]));
    }
    
  }

  /**
   * Order matters: FIRST needs nullables, FOLLOW needs FIRST and nullables, and left-reachability
   * needs nullables.
   */
  public void analyse() {
    errors = 0;
    warnings = 0;
    analyseReachables(); 
    analyseLives();
    analyseNullables();
    analyseFirsts();
    analyseFollows();
    analyseLeftReachables();
    analyseMinSizes();
  }
  
  /**
   * Any symbol that is not a non-terminal counts as one terminal.
   */
  public int minSize(String s) {
    if (nonTerminals.contains(s))
      return minSizes.get(s);
    else
      return 1;
  }
  
  public int minSize(String[] ss) {
    int n = 0;
    for (String s : ss) {
      n = boundedAdd(n, minSize(s));
    }
    return n;
  }
  
  /**
   * Example: with A -> a A and A -> b, the first pass gives size(a A) = 1 + MAX = MAX and size(b)
   * = 1, so A becomes 1; the second pass sees size(a A) = 2, changes nothing and stops.
   */
  private void analyseMinSizes() {
    minSizes = new HashMap<>();
    for (String nt : nonTerminals)
      minSizes.put(nt, Integer.MAX_VALUE);
    // Set each non-terminal size to infinity and then gradually decrease
    boolean stable = minimiseSizes();
    while (!stable)
      stable = minimiseSizes();
  }

  /**
   * Values are updated in place, so non-terminals later in the same pass already see earlier
   * decreases; returns true only when no size went down.
   */
  private boolean minimiseSizes() {
    boolean stable = true;
    for (String nt : nonTerminals) {
      int n = minSizes.get(nt);
      for (Rule r : gather(nt))
        n = Math.min(n, size(r.rhs));
      if (n < minSizes.get(nt)) {
        stable = false;
        minSizes.put(nt, n);
      }
    }
    return stable;
  }
  
  private int size(String[] ss) {
    int size = 0;
    for (String s : ss) {
      if (!nonTerminals.contains(s))
        size = boundedAdd(size, 1);
      else
        size = boundedAdd(size, minSizes.get(s));
    }
    return size;
  }
  
/**
 * Add two non-negative ints, but put upper limit of Integer.MAX_VALUE on return value
 */
  private int boundedAdd(int x, int y) {
    return (x < Integer.MAX_VALUE - y) ? x + y : Integer.MAX_VALUE;
  }

  /**
   * Keeps the rules' insertion order, which gives the 1-based rule numbers printed in conflict
   * reports.
   */
  public List<Rule> gather(String nt) {
    List<Rule> rs = new ArrayList<>();
    for (Rule r : rules)
      if (r.lhs.equals(nt)) rs.add(r);
    return rs;
  }
  
  /**
   * An empty right-hand side has an empty FIRST set and is nullable, so its selection set is
   * exactly FOLLOW of the left-hand side.
   */
  public Set<String> selectionSet(Rule r) {
    Set<String> ss = new HashSet<>();
    ss.addAll(first(r.rhs, 0));
    if (nullable(r.rhs))
      ss.addAll(follows.get(r.lhs));
    return ss;
  }
  
  public Set<String> firstSet(Rule r) {
    Set<String> ss = new HashSet<>();
    ss.addAll(first(r.rhs, 0));
    return ss;
  }
  
  public boolean isNullable(Rule r) {
    return nullable(r.rhs);
  }
  
  private void analyseNullables() {
    nullables = new HashSet<>();
    // Add nullables until no more symbols are added
    // Adding one symbol makes it more likely to add other symbols
    boolean stable;
    do  
      stable = addNullables();
    while (!stable);
  }
  
  private void analyseLives() {
    live = new HashSet<>();
    // Add lives until no more symbols are added
    // Adding one symbol makes it more likely to add other symbols
    boolean stable;
    do  
      stable = addLives();
    while (!stable);
  }
  
  private void analyseReachables() {
    reachables = new HashSet<>();
    // Base case:
    if (start == null) return;
    reachables.add(start);
    // Add reachables until no more symbols are added
    // Adding one symbol makes it more likely to add other symbols
    boolean stable;
    do  
      stable = addReachables();
    while (!stable);
  }
  
  private void analyseLeftReachables() {
    leftReachable = new HashMap<>();
    for (String nt : nonTerminals) 
      leftReachable.put(nt, new HashSet<>());
    boolean stable;
    do
      stable = addLeftReachables();
    while (!stable);
  }
  
  private void analyseFollows() {
    follows = new HashMap<>();
    for (String nt : nonTerminals) {
      follows.put(nt, new HashSet<>());
      // EOF is the end-of-input marker that may follow the start symbol.
      if (nt.equals(start))
        follows.get(nt).add("EOF");
    }
    // Add follows until no more symbols are added
    // Adding one symbol makes it more likely to add other symbols
    boolean stable;
    do
      stable = addFollows();
    while (!stable);
  }
  
  private void analyseFirsts() {
    first = new HashMap<>();
    for (String nt : nonTerminals)
      first.put(nt, new HashSet<>());
    // Add firsts until no more symbols are added
    // Adding one symbol makes it more likely to add other symbols
    boolean stable;
    do
      stable = addFirsts();
    while (!stable);
  }
  
  private boolean addNullables() {
    boolean stable = true;
    for (Rule rule: rules)  
      if (nullable(rule.rhs) && !nullables.contains(rule.lhs)) {
        stable = false;
        nullables.add(rule.lhs);
      }
    return stable;
  }
  
  /**
   * Iterates over a snapshot because reachables grows inside the loop, which would otherwise break
   * the iteration.
   */
  private boolean addReachables() {
    boolean stable = true;
    Set<String> wasReachable = new HashSet<>();
    wasReachable.addAll(reachables);
    for (String nt : wasReachable)
      for (Rule rule : gather(nt))
        for (String s : rule.rhs)
          if (nonTerminals.contains(s) && !reachables.contains(s)) {
            stable = false;
            reachables.add(s);
          }
    return stable;
  }

  private boolean addLeftReachables() {
    boolean stable = true;
    for (Rule rule : rules) {
      Set<String> lrs = leftReachable.get(rule.lhs);
      Set<String> rhlnts = leftNTs(rule.rhs, 0);
      if (!lrs.containsAll(rhlnts)) {
        stable = false;
        lrs.addAll(rhlnts);
      }
    }
    return stable;
  }

  /**
   * Collects non-terminals that can appear leftmost from position i: seq[i] with everything it
   * already left-reaches, continuing right only while seq[i] is nullable; terminals are never
   * nullable, so a terminal stops the scan.
   */
  private Set<String> leftNTs(String[] seq, int i) {
    Set<String> lnts = new HashSet<>();
    if (i < seq.length) {
      if (nonTerminals.contains(seq[i])) {
        lnts.add(seq[i]);
        lnts.addAll(leftReachable.get(seq[i]));
      }
      if (nullable(seq[i]))
        lnts.addAll(leftNTs(seq, i+1));
    }
    return lnts;
  }
  
  private boolean addFirsts() {
    boolean stable = true;
    for (Rule rule : rules) {
      Set<String> fs = first.get(rule.lhs);
      Set<String> rhfs = first(rule.rhs, 0);
      if (!fs.containsAll(rhfs)) {
        stable = false;
        fs.addAll(rhfs);
      }
    }
    return stable;
  }

  /**
   * For each non-terminal at position i, FOLLOW gains FIRST of the rest of the rule; if that rest
   * can vanish, which includes being empty, it also gains FOLLOW of the left-hand side. Example:
   * in A -> x B c, FOLLOW(B) gets c; in A -> x B, FOLLOW(B) gets all of FOLLOW(A).
   */
  private boolean addFollows() {
    boolean stable = true;
    for (Rule rule : rules) {
      for (int i = 0; i < rule.rhs.length; i++) {
        String s = rule.rhs[i];
        if (!nonTerminals.contains(s)) continue;
        Set<String> fs = follows.get(s);
        Set<String> rhfs = first(rule.rhs, i+1);
        if (!fs.containsAll(rhfs)) {
          stable = false;
          fs.addAll(rhfs);
        }
        if (nullable(rule.rhs, i+1) && !fs.containsAll(follows.get(rule.lhs))) {
          stable = false;
          fs.addAll(follows.get(rule.lhs));
        }
      }
    }
    return stable;
  }

  /**
   * A terminal contributes itself; a non-terminal contributes its current FIRST set, and the scan
   * moves on only past nullable symbols. Example: for B c with B nullable, the result is FIRST(B)
   * plus c.
   */
  private Set<String> first(String[] seq, int i) {
    Set<String> fs = new HashSet<>();
    if (i < seq.length) {
      if (nonTerminals.contains(seq[i]))
        fs.addAll(first.get(seq[i]));
      else
        fs.add(seq[i]);
      
      if (nullable(seq[i]))
        fs.addAll(first(seq, i+1));
    }
    return fs;
  }
  
  /**
   * Terminals are never nullable, so any terminal makes a sequence non-nullable.
   */
  public boolean nullable(String s) {
    return nonTerminals.contains(s) && nullables.contains(s);
  }
  
  public boolean nullable(String[] seq) {
    return nullable(seq, 0);
  }
  
  // Is the seq a nullable, i.e. can it produce an empty string?
  public boolean nullable(String[] seq, int i) {
    // A start index at or past the end means an empty suffix, which counts as nullable.
    for (int j = i; j < seq.length; j++)
      if (!nullable(seq[j]))
        return false;
    return true;
  }
  
  /**
   * A left-hand side becomes live once one of its rules uses only terminals and already-live
   * non-terminals; an empty right-hand side makes it live at once.
   */
  private boolean addLives() {
    boolean stable = true;
    for (Rule rule: rules)  
      if (!live.contains(rule.lhs) && live(rule.rhs)) {
        stable = false;
        live.add(rule.lhs);
      }
    return stable;
  }
  
  private boolean live(String[] seq) {
    for (String s : seq)
      if (nonTerminals.contains(s) && !live.contains(s))
        return false;
    return true;
  }
  
  private String deKleene(String s) {
    if (s.endsWith("*"))
      return s.substring(0, s.length()-1);
    else
      return s;
  }
  
  private boolean isKleene(String s) {
    return s.endsWith("*");
  }
  
  /**
   * One warning is counted however many non-terminals are unreachable.
   */
  public void checkReachability() {
    Set<String> unreachables = nonTerminals.stream()
        .filter(nt -> !reachables.contains(nt))
        .collect(Collectors.toSet());
    if (!unreachables.isEmpty()) {
      warnings++;
      out.println("WARNING: Unreachable non-terminals: " + unreachables);
    }
  }
  
  /**
   * As with reachability, one warning covers all unproductive non-terminals.
   */
  public void checkLiveness() {
    Set<String> unproductive = nonTerminals.stream()
        .filter(nt -> !live.contains(nt))
        .collect(Collectors.toSet());
    if (!unproductive.isEmpty()) {
      warnings++;   
      out.println("WARNING: Unproductive non-terminals: " + unproductive);
    }
  }

  /**
   * A non-terminal that left-reaches itself counts as one error.
   */
  public void checkLeftRecursion() {
    for (String nt : nonTerminals) {
      if (leftReachable.get(nt).contains(nt)) {
        out.println("Error: " + nt + " is left-recursive");
        errors++;
      }
    }
  }
  
  /**
   * The first pass only finds the highest-indexed rule that shares a selection-set token with some
   * earlier rule; the second pass prints rules 1 through that one and counts one error per
   * conflicting pair. Example: if rule 3 conflicts with rule 1 only, rules 1 to 3 are printed and
   * one error is added. The local rules list hides the field.
   */
  public void checkConflicts() {
    for (String nt : nonTerminals) {
      List<Rule> rules = gather(nt);
      // Mark final rule causing conflict: 
      int finalConflict = -1;
      for (int i = 0; i < rules.size(); i++) {
        Rule r = rules.get(i);
        Set<String> ss = selectionSet(r);
        for (int j = 0; j < i; j++) {
          Set<String> ssj = selectionSet(rules.get(j));
          // Check sets ssj and ss for common strings:
          Set<String> conflictSet = ssj.stream()
              .filter(t -> ss.contains(t))
              .collect(Collectors.toSet());
          if (!conflictSet.isEmpty()) 
            finalConflict = i;
        }
      }
      if (finalConflict > -1) {
        out.println("Choice conflicts detected in rules for non-terminal: " + nt);
        for (int i = 0; i <= finalConflict; i++) {
          Rule r = rules.get(i);
          Set<String> ss = selectionSet(r);
          out.println((i+1) + ": " + r);
          for (int j = 0; j < i; j++) {
            Set<String> ssj = selectionSet(rules.get(j));
            Set<String> conflictSet = ssj.stream()
                .filter(t -> ss.contains(t))
                .collect(Collectors.toSet());
            if (!conflictSet.isEmpty()) {
              errors++;
              out.println("\tERROR: Choice conflicts with rule " + (j+1) + ": " + setString(conflictSet));
            }
          }
        }
        out.println();
      }
    }
  }
  
  /**
   * Turns Set.toString brackets into braces, the usual set notation.
   */
  private static <T> String setString(Set<T> s) {
    String str = s.toString();
    return str
          .replace('[', '{')
          .replace(']', '}');
  }
  
  public void report() {
    checkReachability();
    checkLiveness();
    if (warnings > 0)
      out.println();
    out.println("Nullable non-terminals");
    out.println("======================");
    out.println(setString(nullables));
    out.println();
    out.println("FIRST and FOLLOW Sets");
    out.println("=====================");
    for (String nt : nonTerminals) {
      out.println("FIRST(" + nt + ")   = " + setString(first.get(nt)));
      out.println("FOLLOWS(" + nt + ") = " + setString(follows.get(nt)));
      out.println();
    }
    out.println("Selection Sets");
    out.println("==============");
    for (String nt : nonTerminals) {
      List<Rule> rules = gather(nt);
      for (int i = 0; i < rules.size(); i++) {
        Rule r = rules.get(i);
        out.println(r);
        out.println("\t" + setString(selectionSet(r)));
      }
    }
    // The conflict check runs only when no errors have been counted, so left recursion suppresses
    // it; warnings do not.
    checkLeftRecursion();
    if (errors == 0)
      checkConflicts();
    if (warnings + errors > 0) {
      out.println("Warnings: " + warnings);
      out.println("Errors:   " + errors);
    }
    if (errors == 0)
      out.println("Grammar is LL(1)");
  }

  /**
   * Same checks and summary as report, without printing the nullable, FIRST, FOLLOW and selection
   * sets.
   */
  public void shortReport() {
    checkReachability();
    checkLiveness();
    if (warnings > 0)
      out.println();
    checkLeftRecursion();
    if (errors == 0)
      checkConflicts();
    if (warnings + errors > 0) {
      out.println("Warnings: " + warnings);
      out.println("Errors:   " + errors);
    }
    if (errors == 0)
      out.println("Grammar is LL(1)");
  }
  
  /**
   * After the version option is looked up, the first remaining argument is taken as the SBNF file
   * to parse, analyse and report on.
   */
  public static void main(String[] args) throws IOException {
    List<String> argList = new ArrayList<>(List.of(args));
    if (!CLOptions.options(argList, CLOptions.VERSION_OPTION).isEmpty()) {
      System.out.println(CLOptions.getVersion());
      return;
    }
    args = argList.toArray(new String[0]);
    CFG cfg = new SBNFParser().parse(args[0]);
    cfg.report();
  }
}
