package dorberix.verbnox.parser;

import java.util.ArrayList;
import java.util.List;

import dorberix.verbnox.lexer.TokenType;

/**
 * Contains useful methods for processing ParseItems.
 */
public class ParseItemUtility
{
	/**
	 * @see {@link #getText(List, int, boolean)}
	 */
	public static TextInfo getText(List<ParseItem> list)
	{
		// Index -1 takes the whole list as the text source, with argCount 0.
		return getText(list, -1, true);
	}

	/**
	 * Extracts text saved in list of parse items.
	 * @param list Parse items to search for text
	 * @param index Index of command to search, -1 for whole list
	 * @param reqArg Whether following argument is required. If true, argument
	 *        is required, optional argument otherwise (defined in [])
	 * @return TextInfo
	 */
	public static TextInfo getText(List<ParseItem> list, int index, boolean reqArg)
	{
		ArgInfo arguments;

		if (index != -1)
		{
			if (reqArg)
				arguments = getReqArgs(list, index);
			else
				arguments = getOptArgs(list, index, true);
		}
		else
			arguments = new ArgInfo(list, 0);

		StringBuilder builder = new StringBuilder();

		// Only text, brackets, ^ and _ are kept, and each SPACE, line breaks included, becomes one
		// blank; commands, blocks and math are dropped.
		for (ParseItem item : arguments.parseItems)
		{
			if (item.type == TokenType.TEXT
				|| item.type == TokenType.L_BRACKET
				|| item.type == TokenType.R_BRACKET
				|| item.type == TokenType.SUPER_SCRIPT
				|| item.type == TokenType.SUB_SCRIPT)
				builder.append(item.value);

			if (item.type == TokenType.SPACE)
				builder.append(" ");
		}

		return new TextInfo(builder.toString(), arguments.argCount);
	}

	/**
	 * Count number of not needed arguments.
	 * @param items Parse items to process
	 * @param index Index of command to process
	 * @return Number of arguments, 0 if ignoring is not possible
	 */
	public static int ignoreReqArgs(List<ParseItem> items, int index)
	{
		// Offset of the following block relative to the command.
		int count = 1;

		// Example: "\cmd  {x}" with two spaces returns 3; anything but a space before the block
		// returns 0.
		int i = index + 1;

		while (i < items.size())
		{
			ParseItem item = items.get(i);

			if (item.type == TokenType.SPACE)
			{
				count++;
				i++;
			}
			else if (item.type == TokenType.BLOCK)
				return count;
			else
				break;
		}

		// Return 0 because ignoring is not
		// possible
		return 0;
	}

	/**
	 * Get arguments of command. Optional arguments are ignored (defined in []).
	 * @param items All available parse items
	 * @param index Index of current parse item (commands)
	 * @return ArgInfo
	 */
	public static ArgInfo getReqArgs(List<ParseItem> items, int index)
	{
		int argCount = 0;

		// If command contains optional argument ([]) increment index.
		ArgInfo argsTestResult = getOptArgs(items, index, false);

		// Only a non-empty optional argument is skipped; for "[]" the bracket right after the
		// command stops the search below.
		if (argsTestResult.parseItems.size() > 0)
			argCount += argsTestResult.argCount;

		// argCount ends as the offset from command to block: "\section[s]{T}" gives 3 for "[s]"
		// plus 1 for the block, so 4.
		index += argCount;

		for (int i = index + 1; i < items.size(); i++)
		{
			ParseItem item = items.get(i);

			if (item.type == TokenType.SPACE)
				argCount++;
			else if (item.type == TokenType.BLOCK)
			{
				argCount++;
				return new ArgInfo(item.reqArgs, argCount);
			}
			else
				break;
		}

		// No block found: empty items and 0.
		return new ArgInfo(new ArrayList<ParseItem>(), 0);
	}

	/**
	 * Get optional arguments (defined in []). Returns empty list/0 if command
	 * does not provide any optional argument.
	 * @param items Parse items to process
	 * @param index Index of command to test for optional arguments.
	 * @param isSpaceCountFree If true, spaces are added to the returned parse items.
	 * @return List of parse items. Empty list if none available
	 */
	public static ArgInfo getOptArgs(List<ParseItem> items, int index, boolean isSpaceCountFree)
	{
		List<ParseItem> parseItems = new ArrayList<ParseItem>();

		int argCount = 0;
		// Brackets do not nest: the first R_BRACKET ends the argument, and the count includes both
		// brackets, so "[a]" gives 3.
		boolean insideOptArgsD = false;

		// Command can have spaces(no argument), then opt argument and then required
		// arguments or just the raw argument directly.
		for (int i = index + 1; i < items.size(); i++)
		{
			ParseItem item = items.get(i);

			if (item.type == TokenType.SPACE)
			{
				// A line break ends the search, so nothing on the next line is taken as an
				// argument.
				if (item.value.equals("\n"))
					return new ArgInfo(new ArrayList<ParseItem>(), 0);

				// Leading spaces count even when no optional argument follows, so a block after
				// spaces returns their number.
				argCount++;

				if (isSpaceCountFree)
					parseItems.add(item);
			}
			else if (!insideOptArgsD && item.type == TokenType.BLOCK)
				return new ArgInfo(parseItems, argCount);
			else if (item.type == TokenType.L_BRACKET)
			{
				argCount++;
				insideOptArgsD = true;
			}
			else if (item.type == TokenType.R_BRACKET)
				return new ArgInfo(parseItems, argCount + 1);
			else if (insideOptArgsD)
			{
				parseItems.add(item);
				argCount++;
			}
			else
				return new ArgInfo(new ArrayList<ParseItem>(), 0);
		}

		// Arguments not found
		return new ArgInfo(new ArrayList<ParseItem>(), 0);
	}

