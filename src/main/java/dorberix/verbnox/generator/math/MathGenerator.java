/*
 * Turns a run of parsed math tokens into nested display items for the PDF page, starting at a `$`,
 * `\(`, `\[` or a `\begin` of a math, equation or displaymath environment. create opens a centered
 * block for display math and passes control to createRec. createRec walks the tokens, puts
 * characters and symbol commands into the current list or into the super- or subscript list of the
 * previous item, and recurses into braces and into \frac and \sqrt arguments. One ExtInfo is
 * shared by the whole recursion, so a script started before a brace or command carries into the
 * nested call. When createRec reaches the closing math token, it wraps everything gathered into
 * one math display item and closes the block if needed.
 */
package dorberix.verbnox.generator.math;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import dorberix.verbnox.generator.DisplayItem;
import dorberix.verbnox.generator.DisplayItemFactory;
import dorberix.verbnox.generator.DisplayItemUtility;
import dorberix.verbnox.lexer.TokenType;
import dorberix.verbnox.parser.ArgInfo;
import dorberix.verbnox.parser.ParseItem;
import dorberix.verbnox.parser.ParseItemProcessor;
import dorberix.verbnox.parser.ParseItemUtility;
import dorberix.verbnox.parser.TextInfo;
import dorberix.verbnox.pdf.PdfState;
import dorberix.verbnox.utility.Injector;
import dorberix.verbnox.utility.MetaInfo;
import dorberix.verbnox.utility.VerbnoxMessage;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;

public class MathGenerator {
    private static final ILogger logger = LogManager.getLogger();

    /**
     * Static table of command-to-symbol mappings shared by every instance. Each constructor call
     * reads math.txt and appends its entries, and a lookup takes the first match.
     */
    private static final List<MathItem> mathItems = new ArrayList<>();
    private final DisplayItemUtility displayItemUtility;

    /**
     * The symbol table is filled here, so commands are only resolved after a generator has been
     * constructed.
     */
    public MathGenerator(Context context, DisplayItemUtility displayItemUtility) {
        this.displayItemUtility = displayItemUtility;
        readCommandsFromFile(context);
    }

    /**
     * Warnings go to the shared PdfState message list, not the logger, and are tagged with the
     * token's source location.
     */
    private static void warn(String message, MetaInfo metaInfo) {
        PdfState.messages.add(new VerbnoxMessage(message, VerbnoxMessage.Level.Warn, VerbnoxMessage.Location.MathGenerator, metaInfo));
    }

    /**
     * parseItemIndex must point at the opening token, and the value from createRec is returned.
     * For `$x$` with the opening MATH token at index 0, it returns 2, which is the index distance
     * to the closing token.
     */
    public int create(List<ParseItem> parseItems, int parseItemIndex, List<DisplayItem> destNewPage, List<String> cssDefs) {
        if (!isMathInline(parseItems, parseItemIndex)) {
            DisplayItem displayItem = DisplayItemFactory.createFormat(DisplayItem.FormatType.CenteredBlockStart);
            destNewPage.add(displayItem);
        }

        // Parsing starts just after the opening token, and for an environment the extra offset of
        // 1 also skips the item that follows `\begin`. A fresh list and a fresh ExtInfo give this
        // top-level call its own collected items and script state.
        return createRec(parseItems, parseItemIndex + 1, getMathType(parseItems, parseItemIndex) == MathType.Command ? 1 : 0, destNewPage, new ArrayList<>(), cssDefs, DisplayItem.CustomType.None, false, new ExtInfo());
    }

    /**
     * Picks where the next items go: the super- or subscript list of lastItem while a script is
     * pending, otherwise destList. If nothing came before the `^` or `_`, lastItem is null and the
     * items fall back into destList.
     */
    private List<DisplayItem> getList(SuperSubScriptType superSubScriptType, List<DisplayItem> destList, DisplayItem lastItem) {
        if (superSubScriptType == SuperSubScriptType.Single_Super || superSubScriptType == SuperSubScriptType.Block_Super) {
            if (lastItem != null) {
                return lastItem.superScript;
            }
        } else if (superSubScriptType == SuperSubScriptType.Single_Sub || superSubScriptType == SuperSubScriptType.Block_Sub) {
            if (lastItem != null) {
                return lastItem.subScript;
            }
        }
        return destList;
    }

