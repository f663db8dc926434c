/*
 * Immutable token holding its type, matched text and starting line; toString prints EOF as the
 * bare type.
 */
package sbnf.lex;

public class Token {
	public final String type;
	public final String image;
	public final int lineNumber;

	public Token(String type, String image, int lineNumber) {
		this.type = type;
		this.image = image;
		this.lineNumber = lineNumber;
	}

	public boolean isType(String type) {
		return this.type.equals(type);
	}

	public String toString() {
		if ( isType("EOF") ) {
			return "EOF";
		}
		return type + "(\""+image+"\")";
	}
}
