/*
 * Pairs a token type with its compiled regex, and supplies the built-in EOF and default SKIP
 * definitions that Lexer adds.
 */
package sbnf.lex;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Terminal type and the regular expression that matches it.
 */
public class TokenDef {
	/**
	 * \z matches only at the very end of input, so the EOF token always has an empty image.
	 */
	public static final TokenDef EOF = new TokenDef("EOF", "\\z");
	public static final TokenDef SKIP = new TokenDef("SKIP", "\\s+");
	public final String type;
	public final Pattern regex;

	public TokenDef(String type, String regex) {
		this.type = type;
		try {
			this.regex = Pattern.compile(regex);
		} catch ( PatternSyntaxException e ) {
			System.err.println(
				"Error in regex syntax in token def: "
				+ type + ": \"" + regex + "\"");
			throw e;
		}
	}

	public String toString() {
		String s = type;
		s += " : ";
		s += "\"" + regex.toString() + "\"";
		return s;
	}
}