    /**
     * Items are read at parseItemIndex + parseItemOffset, and the offset moves past every token
     * and argument consumed. Returns 0 when the list runs out, which is the normal case for nested
     * calls on braces or arguments. Returns a positive offset only when a closing math token ends
     * the run.
     */
    private int createRec(List<ParseItem> parseItems, int parseItemIndex, int parseItemOffset, List<DisplayItem> destNewPage, List<DisplayItem> destList, List<String> cssDefs, DisplayItem.CustomType customType, boolean emph, ExtInfo extInfo) {
        int superFlag;
        ParseItemProcessor parseItemProcessor = Injector.inject(ParseItemProcessor.class);
        // Holds the item that a `^` or `_` attaches to. It stays set across iterations until the
        // next script marker.
        DisplayItem lastItem = null;

        while (parseItemIndex + parseItemOffset < parseItems.size()) {
            superFlag = 0;
            ParseItem parseItem = parseItems.get(parseItemIndex + parseItemOffset);
            boolean isNextWhiteSpace = ParseItemUtility.isNextWhitespace(parseItems, parseItemIndex + parseItemOffset);
            MathType mathType = getMathType(parseItems, parseItemIndex + parseItemOffset);
            // A MATH token, or a `\begin`/`\end` of a math environment, ends the run, and the
            // collected destList becomes one math item on the page. A closing MATH token adds 1 to
            // the offset so that it counts as consumed; an `\end` command does not.
            if (mathType != MathType.None) {
                DisplayItem displayItem = DisplayItemFactory.createMath();
                displayItem.isNextWhitespace = ParseItemUtility.isNextWhitespace(parseItems, parseItemIndex + parseItemOffset);
                displayItem.math = new MathInfo(destList);
                destNewPage.add(displayItem);

                if (!isMathInline(parseItems, parseItemIndex + parseItemOffset)) {
                    DisplayItem blockStop = DisplayItemFactory.createFormat(DisplayItem.FormatType.CenteredBlockStop);
                    destNewPage.add(blockStop);
                }

                return parseItemOffset + (mathType == MathType.Command ? 0 : 1);
            }

            if (parseItem.type == TokenType.SUPER_SCRIPT) {
                extInfo.superSubScriptType = SuperSubScriptType.Single_Super;
                // If a brace follows, the script becomes a block script, so every item of the
                // brace goes into it. Otherwise only the next single character goes there.
                if (ParseItemUtility.isNextBlock(parseItems, parseItemIndex + parseItemOffset + 1)) {
                    extInfo.superSubScriptType = SuperSubScriptType.Block_Super;
                }
                // +1 marks raised items and -1 marks lowered ones. The value is passed to each
                // created item and reset to 0 when the script ends.
                extInfo.mathPosition = +1;
                if (destList.size() > 0) {
                    lastItem = destList.get(destList.size() - 1);
                }
            } else if (parseItem.type == TokenType.SUB_SCRIPT) {
                extInfo.superSubScriptType = SuperSubScriptType.Single_Sub;
                if (ParseItemUtility.isNextBlock(parseItems, parseItemIndex + parseItemOffset + 1)) {
                    extInfo.superSubScriptType = SuperSubScriptType.Block_Sub;
                }
                extInfo.mathPosition = -1;
                if (destList.size() > 0) {
                    lastItem = destList.get(destList.size() - 1);
                }
            } else if (parseItem.type == TokenType.TEXT
                    || parseItem.type == TokenType.PIPE
                    || parseItem.type == TokenType.L_BRACKET
                    || parseItem.type == TokenType.R_BRACKET) {
                // Each character becomes its own display item, classed as letter or other by
                // getTokenType. For `x^ab`, `a` goes into the superscript of `x`, the single
                // script then ends, and `b` goes back into destList.
                for (int i = 0; i < parseItem.value.length(); i++) {
                    if (extInfo.superSubScriptType != SuperSubScriptType.None) {
                        List<DisplayItem> targetList;
                        targetList = getList(extInfo.superSubScriptType, destList, lastItem);
                        DisplayItem displayItem = DisplayItemFactory.createTextMath("" + parseItem.value.charAt(i), getTokenType(parseItem.value.charAt(i)), customType, emph, isNextWhiteSpace, extInfo.mathPosition);
                        displayItem.mathPosition = extInfo.mathPosition;
                        targetList.add(displayItem);
                        // Only a single script ends after one character. A block script stays
                        // active for every character of the brace it came from.
                        if (extInfo.superSubScriptType == SuperSubScriptType.Single_Super || extInfo.superSubScriptType == SuperSubScriptType.Single_Sub) {
                            extInfo.superSubScriptType = SuperSubScriptType.None;
                            extInfo.mathPosition = 0;
                        }
                    } else {
                        destList.add(DisplayItemFactory.createTextMath("" + parseItem.value.charAt(i), getTokenType(parseItem.value.charAt(i)), customType, emph, isNextWhiteSpace, extInfo.mathPosition));
                    }
                }
            } else if (parseItem.type == TokenType.BLOCK) {
                // The nested call writes straight into the chosen list and shares extInfo. So for
                // `x^{ab}`, both letters land in the superscript of `x` with position +1. The
                // state is cleared once the brace is done.
                List<DisplayItem> targetList = getList(extInfo.superSubScriptType, destList, lastItem);
                createRec(parseItem.reqArgs, 0, 0, destNewPage, targetList, cssDefs, customType, emph, extInfo);
                extInfo.superSubScriptType = SuperSubScriptType.None;
                extInfo.mathPosition = 0;
            } else if (parseItem.type == TokenType.COMMAND) {
                // A command after a single `^` or `_` may emit several items, so the script is
                // widened to a block for its whole output. superFlag records this so that the
                // script is cleared afterwards.
                if (extInfo.superSubScriptType == SuperSubScriptType.Single_Super) {
                    extInfo.superSubScriptType = SuperSubScriptType.Block_Super;
                    superFlag = 1;
                }

                if (extInfo.superSubScriptType == SuperSubScriptType.Single_Sub) {
                    extInfo.superSubScriptType = SuperSubScriptType.Block_Sub;
                    superFlag = 1;
                }

                if (parseItem.value.equals("\\begin")) {
                    List<DisplayItem> space = new ArrayList<>();
                    // Nested environments are rendered by the general processor into a temporary
                    // list at a fixed size of 10. Its argCount moves the offset past the
                    // environment's tokens.
                    parseItemOffset += parseItemProcessor.extractDisplayItems(parseItems, parseItemIndex + parseItemOffset, space, 10f, DisplayItem.FontFace.Default,
                            false, false, false, false, cssDefs).argCount;

                    List<DisplayItem> targetList = getList(extInfo.superSubScriptType, destList, lastItem);
                    targetList.addAll(space);
                    if (superFlag == 1) {
                        extInfo.superSubScriptType = SuperSubScriptType.None;
                        extInfo.mathPosition = 0;
                    }
                } else {
                    MathItem mathItem;
                    // An escaped space and escaped braces are mapped here directly rather than
                    // through the symbol table.
                    if (parseItem.value.equals("\\ ")) {
                        mathItem = new MathItem(parseItem.value, " ", MathTokenType.LETTER);
                    } else if (parseItem.value.equals("\\{")) {
                        mathItem = new MathItem(parseItem.value, "{", MathTokenType.OTHER);
                    } else if (parseItem.value.equals("\\}")) {
                        mathItem = new MathItem(parseItem.value, "}", MathTokenType.OTHER);
                    } else if (parseItem.value.equals("\\frac")) {
                        List<DisplayItem> targetList = getList(extInfo.superSubScriptType, destList, lastItem);
                        // fracRec returns how many items its two arguments used, or 0 if it could
                        // not build a fraction. The extra increment then steps over the `\frac`
                        // token itself. continue skips the shared increment at the end of the
                        // loop, so the token is not counted twice.
                        parseItemOffset += fracRec(parseItems, parseItemIndex + parseItemOffset, destNewPage, targetList, cssDefs, customType, emph, extInfo);
                        if (superFlag == 1) {
                            extInfo.superSubScriptType = SuperSubScriptType.None;
                            extInfo.mathPosition = 0;
                        }
                        parseItemOffset++;
                        continue;
                    } else {
                        mathItem = getValueFromCommand(parseItem.value);
                    }

                    if (mathItem != null) {
                        List<DisplayItem> targetList = getList(extInfo.superSubScriptType, destList, lastItem);
                        // A six-character value that starts with a quote holds a code point. The
                        // hex digits after its first two characters are parsed into one char.
                        if (mathItem.value.startsWith("\"") && mathItem.value.length() == 6) {
                            char utf8Value = (char) Integer.parseInt(mathItem.value.substring(2), 16);
                            if (mathItem.cmd.equals("\\sqrt")) {
                                // The root symbol and an empty SqrtRoot slot go into a container.
                                // The slot is filled from an optional argument and the radicand
                                // from the required argument.
                                SqrtInfo sqrtInfo = new SqrtInfo();
                                DisplayItem sqrtContainer = DisplayItemFactory.createContainer();
                                sqrtContainer.sqrt = sqrtInfo;
                                DisplayItem displayItem = DisplayItemFactory.createTextMath("" + utf8Value, mathItem.type, DisplayItem.CustomType.Sqrt, emph, isNextWhiteSpace, extInfo.mathPosition);
                                sqrtContainer.sqrt.items.add(displayItem);
                                displayItem = DisplayItemFactory.createTextMath("", mathItem.type, DisplayItem.CustomType.SqrtRoot, false, false, extInfo.mathPosition);
                                sqrtContainer.sqrt.items.add(displayItem);
                                targetList.add(sqrtContainer);
                                ArgInfo argInfo = ParseItemUtility.getOptArgs(parseItems, parseItemIndex + parseItemOffset, false);
                                if (argInfo.parseItems.size() > 0) {
                                    String sqrtRoot = ParseItemUtility.getText(argInfo.parseItems).text;
                                    displayItem = sqrtContainer.sqrt.items.stream()
                                            .filter(item -> item.customType == DisplayItem.CustomType.SqrtRoot)
                                            .findFirst()
                                            .orElse(null);
                                    if (displayItem != null) {
                                        // The root index is drawn at three quarters of the slot's
                                        // size, so a size of 10 becomes 7.5.
                                        displayItem.fontSize *= 0.75f;
                                        displayItem.value = sqrtRoot;
                                    }
                                    parseItemOffset += argInfo.argCount;
                                }

                                argInfo = ParseItemUtility.getReqArgs(parseItems, parseItemIndex + parseItemOffset);
                                if (argInfo.parseItems.size() > 0) {
                                    // The radicand is rendered with emph set and is appended after
                                    // the symbol and the root slot in the same container list.
                                    createRec(argInfo.parseItems, 0, 0, destNewPage, sqrtContainer.sqrt.items, cssDefs, DisplayItem.CustomType.None, true, extInfo);
                                    parseItemOffset += argInfo.argCount;
                                }
                            } else {
                                DisplayItem displayItem = DisplayItemFactory.createTextMath("" + utf8Value, mathItem.type, DisplayItem.CustomType.None, emph, isNextWhiteSpace, extInfo.mathPosition);
                                targetList.add(displayItem);
                            }
                        } else {
                            DisplayItem displayItem = DisplayItemFactory.createTextMath(mathItem.value, mathItem.type, DisplayItem.CustomType.None, emph, isNextWhiteSpace, extInfo.mathPosition);
                            targetList.add(displayItem);
                        }

                        // A symbol command always ends any pending script, single or block.
                        extInfo.superSubScriptType = SuperSubScriptType.None;
                        extInfo.mathPosition = 0;
                    } else {
                        // Unknown commands produce no output. When the token has required
                        // arguments, those are skipped so that their contents are not read as
                        // math.
                        warn("Command " + parseItem.value + " not supported in math mode. Ignore.", parseItem.metaInfo);
                        if (parseItem.reqArgCount > 0) {
                            parseItemOffset += ParseItemUtility.ignoreReqArgs(parseItems, parseItemIndex + parseItemOffset);
                        }
                        if (superFlag == 1) {
                            extInfo.superSubScriptType = SuperSubScriptType.None;
                            extInfo.mathPosition = 0;
                        }
                    }
                }
            } else if (parseItem.type != TokenType.SPACE) {
                // spaces are skipped in math mode without resetting the script state
                extInfo.superSubScriptType = SuperSubScriptType.None;
                // Any other token type ends a pending script without producing output.
                extInfo.mathPosition = 0;
            }

            parseItemOffset++;
        }

        return 0;
    }

