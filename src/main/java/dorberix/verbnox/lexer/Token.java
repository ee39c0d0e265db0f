/*
 * Holds one lexer token: its type and text, fixed at construction, plus a mutable start offset and
 * length in the source; toString hides comment text.
 */
package dorberix.verbnox.lexer;

public class Token
{
	public int indexStart;
	public int length;

	public final TokenType type;
	public final String value;

	public Token(TokenType type, String value, int indexStart, int length)
	{
		this.type = type;
		this.value = value;
		this.indexStart = indexStart;
		this.length = length;
	}

	@Override
	public String toString()
	{
		if (type == TokenType.TEXT)
			return "[TEXT: " + value + "]";
		else if (type == TokenType.COMMENT)
			return "[COMMENT]";
		else
			return "[" + type + ": " + value + "]";
	}
}
