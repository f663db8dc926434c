/*
 * Unchecked error for text that no token definition matches, reporting the line, the file and up
 * to ten characters of that text.
 */
package sbnf.lex;

public class LexicalError extends Error {
	public LexicalError(String fileName, int lineNumber, String text) {
		super("Lexical error on line " + lineNumber
			+ " in file " + fileName
			+ " at text: " + snippet(10, text));
	}

	private static String snippet(int n, String text) {
		int end = Math.min(text.length(), n);
		String s = text.substring(0, end)
					.replaceAll("\\n", "\\\\n")
					.replaceAll("\\r", "\\\\r");
		if ( end < text.length() ) {
			s += "...";
		}
		return s;
	}
}