    /**
     * Builds a fraction container from the next two required arguments, rendering each into its
     * own list. Returns the combined argCount of both arguments. If either is empty, it warns and
     * returns 0, leaving the following tokens to the caller's loop. The inSqrt flag only sets
     * hasSqrtLine on the container.
     */
    private int fracRec(List<ParseItem> parseItems, int parseItemIndex, List<DisplayItem> destNewPage, List<DisplayItem> dest, List<String> cssDefs, DisplayItem.CustomType customType, boolean inSqrt, ExtInfo extInfo) {
        ArgInfo argInfo1 = ParseItemUtility.getReqArgs(parseItems, parseItemIndex);
        ArgInfo argInfo2 = ParseItemUtility.getReqArgs(parseItems, parseItemIndex + argInfo1.argCount);
        if (argInfo1.parseItems.size() > 0 & argInfo2.parseItems.size() > 0) {
            FracInfo fracInfo = new FracInfo();
            // The container keeps the nesting depth at which it started, and level is raised while
            // both parts render and lowered again afterwards. So a fraction inside the numerator
            // of a top-level fraction (level 0) gets level 1.
            fracInfo.level = extInfo.level;
            extInfo.level++;
            createRec(argInfo1.parseItems, 0, 0, destNewPage, fracInfo.top, cssDefs, customType, false, extInfo);
            int frac1Offset = argInfo1.argCount;
            createRec(argInfo2.parseItems, 0, 0, destNewPage, fracInfo.bottom, cssDefs, customType, false, extInfo);
            DisplayItem containerItem = DisplayItemFactory.createContainer();
            containerItem.hasSqrtLine = inSqrt;
            containerItem.frac = fracInfo;
            dest.add(containerItem);

            frac1Offset += argInfo2.argCount;
            extInfo.level--;

            return frac1Offset;
        } else {
            warn("Command \\frac has not 2 required arguments. Ignore.", parseItems.get(parseItemIndex).metaInfo);
        }

        return 0;
    }

