package dorberix.verbnox.generator.verb;

import java.util.List;

import dorberix.verbnox.lexer.TokenType;
import dorberix.verbnox.parser.ParseItem;
import dorberix.verbnox.parser.ParseItemUtility;
import dorberix.verbnox.pdf.PdfState;
import dorberix.verbnox.utility.VerbnoxMessage;

public class VerbGenerator
{
	/**
	 * Create "verb" from command "\verb|verb|".
	 * @param items List
	 * @param index Current index in list of parse items
	 * @return VerbItem
	 */
	public VerbItem create(List<ParseItem> items, int index)
	{
		// lookAhead is the offset from index to the item being read; callers read the result
		// through verb.lookAhead.
		VerbItem verb = new VerbItem();
		int lookAhead = 1;

		// Skip spaces between \verb and its delimiter; a line break there ends the command,
		// leaving lookAhead on the break.
		while (index + lookAhead < items.size())
		{
			ParseItem currentItem = items.get(index + lookAhead);

			if (currentItem.type == TokenType.SPACE && currentItem.value.equals("\n"))
			{
				PdfState.messages.add(new VerbnoxMessage("\\verb ended by end of line.", VerbnoxMessage.Level.Warn,
					VerbnoxMessage.Location.VerbtUtility));
				verb.lookAhead = lookAhead;

				return verb;
			}

			if (currentItem.type != TokenType.SPACE)
				break;

			lookAhead++;
		}

		// Input ended before any delimiter, so lookAhead keeps the value VerbItem starts with.
		if (index + lookAhead >= items.size())
			return verb;

		if (items.get(index + lookAhead).type != TokenType.PIPE)
		{
			PdfState.messages.add(new VerbnoxMessage("\\verb only supports | as delimiter.", VerbnoxMessage.Level.Warn,
				VerbnoxMessage.Location.VerbtUtility));
			verb.lookAhead = lookAhead;

			return verb;
		}

		// Step past the opening pipe, e.g. "\verb |x|" at index 0 gives 3, the position of x.
		verb.lookAhead = lookAhead + 1;
		readUntilNextDelimiter(items, index, verb);

		return verb;
	}

	/**
	 * Read tokens and write them into VerbItem's text until reaches next PIPE.
	 * @param items List of parse items
	 * @param index Index of current token
	 * @param verb VerbItem to write into.
	 */
	private static void readUntilNextDelimiter(List<ParseItem> items, int index, VerbItem verb)
	{
		int lookAhead = verb.lookAhead;

		while (index + lookAhead < items.size())
		{
			ParseItem currentItem = items.get(index + lookAhead);

			if (currentItem.type == TokenType.PIPE)
			{
				verb.lookAhead = lookAhead;
				return;
			}

			// Braces arrive as BLOCK items, so they are written back around their text; only
			// text-like items inside the block survive.
			if (currentItem.type == TokenType.BLOCK)
				verb.text += "{" + ParseItemUtility.getText(currentItem.reqArgs).text + "}";
			else
				verb.text += currentItem.value;

			lookAhead++;
		}

		// Without a closing pipe, lookAhead ends at items.size() - index.
		verb.lookAhead = lookAhead;
	}
}
