/*
 * Splits a file into tokens one at a time, on demand. A constructor builds an ordered definition
 * list with EOF first. readFile loads the text and resets the position and line. Each next call
 * then skips SKIP matches and takes the longest token at the front of the remaining text, which
 * tok returns until next runs again; eat checks the current type and advances.
 */
package sbnf.lex;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sbnf.ParseException;
import sbnf.SBNFParser;

/**
 * A stateful lexical analyzer.
 */
public class Lexer {
	private static final
	Pattern TERMINAL_SYNTAX = Pattern.compile("[A-Z][A-Z_]*");

	/**
	 * Text not yet consumed; each skipped run and each token image is cut off its front.
	 */
	private String remainingChars;
	private Token headToken;
	/**
	 * 1-based line of the next unread character, advanced by the newlines in each consumed string.
	 */
	private int lineNumber;
	private List<TokenDef> defs = new ArrayList<>();
	private Pattern skipRegex;
	private String filePath;

	private static List<TokenDef> makeDefs(String definitions[][]) {
		List<TokenDef> defs = new ArrayList<>();
		for ( String defArray[] : definitions ) {
			if ( defArray.length != 2 ) {
				throw new IllegalArgumentException(
					"All defs must be an array of length 2");
			}
			String typeName = defArray[0];
			validateType(typeName);
			TokenDef def = new TokenDef(typeName, defArray[1]);
			defs.add(def);
		}
		return defs;
	}

	/**
	 * Parses only the token section of the SBNF file; an IOException is rethrown as an Error.
	 */
	private static List<TokenDef> readDefs(String sbnfFilePath) {
		boolean tokensOnly = true;
		try {
			return new SBNFParser().parse(sbnfFilePath, tokensOnly).tokenDefs;
		} catch ( IOException e ) {
			throw new Error(e);
		}
	}

	public Lexer(String sbnfFilePath) {
		this(readDefs(sbnfFilePath));
	}

	public Lexer(String definitions[][]) {
		this(makeDefs(definitions));
	}

	/**
	 * EOF is entered first, so a user definition named EOF is rejected as a duplicate.
	 */
	public Lexer(List<TokenDef> definitions) {
		defs.add(TokenDef.EOF);
		Set<String> defined = new HashSet<>();
		defined.add(TokenDef.EOF.type);
		skipRegex = TokenDef.SKIP.regex;
		for ( TokenDef def : definitions ) {
			if ( defined.contains(def.type) ) {
				throw new IllegalArgumentException(
					"Duplicate token definition for: "+def.type);
			}
			defined.add(def.type);
			defs.add(def);
			if ( TokenDef.SKIP.type.equals(def.type) ) {
				skipRegex = def.regex;
			}
		}
		if ( !defined.contains(TokenDef.SKIP.type) ) {
			// Note: if no SKIP pattern (and name) is specified, then
			// we use the default.  However, if a SKIP is specified by
			// a different name (such as 'WHITESPACE') the default
			// skipRegex is also used and SKIP is added (with the default)
			// anyway.
			defs.add(1, TokenDef.SKIP);
		}
		remainingChars = "";
		headToken = null;
		lineNumber = 1;
	}

	public void readFile(String filePath) throws IOException {
		readFile(filePath, Charset.defaultCharset());
	}

	public void readFile(String filePath, Charset charset) throws IOException {
		this.filePath = filePath;
		remainingChars = Files.readString(Paths.get(filePath), charset);
		headToken = null;
		lineNumber = 1;
	}

	public void next() {
		if ( headToken != null && headToken.isType(TokenDef.EOF.type) ) {
			throw new IllegalStateException("Cannot advance beyond EOF");
		}

		// Eat skipRegex constructed token(s):
		Matcher matcher = skipRegex.matcher(remainingChars);
		// The skip regex is applied until it matches no more text, so a SKIP with alternatives
		// (such as whitespace or a comment) eats all of them.
		while ( matcher.lookingAt() && matcher.end() > 0 ){
			String ws = remainingChars.substring(0,matcher.end());
			remainingChars = remainingChars.substring(ws.length());
			lineNumber += lineCount(ws);
			matcher = skipRegex.matcher(remainingChars);
		}

		headToken = null;
		// A later definition replaces the current pick only if its image is strictly longer, so
		// ties go to the earlier one. Example: if IF matches "if" and ID matches letters, on "ifx"
		// ID wins with 3 characters, and on "if" whichever is listed first wins.
		for ( TokenDef def : defs ) {
			if ( TokenDef.SKIP.type.equals(def.type) ) continue;
			matcher = def.regex.matcher(remainingChars);
			if ( matcher.lookingAt() ) {
				String image = remainingChars.substring(0,matcher.end());
				// scan for the longest token image at the current location
				if ( headToken == null
					|| image.length() > headToken.image.length() ) {
					headToken = new Token(def.type, image, lineNumber);
				}
			}
		}
		// Nothing matched here, so the error carries the file, the line and the upcoming text.
		if ( headToken == null ) {
			throw new LexicalError(filePath, lineNumber, remainingChars);
		}
		remainingChars = remainingChars.substring(headToken.image.length());
		// A token that spans lines moves lineNumber on, while the token keeps its starting line.
		lineNumber += lineCount(headToken.image);
	}

	public Token tok() {
		if ( headToken == null ) {
			throw new IllegalStateException(
				"The next() method must be called first.");
		}
		return headToken;
	}

	/**
	 * Returns the consumed token's image; on a mismatch it throws ParseException naming the
	 * expected type, without advancing.
	 */
	public String eat(String type) {
		Token tok = tok();
		if ( type.equals(tok.type) ) {
			String image = tok.image;
			next();
			return image;
		} else {
			throw new ParseException(tok, type);
		}
	}

	private String snippet(int n) {
		int end = Math.min(remainingChars.length(), n);
		String s = remainingChars.substring(0, end)
					.replaceAll("\\n", "\\\\n")
					.replaceAll("\\r", "\\\\r");
		if ( end < remainingChars.length() ) {
			s += "...";
		}
		return s;
	}

	/**
	 * Counts only '\n', so "\r\n" counts once and a lone '\r' not at all.
	 */
	private static int lineCount(String s) {
		return (int)(  s.codePoints().filter(ch -> ch == '\n').count()  );
	}

	/**
	 * Names must be an uppercase letter followed by uppercase letters or underscores.
	 */
	private static void validateType(String type) {
		if ( !TERMINAL_SYNTAX.matcher(type).matches() ) {
			throw new IllegalArgumentException(
				"Invalid token-type name: "+type);
		}
	}
}