    /**
     * Characters for which Character.isLetter is true are letters. Digits, operators and brackets
     * are other.
     */
    private static MathTokenType getTokenType(char chr) {
        if (Character.isLetter(chr)) {
            return MathTokenType.LETTER;
        } else {
            return MathTokenType.OTHER;
        }
    }

    /**
     * Linear search over the table. Returns null when the command is unknown, which the caller
     * turns into a warning.
     */
    private static MathItem getValueFromCommand(String cmd) {
        MathItem mathItem = null;
        for (MathItem it : mathItems) {
            if (it.cmd.equals(cmd)) {
                mathItem = it;
                break;
            }
        }

        return mathItem;
    }

    /**
     * Each non-empty line must split on single spaces into exactly two fields; other lines and
     * lines starting with `#` are skipped. A line whose first field starts with `-` sets the token
     * type, letter or other, for the entries below it; the type is letter until the first such
     * line. Any other line maps the command in field two to the value in field one.
     */
    private static void readCommandsFromFile(Context context) {
        try (BufferedReader br = new BufferedReader(new InputStreamReader(context.getAssets().open("math.txt"), StandardCharsets.UTF_8))) {
            MathTokenType currentMathTokenType = MathTokenType.LETTER;
            String line;
            while ((line = br.readLine()) != null) {
                if (line.length() > 0) {
                    String[] splitted = line.split(" ");
                    if (splitted.length == 2 && !splitted[0].startsWith("#")) {
                        if (splitted[0].startsWith("-")) {
                            if (splitted[1].equals("letter")) {
                                currentMathTokenType = MathTokenType.LETTER;
                            } else if (splitted[1].equals("other")) {
                                currentMathTokenType = MathTokenType.OTHER;
                            }
                        } else {
                            mathItems.add(new MathItem(splitted[1], splitted[0], currentMathTokenType));
                        }
                    }
                }
            }
        } catch (IOException e) {
            // A read failure is logged and leaves the table with whatever was read so far, so
            // later lookups fail with warnings.
            logger.error(e, "[readCommandsFromFile] Could not read file: " + e.getMessage() + ".");
        }
    }

