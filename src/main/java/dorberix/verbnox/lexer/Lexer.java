package dorberix.verbnox.lexer;

import java.util.ArrayList;
import java.util.List;

/**
 * Transforms LaTeX string into list of tokens.
 */
public class Lexer
{
	private char[] tokenChars =
	{ '[', ']', '%', '{', '}', '\\', ' ', '\n', '&', '|', '$', '^', '_' };

	/**
	 * Transforms LaTeX text into list of tokens.
	 * @param latexText LaTeX plain text
	 * @return List of tokens
	 */
	public List<Token> tokenize(String latexText)
	{
		// Trailing line break completes the last token of the input.
		latexText += "\nEOF";

		List<Token> tokens = new ArrayList<Token>();
		String buffer = "";
		int bufferIndex = -1;
		String state = "0";

		for (int i = 0; i < latexText.length(); i++)
		{
			char currentChar = latexText.charAt(i);

			/*
			 * Default state.
			 */
			if (state.equals("0"))
			{
				if (currentChar == '\\')
				{
					state = "cmd";
					buffer = currentChar + "";
					bufferIndex = i;

					continue;
				}
				else if (currentChar == '{')
					tokens.add(new Token(TokenType.L_CURLY, currentChar + "", i, (currentChar + "").length()));
				else if (currentChar == '}')
					tokens.add(new Token(TokenType.R_CURLY, currentChar + "", i, (currentChar + "").length()));
				else if (currentChar == '[')
					tokens.add(new Token(TokenType.L_BRACKET, currentChar + "", i, (currentChar + "").length()));
				else if (currentChar == ']')
					tokens.add(new Token(TokenType.R_BRACKET, currentChar + "", i, (currentChar + "").length()));
				else if (currentChar == ' ' || currentChar == '\n')
					tokens.add(new Token(TokenType.SPACE, currentChar + "", i, (currentChar + "").length()));
				else if (currentChar == '&')
					tokens.add(new Token(TokenType.TEXT, currentChar + "", i, (currentChar + "").length()));
				else if (currentChar == '$')
					tokens.add(new Token(TokenType.MATH, currentChar + "", i, (currentChar + "").length()));
				else if (currentChar == '^')
					tokens.add(new Token(TokenType.SUPER_SCRIPT, currentChar + "", i, (currentChar + "").length()));
				else if (currentChar == '_')
					tokens.add(new Token(TokenType.SUB_SCRIPT, currentChar + "", i, (currentChar + "").length()));
				else if (currentChar == '|')
					tokens.add(new Token(TokenType.PIPE, currentChar + "", i, (currentChar + "").length()));
				else if (currentChar == '%')
				{
					state = "comment";
					buffer = currentChar + "";
					bufferIndex = i;

					continue;
				}
				else
				{
					if (bufferIndex == -1)
						bufferIndex = i;

					if (Character.isWhitespace(currentChar))
					{
						if (buffer.length() > 0)
							tokens.add(new Token(TokenType.TEXT, buffer, bufferIndex, buffer.length()));
						else
							tokens.add(new Token(TokenType.SPACE, currentChar + "", bufferIndex, (currentChar + "").length()));

						buffer = "";
						bufferIndex = -1;

						continue;
					}

					char nextChar;

					if (i < latexText.length() - 1)
						nextChar = latexText.charAt(i + 1);
					else
						nextChar = '\u0000';

					if (isTokenChar(nextChar))
					{
						String text = buffer + currentChar;

						if (Character.isDigit(currentChar))
							tokens.add(new Token(TokenType.TEXT, text, bufferIndex, text.length()));
						else
							tokens.add(new Token(TokenType.TEXT, text, bufferIndex, text.length()));

						buffer = "";
						bufferIndex = -1;
					}
					else if (Character.isDigit(currentChar) != Character.isDigit(nextChar))
					{
						String text = buffer + currentChar;

						if (Character.isDigit(currentChar))
							tokens.add(new Token(TokenType.TEXT, text, bufferIndex, text.length()));
						else
							tokens.add(new Token(TokenType.TEXT, text, bufferIndex, text.length()));

						buffer = "";
						bufferIndex = -1;
					}
					else
					{
						buffer += currentChar;

						continue;
					}
				}

				buffer = "";
				bufferIndex = -1;
			}

			/*
			 * Command token state.
			 */
			else if (state.equals("cmd"))
			{
				if (bufferIndex == -1)
					bufferIndex = i;

				// If char is letter continue building command string.
				if (Character.isLetter(currentChar))
					buffer += currentChar;
				else
				{
					boolean consumedCurrentChar = false;

					if (buffer.length() == 1)
					{
						buffer += currentChar;
						consumedCurrentChar = true;
					}

					// Create mode switch command ("\(", "\)", "\[", "\]")
					if (buffer.equals("\\(")
						|| buffer.equals("\\)")
						|| buffer.equals("\\[")
						|| buffer.equals("\\]"))
						tokens.add(new Token(TokenType.MATH, buffer, bufferIndex, buffer.length()));
					else
						tokens.add(new Token(TokenType.COMMAND, buffer, bufferIndex, buffer.length()));

					if (!consumedCurrentChar)
						i--;

					buffer = "";
					bufferIndex = -1;
					state = "0";
				}
			}

			/*
			 * Comment token state.
			 */
			else if (state.equals("comment"))
			{
				if (bufferIndex == -1)
					bufferIndex = i;

				if (currentChar != '\n')
					buffer += currentChar;
				else
				{
					tokens.add(new Token(TokenType.COMMENT, buffer, bufferIndex, buffer.length()));

					buffer = "";
					bufferIndex = -1;
					state = "0";
				}
			}
		}

		return tokens;
	}

	private boolean isTokenChar(char c)
	{
		for (char tokenChar : tokenChars)
		{
			if (c == tokenChar)
				return true;
		}
		return false;
	}
}