	/**
	 * Get number of arguments (optional and required) of command.
	 * @param list Parse items to process
	 * @param index Index of command
	 * @return Number of arguments
	 */
	public static int getArgCount(List<ParseItem> list, int index)
	{
		ParseItem item = list.get(index);
		int argCount = 0;

		// Each search starts at the previous block, which lies at index + argCount; a missing
		// argument adds 0.
		for (int i = 0; i < item.reqArgCount; i++)
		{
			ArgInfo arguments = getReqArgs(list, index + argCount);
			argCount += arguments.argCount;
		}

		return argCount;
	}

	public static int getOptArgCount(List<ParseItem> list, int index)
	{
		// Includes leading spaces and both brackets.
		return getOptArgs(list, index, true).argCount;
	}

	/**
	 * Returns first argument.
	 * @param items Parse items
	 * @param index Index of possible parent item
	 * @return Parse item of argument.
	 */
	public static ParseItem getFirstArg(List<ParseItem> items, int index)
	{
		ArgInfo arguments = getReqArgs(items, index);

		if (arguments.parseItems.size() > 0)
			return arguments.parseItems.get(0);

		return null;
	}

	/**
	 * Indicates whether next parse item is a block, ignoring all possible spaces
	 * (e.g. "\newline    {foo}" -> true).
	 * @param parseItems List to check
	 * @param index Index to check if next parse item is block or not.
	 * @return True if next parse item is block, false otherwise
	 */
	public static boolean isNextBlock(List<ParseItem> parseItems, int index)
	{
		// The search starts at index itself, so callers pass the position after the command.
		for (int i = index; i < parseItems.size(); i++)
		{
			TokenType type = parseItems.get(i).type;

			if (type == TokenType.SPACE)
				continue;
			else if (type == TokenType.BLOCK)
				return true;
			else
				break;
		}

		return false;
	}

	/**
	 * Indicates whether next parse item is a whitespace (SPACE).
	 * @param items Parse items list
	 * @param index Index of next parse item to test.
	 * @return True if next item is whitespace.
	 */
	public static boolean isNextWhitespace(List<ParseItem> items, int index)
	{
		if (index > items.size() - 1)
			return false;

		ParseItem.ParentInfo parentInfo = items.get(index).parentInfo;

		// If current parse item is at end of block and has parent (is inside
		// block), check in parent context for whitespace.
		if (isLastCommandInBlock(items, index) && parentInfo != null)
			return isNextWhitespace(parentInfo.items, parentInfo.index);

		// If current item is command check whether next non command argument
		// is whitespace.
		if (items.get(index).type == TokenType.COMMAND)
		{
			int argCount = Math.max(ParseItemUtility.getReqArgs(items, index).argCount,
				getArgCount(items, index));

			// argCount covers spaces, optional argument and blocks, so the item after the arguments
			// is at index + 1 + argCount and must exist.
			if (index < items.size() - 1 - argCount)
			{
				ParseItem nextNonArg = items.get(index + 1 + argCount);

				if (nextNonArg != null && nextNonArg.type == TokenType.SPACE)
					return true;

				// Once that item exists its type decides, and the next-item test below is skipped.
				return false;
			}
		}

		if (index < items.size() - 1)
		{
			ParseItem nextItem = items.get(index + 1);

			if (nextItem != null && nextItem.type == TokenType.SPACE)
				return true;
		}

		return false;
	}

	/**
	 * Indicates whether command is the last inside block (if any) or root
	 * element.
	 * @param items Parse items to check
	 * @param index Index of parse item
	 * @return True if item is last element in block or root, false otherwise.
	 */
	private static boolean isLastCommandInBlock(List<ParseItem> items, int index)
	{
		// Means item is last element in root.
		if (index == items.size() - 1)
			return true;

		// If next item is outside this block.
		ParseItem item = items.get(index);

		// Counts one item per required argument directly after the command; spaces or an optional
		// argument in between make this false.
		if (item.type == TokenType.COMMAND && index + item.reqArgCount == items.size() - 1)
			return true;

		return false;
	}
}
