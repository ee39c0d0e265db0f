/*
 * Handles setup commands by reading their braced arguments from the parse list and writing the
 * results into shared PdfState fields or Constant.FIRST_WORD_PADDING. Each method takes the list
 * and the command's position and asks ParseItemUtility.getReqArgs for the first required block.
 * Where there is a second argument, it uses that block's argCount to find where the second
 * argument starts. Problems go into PdfState.messages as warnings rather than being thrown, and
 * handling of that command then stops.
 */
package dorberix.verbnox.parser;

import java.util.List;

import dorberix.verbnox.lexer.TokenType;
import dorberix.verbnox.pdf.PdfState;
import dorberix.verbnox.utility.Constant;
import dorberix.verbnox.utility.MetaInfo;
import dorberix.verbnox.utility.NumberUtility;
import dorberix.verbnox.utility.VerbnoxMessage;

public class CommandUtility
{
	private static void warn(String text, MetaInfo metaInfo)
	{
		PdfState.messages.add(new VerbnoxMessage(text, VerbnoxMessage.Level.Warn, VerbnoxMessage.Location.CommandUtility,
			metaInfo));
	}

	public static void processTitle(List<ParseItem> items, int commandPos)
	{
		// If no block follows the command, getReqArgs yields an empty list, so the title block
		// becomes empty instead of keeping an earlier value.
		PdfState.titleBlock = ParseItemUtility.getReqArgs(items, commandPos).parseItems;
	}

	public static void processAuthor(List<ParseItem> items, int commandPos)
	{
		PdfState.authorBlock = ParseItemUtility.getReqArgs(items, commandPos).parseItems;
	}

	public static void processDate(List<ParseItem> items, int commandPos)
	{
		PdfState.dateBlock = ParseItemUtility.getReqArgs(items, commandPos).parseItems;
	}

	public static void processRenewcommand(List<ParseItem> items, int commandPos)
	{
		ArgInfo arguments = ParseItemUtility.getReqArgs(items, commandPos);

		if (arguments.parseItems.size() != 1)
		{
			warn("The argument of command \\renewcommand is not a single command. "
				+ "Use it like this: \\renewcommand{\\figurename}{Figur}.",
				items.get(commandPos).metaInfo);

			return;
		}

		ParseItem command = arguments.parseItems.get(0);

		// argCount covers the spaces and the block of the first argument, so index lands on that
		// block and getText then reads the block after it; for \renewcommand{\figurename}{Figur},
		// argCount is 1 and index is commandPos + 1.
		int index = commandPos + arguments.argCount;

		// A single item that matches none of the five names below is ignored without a warning.
		if (command.type == TokenType.COMMAND && command.value.equals("\\figurename"))
			PdfState.textFigure = ParseItemUtility.getText(items, index, true).text;

		if (command.type == TokenType.COMMAND && command.value.equals("\\tablename"))
			PdfState.textTable = ParseItemUtility.getText(items, index, true).text;

		if (command.type == TokenType.COMMAND && command.value.equals("\\refname"))
			PdfState.textReferences = ParseItemUtility.getText(items, index, true).text;

		// \refname and \bibname both set textReferences, so the last renewal of either one wins.
		if (command.type == TokenType.COMMAND && command.value.equals("\\bibname"))
			PdfState.textReferences = ParseItemUtility.getText(items, index, true).text;

		if (command.type == TokenType.COMMAND && command.value.equals("\\abstractname"))
			PdfState.textAbstract = ParseItemUtility.getText(items, index, true).text;
	}

	public static void processSetLength(List<ParseItem> items, int commandPos)
	{
		ArgInfo arguments = ParseItemUtility.getReqArgs(items, commandPos);

		if (arguments.parseItems.size() <= 0)
		{
			warn("The command \\setlength has no argument.",
				items.get(commandPos).metaInfo);

			return;
		}

		ParseItem command = arguments.parseItems.get(0);

		if (!(command.type == TokenType.COMMAND))
		{
			warn("The argument of command " + command.value + " is no command.",
				command.metaInfo);

			return;
		}

		if (command.value.equals("\\parindent"))
		{
			int index = commandPos + arguments.argCount;

			TextInfo arg = ParseItemUtility.getText(items, index, true);

			if (arg.text.length() > 0)
			{
				try
				{
					// If getNumberUnit throws, the assignment is skipped and the previous padding
					// stays in effect.
					Constant.FIRST_WORD_PADDING = NumberUtility.getNumberUnit(arg.text).number;
				}
				catch (Exception e)
				{
					warn("Could not parse command " + command.value + ".", command.metaInfo);
					return;
				}
			}
			else
			{
				warn("The second argument of command " + command.value + " is invalid.",
					command.metaInfo);
			}
		}
		else
		{
			warn("The argument " + command.value + " of command \\setlength is not supported.",
				command.metaInfo);
		}
	}
}