    /**
     * `\begin` and `\end` count only when the text read from them is math, equation or
     * displaymath. Other environments return None and are handled as ordinary commands.
     */
    private static MathType getMathType(List<ParseItem> parseItems, int parseItemIndex) {
        ParseItem parseItem = parseItems.get(parseItemIndex);

        if (parseItem.type == TokenType.MATH) {
            return MathType.Simple;
        } else if (parseItem.type == TokenType.COMMAND) {
            TextInfo textInfo = ParseItemUtility.getText(parseItems, parseItemIndex, true);
            if (parseItem.value.equals("\\begin") || parseItem.value.equals("\\end")) {
                if ((textInfo.text.equals("math") || textInfo.text.equals("equation") || textInfo.text.equals("displaymath"))) {
                    return MathType.Command;
                }
            }
        }
        return MathType.None;
    }

    /**
     * Display math is `\[`, `\]` and the equation and displaymath environments. Everything else,
     * including tokens that are not math at all, is treated as inline.
     */
    private static boolean isMathInline(List<ParseItem> parseItems, int parseItemIndex) {
        ParseItem parseItem = parseItems.get(parseItemIndex);

        if (parseItem.value.equals("$") || parseItem.value.equals("\\(") || parseItem.value.equals("\\)")) {
            return true;
        } else if (parseItem.value.equals("\\[") || parseItem.value.equals("\\]")) {
            return false;
        } else if (parseItem.type == TokenType.COMMAND) {
            TextInfo textInfo = ParseItemUtility.getText(parseItems, parseItemIndex, true);
            if (parseItem.value.equals("\\begin") || parseItem.value.equals("\\end")) {
                if (textInfo.text.equals("math")) {
                    return true;
                } else if (textInfo.text.equals("equation") || textInfo.text.equals("displaymath")) {
                    return false;
                }
            }
        }

        return true;
    }

    private enum MathType {None, Simple, Command}

    private enum SuperSubScriptType {None, Single_Super, Block_Super, Single_Sub, Block_Sub}

    public enum MathTokenType {LETTER, OTHER}

    /**
     * Mutable script and nesting state, shared by reference through every recursive call of one
     * create run.
     */
    private class ExtInfo {
        public SuperSubScriptType superSubScriptType = SuperSubScriptType.None;
        public int mathPosition = 0;
        public int level = 0;
    }
}
