/*
 * Turns a list of parsed LaTeX-style items (text, spaces, blocks, math and commands) into a flat
 * list of display items for later layout. processParseItem is called once per top-level position;
 * it inserts paragraph breaks, then hands math to the math generator and commands and blocks to
 * extractDisplayItems. extractDisplayItems recurses through blocks, environments, headings and
 * command arguments, and calls processSimpleItem for commands with a fixed output. Each call
 * returns how many following items its arguments used up, plus, through ExtractedStyle, the font
 * state that later siblings in the same block inherit. Section, list and footnote counters and the
 * list depths live in instance fields across calls, and the caller's environments list is pushed
 * and popped as a stack; reset restores the counters between runs.
 */
package dorberix.verbnox.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import dorberix.verbnox.generator.Command;
import dorberix.verbnox.generator.DisplayItem;
import dorberix.verbnox.generator.DisplayItemFactory;
import dorberix.verbnox.generator.ListUtility;
import dorberix.verbnox.generator.MaketitleGenerator;
import dorberix.verbnox.generator.figure.ImageGenerator;
import dorberix.verbnox.generator.math.MathGenerator;
import dorberix.verbnox.generator.minipage.MinipageGenerator;
import dorberix.verbnox.generator.tabular.TableGenerator;
import dorberix.verbnox.generator.verb.VerbGenerator;
import dorberix.verbnox.generator.verb.VerbItem;
import dorberix.verbnox.lexer.TokenType;
import dorberix.verbnox.pdf.PdfState;
import dorberix.verbnox.utility.Constant;
import dorberix.verbnox.utility.MetaInfo;
import dorberix.verbnox.utility.NumberUtility;
import dorberix.verbnox.utility.VerbnoxMessage;
import dorberix.verbtex.common.utility.StringUtility;

/**
 * Keeps document-wide counters (section numbers, list depths, footnote number) between calls, so
 * one instance must process one document's items in order.
 */
public class ParseItemProcessor {

    /**
     * Result of processSimpleItem: isProcessed says whether the item matched a known simple case,
     * and argCount is how many items after it the caller must skip.
     */
    public static class SimpleItemInfo {
        public boolean isProcessed = false;
        public int argCount = 0;
        /**
         * Builds the result in one call so each branch of processSimpleItem can return in a single
         * line.
         */
        public static SimpleItemInfo create(boolean isP, int count) {
            SimpleItemInfo info = new SimpleItemInfo();
            info.isProcessed = isP;
            info.argCount = count;
            return info;
        }
    }

    /**
     * Result of extractDisplayItems: argCount is the number of following items consumed, and the
     * style fields are the font state after the item. A block loop feeds this state into the next
     * sibling, so a switch such as \bfseries that passes the supported-command check makes every
     * later item in that block bold.
     */
    public static class ExtractedStyle {
        public int argCount;
        public float fontSize;
        public DisplayItem.FontFace fontFace;
        public boolean isBold;
        public boolean isItalic;
        public ExtractedStyle(int ac, float fs, DisplayItem.FontFace ff, boolean isB, boolean isI) {
            argCount = ac;
            fontSize = fs;
            fontFace = ff;
            isBold = isB;
            isItalic = isI;
        }
    }

    /**
     * Only stores the generators that handle whole environments or special commands; all counters
     * start from their field initialisers, which match what reset sets.
     */
    public ParseItemProcessor(TableGenerator tg, ImageGenerator ig, MathGenerator mg,
                              MaketitleGenerator mtg, VerbGenerator vg, MinipageGenerator  minip) {
        tableGenerator = tg;
        imageGenerator = ig;
        mathGenerator = mg;
        maketitleGenerator = mtg;
        verbGenerator = vg;
        minipageGenerator = minip;
    }

    /**
     * Clears section, list and footnote numbering and the list levels for a new run.
     */
    public void reset() {
        sectionNumber = 0;
        subSectionNumber = 0;
        subSubSectionNumber = 0;
        listItemCount = 0;
        itemizeLevel = 0;
        enumerateLevel = 0;
        // Fresh maps drop any level entries left by lists that were never closed in an earlier
        // run.
        itemizeNumberMap = new HashMap<>();
        enumerateNumberMap = new HashMap<>();
        // Starts at 1, so the first \footnote of a run is numbered 1.
        footNoteNumber = 1;
    }

    /**
     * Adds a warning to the shared PdfState.messages list, tagged with this class as the location
     * and with the item's source info; processing continues afterwards.
     */
    private static void warn(String str, MetaInfo mi) {
        PdfState.messages.add(new VerbnoxMessage(str, VerbnoxMessage.Level.Warn, VerbnoxMessage.Location.ParseItemProcessor, mi));
    }

    /**
     * Looks back from pos across SPACE items on the same line and reports whether the first
     * non-space item is a COMMAND. A newline SPACE item stops the search with false, and so does
     * reaching the start of the list. For example, in "\textbf {x}" the block is attached to
     * \textbf.
     */
    private boolean isBlockAfterCommand(List<ParseItem> parseItems, int pos) {
        int i = pos - 1;
        ParseItem p = null;
        while (i >= 0) {
            p = parseItems.get(i);
            if (p.type != TokenType.SPACE)
                break;
            if (p.value.equals("\n"))
                return false;
            i--;
        }
        // Every earlier item was a same-line space, or pos was 0, so there is no command to attach
        // to; p is only read after this check.
        if (i < 0)
            return false;
        return p.type == TokenType.COMMAND;
    }

    /**
     * Two consecutive newline SPACE items mean a blank line, the paragraph break of the source.
     */
    private boolean isDoubleNewline(ParseItem p1, ParseItem p2) {
        return p1.type == TokenType.SPACE &&
                p1.value.equals("\n") &&
                p2.type == TokenType.SPACE &&
                p2.value.equals("\n");
    }

    /**
     * Returns true only for the four numbered heading commands and false for null.
     */
    private boolean isSectionalHeadingCommand(String cmd) {
        if (cmd == null)
            return false;
        var sectionTypes = Arrays.asList("\\chapter", "\\section", "\\subsection", "\\subsubsection");
        return sectionTypes.contains(cmd);
    }


    /**
     * Handles the item at pos with the default style (10, default face, not bold or italic). It
     * returns the argument count reported by the handler, which the caller uses to advance past
     * items that were already consumed; text, spaces and blocks report 0.
     */
    public int processParseItem(List<DisplayItem> displayItems,
                                List<ParseItem> parseItems,
                                int pos,
                                List<String> environments) {
        int result;
        var p = parseItems.get(pos);

        // Starts a new paragraph when the two items just before pos form a blank line and the last
        // display item is Text or Math. Example: TEXT, "\n", "\n", TEXT puts the second TEXT at
        // pos 3, so an IndentLine goes in before it. At least three items must come before pos,
        // and a blank line after a heading or a format item adds nothing.
        if (parseItems.size() >= 3 &&
                pos >= 3 &&
                isDoubleNewline(parseItems.get(pos - 1), parseItems.get(pos - 2)) &&
                displayItems.size() > 0 &&
                ((displayItems.get(displayItems.size() - 1).type == DisplayItem.Type.Text) ||
                (displayItems.get(displayItems.size() - 1).type == DisplayItem.Type.Math))) {
            // \noindent at a paragraph start gives a plain NewLine instead of an indented line;
            // the command itself still goes through the COMMAND branch below.
            if (p.type == TokenType.COMMAND && p.value.equals("\\noindent")) {
                var di = new DisplayItem(DisplayItem.Type.Format);
                di.formatType = DisplayItem.FormatType.NewLine;
                displayItems.add(di);
            } else {
                var di = new DisplayItem(DisplayItem.Type.Format);
                di.formatType = DisplayItem.FormatType.IndentLine;
                displayItems.add(di);
            }
        }

        // Text and bracket tokens become text items in the default style; the bracket characters
        // are printed as they stand. These types then fall through to result 0.
        if (p.type == TokenType.TEXT || p.type == TokenType.L_BRACKET || p.type == TokenType.R_BRACKET) {
            var isNextWhite = ParseItemUtility.isNextWhitespace(parseItems, pos);
            displayItems.add(DisplayItemFactory.createText(p.value, isNextWhite));
        }
        if (p.type == TokenType.MATH) {
            result = mathGenerator.create(parseItems, pos, displayItems, environments);
        } else if (p.type == TokenType.BLOCK) {
            // A block right after a command is that command's argument and was already rendered
            // when the command was handled, so nothing is emitted here and nothing is skipped.
            if (isBlockAfterCommand(parseItems, pos)) {
                result = 0;
            } else {
                    // A free-standing block is rendered with the default style and parentIsBlock
                    // true, so a style switch inside it applies to the rest of that block.
                    var items = new ArrayList<DisplayItem>();
                    extractDisplayItems(parseItems, pos, items, 10, DisplayItem.FontFace.Default,
                            false, false,
                            ParseItemUtility.isNextWhitespace(parseItems, pos),
                            true, environments);
                    displayItems.addAll(items);
                    result = 0;
            }
        } else {
            // parentIsBlock is false here, so a command that processSimpleItem does not handle
            // renders its own required arguments; the returned argCount lets the caller skip them.
            if (p.type == TokenType.COMMAND) {
                var items = new ArrayList<DisplayItem>();
                var convertedDisplayItemInfo = extractDisplayItems(parseItems, pos,
                        items, 10, DisplayItem.FontFace.Default,
                            false, false,
                            ParseItemUtility.isNextWhitespace(parseItems, pos), false,
                            environments);
                displayItems.addAll(items);
                result = convertedDisplayItemInfo.argCount;
            } else
                result = 0;
        }
        return result;
    }

    /**
     * Recursive core that renders the item at pos with the inherited style. It adds display items
     * to the given list and returns the number of following items it consumed at this level,
     * together with the style in effect afterwards. parentIsBlock tells whether the item is a
     * direct child of a block, which changes how unhandled commands treat their arguments.
     */
    public ExtractedStyle extractDisplayItems(List<ParseItem> parseItems, int pos, List<DisplayItem> displayItems,
                                         float fontSize, DisplayItem.FontFace fontFace, boolean isBold, boolean isItalic,
                                              boolean isNextWhitespace,
                                         boolean parentIsBlock, List<String> environments) {
        var p = parseItems.get(pos);
        // Spaces emit nothing; spacing is carried by the isNextWhitespace flag of the neighbouring
        // text items.
        if (p.type == TokenType.SPACE)
            return new ExtractedStyle(0, fontSize, fontFace, isBold, isItalic);

        if (p.type == TokenType.BLOCK) {
            var extractedStyle = new ExtractedStyle(0, fontSize, fontFace, isBold, isItalic);
            // The step skips the child itself plus the items it consumed: a child reporting
            // argCount 2 at index 1 moves the loop to index 4. Each child starts from the style
            // the previous child returned.
            for (int i = 0; i < p.reqArgs.size(); i += extractedStyle.argCount + 1) {
                var arg = p.reqArgs.get(i);
                // Records the enclosing list and position on each child before rendering it.
                arg.parentInfo = new ParseItem.ParentInfo(parseItems, pos);
                var isNextWhite = ParseItemUtility.isNextWhitespace(p.reqArgs, i);
                extractedStyle = extractDisplayItems(p.reqArgs, i, displayItems, extractedStyle.fontSize,
                        extractedStyle.fontFace, extractedStyle.isBold, extractedStyle.isItalic,
                        isNextWhite, true, environments);
            }
            return extractedStyle;
        }

        // Items without a value cannot be matched against any command name, so they are reported,
        // emit nothing and consume nothing.
        if (p.value == null) {
            warn("Parse item " + p.type + " has value not set. Ignore it.", p.metaInfo);
            return new ExtractedStyle(0, fontSize, fontFace, isBold, isItalic);
        }

        // getText with true reads the environment name from the required argument and tells how
        // many items it spans. The name is pushed before the dispatch below, so generators and
        // later \item or \includegraphics handling already see the new environment on top of the
        // stack.
        if (p.value.equals("\\begin") || p.value.equals("\\end")) {
            var textInfo = ParseItemUtility.getText(parseItems, pos, true);
            var label = textInfo.text;
            int argCount = textInfo.argCount;
            if (p.value.equals("\\begin"))
                environments.add(label);
            if (p.value.equals("\\end"))
                EnvUtility.leaveEnv(label, environments, displayItems);

            // Both ends of a titlepage force a page break, so its content gets pages of its own.
            if (p.value.equals("\\begin") && label.equals("titlepage")) {
                var di = new DisplayItem(DisplayItem.Type.Format);
                di.formatType = DisplayItem.FormatType.PageBreak;
                displayItems.add(di);
            } else if (p.value.equals("\\end") && label.equals("titlepage")) {
                var di = new DisplayItem(DisplayItem.Type.Format);
                di.formatType = DisplayItem.FormatType.PageBreak;
                displayItems.add(di);
            } else if (p.value.equals("\\begin") && label.equals("flushleft")) {
                var di = new DisplayItem(DisplayItem.Type.Format);
                di.formatType = DisplayItem.FormatType.FlushLeft;
                displayItems.add(di);
            } else if (p.value.equals("\\end") && label.equals("flushleft")) {
                var di = new DisplayItem(DisplayItem.Type.Format);
                di.formatType = DisplayItem.FormatType.FlushNone;
                displayItems.add(di);
            } else if (p.value.equals("\\begin") && label.equals("flushright")) {
                var di = new DisplayItem(DisplayItem.Type.Format);
                di.formatType = DisplayItem.FormatType.FlushRight;
                displayItems.add(di);
            } else if (p.value.equals("\\end") && label.equals("flushright")) {
                var di = new DisplayItem(DisplayItem.Type.Format);
                di.formatType = DisplayItem.FormatType.FlushNone;
                displayItems.add(di);
            } else if (p.value.equals("\\begin") && label.equals("figure")) {
                // The figure generator's return value replaces the name's count as the number of
                // items to skip.
                argCount= imageGenerator.processFigureBlock(parseItems, pos, displayItems, environments);
            } else if (p.value.equals("\\end") && label.equals("figure")) {
                //no action yet
            } else if (p.value.equals("\\begin") && label.equals("table")) {
                argCount = tableGenerator.processTableBlock(parseItems, pos, displayItems, environments);
            } else if (p.value.equals("\\end") && label.equals("table")) {
                //no action yet
            } else if (p.value.equals("\\begin") && label.equals("tabular")) {
                // tabular and array use the same processTabular call with the same flag.
                argCount = tableGenerator.processTabular(parseItems, pos, displayItems, environments, true);
            } else if (p.value.equals("\\end") && label.equals("tabular")) {
                //no action yet
            } else if (p.value.equals("\\begin") && label.equals("array")) {
                argCount = tableGenerator.processTabular(parseItems, pos, displayItems, environments, true);
            } else if (p.value.equals("\\end") && label.equals("array")) {
                //no action yet
            } else if (p.value.equals("\\begin") && label.equals("minipage")) {
                argCount = minipageGenerator.processMinipage(parseItems, pos, displayItems, environments, true);
            } else if (p.value.equals("\\end") && label.equals("minipage")) {
                //no action yet
            } else if (p.value.equals("\\begin") && label.equals("quotation") || p.value.equals("\\begin") && label.equals("quote")) {
                displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.QuoteBlockStart));
            } else if (p.value.equals("\\end") && label.equals("quotation") || p.value.equals("\\end") && label.equals("quote")) {
                displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.QuoteBlockStop));
            } else if (p.value.equals("\\begin") && (label.equals("math") || label.equals("equation") || label.equals("displaymath"))) {
                // The three display-math environments go to the same generator as inline math, and
                // its count replaces the name's count.
                argCount = mathGenerator.create(parseItems, pos, displayItems, environments);
            } else if (p.value.equals("\\end") && (label.equals("math") || label.equals("equation") || label.equals("displaymath"))) {
                //no action yet
            } else if (p.value.equals("\\begin") && label.equals("abstract")) {
                // The abstract heading is a bold 10 text item whose wording comes from
                // PdfState.textAbstract, framed by title start and stop markers with a BigSkip
                // before the stop.
                displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.AbstractStart));
                displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.AbstractTitleStart));
                displayItems.add(DisplayItemFactory.createText(PdfState.textAbstract, 10, DisplayItem.FontFace.Default, true, false, false));
                displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.BigSkip));
                displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.AbstractTitleStop));
            } else if (p.value.equals("\\end") && label.equals("abstract")) {
                displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.AbstractStop));
            } else if (p.value.equals("\\begin") && label.equals("center")) {
                displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.CenterBlockStart));
            } else if (p.value.equals("\\end") && label.equals("center")) {
                displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.CenterBlockStop));
            } else if (p.value.equals("\\begin") && label.equals("itemize")) {
                // Marks the new depth in the map with 0 and then goes one level deeper. An outer
                // list stores key 0 and sets the level to 1; a nested one stores key 1 and sets
                // the level to 2. processListItem reads the entry at level minus 1. Clearing
                // listItemCount keeps the first \item from getting a ListItemSkip.
                displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.ListStart));
                itemizeNumberMap.put(itemizeLevel, 0);
                itemizeLevel++;
                listItemCount = 0;
            } else if (p.value.equals("\\end") && label.equals("itemize")) {
                displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.ListStop));
                // Only the depth is lowered and the map entry stays. listItemCount is a single
                // counter for all depths, so the next \item of the outer list gets no
                // ListItemSkip.
                itemizeLevel--;
                listItemCount = 0;
            } else if (p.value.equals("\\begin") && label.equals("enumerate")) {
                displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.ListStart));
                // Same scheme as itemize, but processListItem increments this map's entry for each
                // item, so it holds the last number used at that depth.
                enumerateNumberMap.put(enumerateLevel, 0);
                enumerateLevel++;
                listItemCount = 0;
            } else if (p.value.equals("\\end") && label.equals("enumerate")) {
                displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.ListStop));
                enumerateLevel--;
                listItemCount = 0;
            } else if (p.value.equals("\\begin") && label.equals("description")) {
                displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.ListDescriptionStart));
                listItemCount = 0;
            } else if (p.value.equals("\\end") && label.equals("description")) {
                displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.ListDescriptionStop));
                listItemCount = 0;
            } else {
                // An unknown environment is reported and its whole body is skipped. The scan
                // starts at the \begin itself and counts items up to the \end with the same name,
                // then adds the items of that \end's argument. Example: \begin at 10, the matching
                // \end at 15 with a one-item name: positions 10 to 14 give 5, plus 1 makes 6, so
                // the caller skips 11 to 16. Without a matching \end the scan runs to the end of
                // the list and skips everything after \begin.
                if (p.value.equals("\\begin")) {
                    warn("Command \\begin{" + label + "} not supported yet.", p.metaInfo);
                    // skip everything up to the matching \end of the unsupported environment
                    argCount = 0;
                    while (pos < parseItems.size()) {
                        var p2 = parseItems.get(pos);
                        if (p2.type == TokenType.COMMAND && p2.value.equals("\\end")) {
                            textInfo = ParseItemUtility.getText(parseItems, pos, true);
                            if (textInfo.text.equals(label)) {
                                // The matching \end is handled here rather than reached later, so
                                // the pushed name has to be left at this point.
                                EnvUtility.leaveEnv(textInfo.text, environments, displayItems);
                                argCount += textInfo.argCount;
                                break;
                            }
                        }
                        pos++;
                        argCount++;
                    }
                    return new ExtractedStyle(argCount, fontSize, fontFace, isBold, isItalic);
                }
            }
            // Known environments report the count from the name argument or from their generator;
            // the style passes through unchanged.
            return new ExtractedStyle(argCount, fontSize, fontFace, isBold, isItalic);
        }
        if (p.type == TokenType.COMMAND) {
            // Any command missing from Constant.SUPPORTED_COMMANDS stops here, so every command
            // handled further down, including those in processSimpleItem, must also be listed
            // there. Deprecated ones get a warning that lists the alternatives; others get a
            // warning that shows their argument text when there is any.
            if (!Arrays.asList(Constant.SUPPORTED_COMMANDS).contains(p.value)) {
                Optional<Command.Deprecated> dc = Arrays.stream(Command.deprecated).filter(c -> c.cmd.equals(p.value)).findFirst();
                if (dc.isPresent())
                    warn("Command " + p.value + " deprecated. Please use one of the following: " + String.join(", ", dc.get().alternatives) + ".", p.metaInfo);
                else {
                    var textInfo = ParseItemUtility.getText(parseItems, pos, true);
                    if (textInfo.text.length() > 0)
                        warn("Command " + p.value + "{" + textInfo.text + "} not supported yet.", p.metaInfo);
                    else
                        warn("Command " + p.value + " not supported yet. No text available. Ignore.", p.metaInfo);
                }
                // An unsupported command emits nothing, and its p.reqArgCount following items are
                // skipped so their content is not printed as loose text.
                return new ExtractedStyle(p.reqArgCount, fontSize, fontFace, isBold, isItalic);
            } else if (p.value.equals("\\caption")) {
                // The argument is rendered between caption markers. Each argument item starts from
                // the caption's own style rather than the style returned by the previous sibling.
                // i += argCount together with the loop's i++ steps past items a child consumed.
                displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.CaptionStart));
                ArgInfo reqArgInfo = ParseItemUtility.getReqArgs(parseItems, pos);
                boolean isNextWhite;
                for (int i = 0; i < reqArgInfo.parseItems.size(); i++) {
                    reqArgInfo.parseItems.get(i).parentInfo = new ParseItem.ParentInfo(parseItems, pos);
                    isNextWhite = ParseItemUtility.isNextWhitespace(reqArgInfo.parseItems, i);
                    ExtractedStyle extractedStyle = extractDisplayItems(reqArgInfo.parseItems, i,
                            displayItems, fontSize, fontFace, isBold, isItalic, isNextWhite, false, environments);
                    i += extractedStyle.argCount;
                }
                displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.CaptionStop));
                // Returns the whole argument's count so the caller skips the argument items
                // already rendered here.
                return new ExtractedStyle(reqArgInfo.argCount, fontSize, fontFace, isBold, isItalic);
            } else if (p.value.equals("\\footnote")) {
                // The number is read before the counter moves, so after reset the first footnote
                // is 1 and the next is 2.
                final int fn = footNoteNumber;
                footNoteNumber++;
                // The marker in the text keeps the current style. A second copy in the default 10
                // style opens the footnote body, and the argument is rendered into di.footNote
                // instead of the main list.
                var di = DisplayItemFactory.createText(fn + "", fontSize, fontFace, isBold, isItalic,
                        ParseItemUtility.isNextWhitespace(parseItems, pos));
                di.isFootnoteNumber = true;
                di.footNoteNumber = fn;
                var footnoteNumberItem = DisplayItemFactory.createText(fn + "", 10, DisplayItem.FontFace.Default,
                        false, false, false);
                footnoteNumberItem.isFootnoteNumber = true;
                di.footNote.add(footnoteNumberItem);
                ArgInfo reqArgInfo = ParseItemUtility.getReqArgs(parseItems, pos);
                boolean isNextWhite;
                for (int i = 0; i < reqArgInfo.parseItems.size(); i++) {
                    reqArgInfo.parseItems.get(i).parentInfo = new ParseItem.ParentInfo(parseItems, pos);
                    isNextWhite = ParseItemUtility.isNextWhitespace(reqArgInfo.parseItems, i);
                    ExtractedStyle extractedStyle = extractDisplayItems(reqArgInfo.parseItems, i,
                            di.footNote, fontSize, fontFace, isBold, isItalic, isNextWhite, false, environments);
                    i += extractedStyle.argCount;
                }
                // The marker goes into the main list only after its body has been filled.
                displayItems.add(di);
                return new ExtractedStyle(reqArgInfo.argCount, fontSize, fontFace, isBold, isItalic);
            } else if (p.value.equals("\\centerline") || p.value.equals("\\fbox") ) {
                ArgInfo reqArgInfo = ParseItemUtility.getReqArgs(parseItems, pos);
                boolean isNextWhite;
                for (int i = 0; i < reqArgInfo.parseItems.size(); i++) {
                    reqArgInfo.parseItems.get(i).parentInfo = new ParseItem.ParentInfo(parseItems, pos);
                    isNextWhite = ParseItemUtility.isNextWhitespace(reqArgInfo.parseItems, i);
                    ExtractedStyle extractedStyle = extractDisplayItems(reqArgInfo.parseItems, i,
                            displayItems, fontSize, fontFace, isBold, isItalic, isNextWhite, false, environments);
                    i += extractedStyle.argCount;
                }
                return new ExtractedStyle(reqArgInfo.argCount, fontSize, fontFace, isBold, isItalic);
            } else if (p.value.equals("\\paragraph") || p.value.equals("\\subparagraph")) {
                displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.BeforeHeader));
                fontSize = 10;
                isBold = true;
            }
            // Headings share the BeforeHeader, argument and AfterHeader framing. A \chapter also
            // forces a page break and uses 20.7, but gets no number prefix.
            if (p.value.equals("\\chapter") || p.value.equals("\\section") ||
                    p.value.equals("\\subsection") || p.value.equals("\\subsubsection")) {
                displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.BeforeHeader));
                if (p.value.equals("\\chapter")) {
                    displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.PageBreak));
                    fontSize = 20.7f;
                }
                if (p.value.equals("\\section")) {
                    fontSize = 14.4f;
                    if (!p.isStarred) {
                        // The prefix is built from the counter plus one before the counter moves,
                        // and the lower levels are reset. After two sections the next \section
                        // prints "3 ", and its first \subsection prints "3.1 ". A starred heading
                        // keeps every counter unchanged.
                        String prefix = (sectionNumber + 1) + " ";
                        sectionNumber++;
                        subSectionNumber = 0;
                        subSubSectionNumber = 0;
                        // The number prefix is always bold at the heading size and uses the
                        // heading command's own next-whitespace flag.
                        displayItems.add(DisplayItemFactory.createText(prefix, 14.4f, fontFace, true, isItalic, isNextWhitespace));
                    }
                }
                if (p.value.equals("\\subsection")) {
                    fontSize = 12.0f;
                    if (!p.isStarred) {
                        String prefix = sectionNumber + "." + (subSectionNumber + 1) + " ";
                        subSectionNumber++;
                        subSubSectionNumber = 0;
                        displayItems.add(DisplayItemFactory.createText(prefix, 12.0f, fontFace, true, isItalic, isNextWhitespace));
                    }
                }
                if (p.value.equals("\\subsubsection")) {
                    fontSize = 10;
                    if (!p.isStarred) {
                        // With section 2 and subsection 2 current, the first \subsubsection prints
                        // "2.2.1 ".
                        String prefix = (sectionNumber) + "." + subSectionNumber + "." + (subSubSectionNumber + 1) + " ";
                        subSubSectionNumber++;
                        displayItems.add(DisplayItemFactory.createText(prefix, 10, fontFace, true, isItalic, isNextWhitespace));
                    }
                }
                ArgInfo reqArgInfo = ParseItemUtility.getReqArgs(parseItems, pos);
                boolean isNextWhite;
                // The heading text is forced bold at the heading size, whatever the inherited
                // style was.
                for (int i = 0; i < reqArgInfo.parseItems.size(); i++) {
                    reqArgInfo.parseItems.get(i).parentInfo = new ParseItem.ParentInfo(parseItems, pos);
                    isNextWhite = ParseItemUtility.isNextWhitespace(reqArgInfo.parseItems, i);
                    ExtractedStyle extractedStyle = extractDisplayItems(reqArgInfo.parseItems, i,
                            displayItems, fontSize, fontFace, true, isItalic, isNextWhite, false, environments);
                    i += extractedStyle.argCount;
                }
                displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.AfterHeader));
                // Reports bold and the heading size, so inside a block these carry on to later
                // siblings.
                return new ExtractedStyle(reqArgInfo.argCount, fontSize, fontFace, true, isItalic);
            }
        }

        // These switches change only local copies of the style. They reach later content through
        // the argument rendering below or, inside a block, through the returned ExtractedStyle.
        // Each command name matches at most one size line.
        if (p.value.equals("\\bfseries"))
            isBold = true;

        if (p.value.equals("\\HUGE"))
            fontSize = 29.9f;

        if (p.value.equals("\\Huge"))
            fontSize = 24.9f;

        if (p.value.equals("\\huge"))
            fontSize = 20.7f;

        if (p.value.equals("\\LARGE"))
            fontSize = 17.3f;

        if (p.value.equals("\\Large"))
            fontSize = 14.4f;

        if (p.value.equals("\\large"))
            fontSize = 12f;

        if (p.value.equals("\\small"))
            fontSize = 9.0f;

        if (p.value.equals("\\footnotesize"))
            fontSize = 8.0f;

        if (p.value.equals("\\scriptsize"))
            fontSize = 7.0f;

        if (p.value.equals("\\ssmall"))
            fontSize = 6.0f;

        if (p.value.equals("\\tiny"))
            fontSize = 5.0f;

        if (p.value.equals("\\textbf"))
            isBold = true;

        // Face and italic go into separate locals so the parameters stay unchanged for the nested
        // calls.
        DisplayItem.FontFace ff = fontFace;
        if (p.value.equals("\\texttt"))
            ff = DisplayItem.FontFace.Typewriter;

        boolean isIt = isItalic;
        if (p.value.equals("\\textit") || p.value.equals("\\em") || p.value.equals("\\emph"))
            isIt = true;

        // \normalsize goes back to 10, the same size processParseItem starts with.
        if (p.value.equals("\\normalsize"))
            fontSize = 10.0f;

        // The adjusted style is used for leaf commands as well, so for example \verb is unaffected
        // while text in the current run is not.
        var simpleItemInfo = processSimpleItem(parseItems, pos, displayItems, fontSize, ff, isBold, isIt,
                ParseItemUtility.isNextWhitespace(parseItems, pos), environments);

        // Commands such as \textbf that set a style but render nothing themselves are handled
        // here. Outside a block, the command renders its own required arguments with the new
        // style. Inside a block, nothing is rendered and 0 is returned, so the argument items are
        // handled by the block loop as the next siblings with the new style.
        if (!simpleItemInfo.isProcessed) {
            if (!parentIsBlock) {
                ArgInfo reqArgInfo = ParseItemUtility.getReqArgs(parseItems, pos);
                // Each argument item is tried as a simple item first. Commands recurse as
                // non-block items and skip their p.reqArgCount items, and blocks recurse as
                // blocks. Spaces and any other types are passed over.
                for (int i = 0; i < reqArgInfo.parseItems.size(); i++) {
                    var p2 = reqArgInfo.parseItems.get(i);
                    p2.parentInfo = new ParseItem.ParentInfo(parseItems, pos);
                    boolean isNextWhite = ParseItemUtility.isNextWhitespace(reqArgInfo.parseItems, i);
                    simpleItemInfo = processSimpleItem(reqArgInfo.parseItems, i,
                            displayItems, fontSize, ff, isBold, isIt, isNextWhite, environments);
                    if (simpleItemInfo.isProcessed)
                        i += simpleItemInfo.argCount;
                    else if (p2.type == TokenType.COMMAND && reqArgInfo.parseItems.size() > 0) {
                        extractDisplayItems(reqArgInfo.parseItems, i,
                                displayItems, fontSize, ff, isBold, isIt, isNextWhitespace, false, environments);
                        i += p2.reqArgCount;
                    } else if (p2.type == TokenType.BLOCK) {
                        extractDisplayItems(reqArgInfo.parseItems, i,
                                displayItems, fontSize, ff, isBold, isIt, isNextWhitespace, true, environments);
                    }
                }
                // Returns the command's full argument count, e.g. \textbf{x} makes the caller skip
                // the argument already rendered in bold.
                return new ExtractedStyle(ParseItemUtility.getArgCount(parseItems, pos), fontSize, ff, isBold, isIt);
            } else {
                return new ExtractedStyle(simpleItemInfo.argCount, fontSize, ff, isBold, isIt);
            }
        }
        return new ExtractedStyle(simpleItemInfo.argCount, fontSize, ff, isBold, isIt);
    }

    /**
     * Handles items whose output needs no style propagation: text, math and a fixed set of
     * commands. It returns isProcessed false for anything else so extractDisplayItems can fall
     * back to its generic handling. Each branch reports how many following items its arguments
     * occupy.
     */
    private SimpleItemInfo processSimpleItem(List<ParseItem> parseItems, int pos, List<DisplayItem> displayItems,
                                             float fontSize, DisplayItem.FontFace fontFace, boolean isBold, boolean isItalic,
                                             boolean isNextWhitespace, List<String> environments) {
        var p = parseItems.get(pos);
        // Text keeps the style it was given and consumes nothing.
        if (p.type == TokenType.TEXT) {
            DisplayItem displayItem = DisplayItemFactory.createText(p.value, fontSize, fontFace, isBold, isItalic, isNextWhitespace);
            displayItems.add(displayItem);
            return SimpleItemInfo.create(true, 0);
        }
        if (p.type == TokenType.MATH) {
            int argCount = mathGenerator.create(parseItems, pos, displayItems, environments);
            return SimpleItemInfo.create(true, argCount);
        }

        if (p.type == TokenType.COMMAND) {
            if (p.value.equals("\\verb")) {
                // The verb generator returns the literal text and how many items it spans. An
                // empty result adds nothing, but lookAhead is still skipped. The whitespace check
                // looks just past the last consumed item, and the text is always 10 typewriter,
                // whatever the current style.
                VerbItem verbItem = verbGenerator.create(parseItems, pos);
                if (verbItem.text != null && verbItem.text.length() > 0) {
                    var displayItem = DisplayItemFactory.createText(verbItem.text, 10, DisplayItem.FontFace.Typewriter,
                            false, false, ParseItemUtility.isNextWhitespace(parseItems, pos + verbItem.lookAhead));
                    displayItems.add(displayItem);
                }
                return SimpleItemInfo.create(true, verbItem.lookAhead);
            }

             if (p.value.equals("\\maketitle")) {
                // The maketitle generator adds the title block itself; only the command's own
                // argument count is skipped.
                maketitleGenerator.processMaketitle(parseItems, pos, displayItems, environments);
                return SimpleItemInfo.create(true, ParseItemUtility.getArgCount(parseItems, pos));
            }

            if (p.value.equals("\\smallskip")) {
                var di = DisplayItemFactory.createFormat(DisplayItem.FormatType.SmallSkip);
                displayItems.add(di);
                return SimpleItemInfo.create(true, ParseItemUtility.getArgCount(parseItems, pos));
            }

            if (p.value.equals("\\medskip")) {
                displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.MedSkip));
                return SimpleItemInfo.create(true, ParseItemUtility.getArgCount(parseItems, pos));
            }

            if (p.value.equals("\\bigskip")) {
                displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.BigSkip));
                return SimpleItemInfo.create(true, ParseItemUtility.getArgCount(parseItems, pos));
            }

            if (p.value.equals("\\linebreak") || p.value.equals("\\newline")) {
                displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.NewLine));
                return SimpleItemInfo.create(true, ParseItemUtility.getArgCount(parseItems, pos));
            }

            if (p.value.equals("\\underline")) {
                // The argument's text from getText becomes a single underlined item in the current
                // style.
                var textInfo = ParseItemUtility.getText(parseItems, pos, true);
                var displayItem = DisplayItemFactory.createText(textInfo.text, fontSize, fontFace, isBold, isItalic, isNextWhitespace);
                displayItem.hasUnderline = true;
                displayItems.add(displayItem);
                return SimpleItemInfo.create(true, textInfo.argCount);
            }

            // \par starts an indented line, like a blank line after text in processParseItem.
            if (p.value.equals("\\par")) {
                var di = DisplayItemFactory.createFormat(DisplayItem.FormatType.IndentLine);
                displayItems.add(di);
                return SimpleItemInfo.create(true, ParseItemUtility.getArgCount(parseItems, pos));
            }

            if (p.value.equals("\\pagebreak") || p.value.equals("\\newpage") || p.value.equals("\\clearpage")) {
                var di = DisplayItemFactory.createFormat(DisplayItem.FormatType.PageBreak);
                displayItems.add(di);
                return SimpleItemInfo.create(true, ParseItemUtility.getArgCount(parseItems, pos));
            }

            if (p.value.equals("\\textbackslash")) {
                // A following argument is printed right after the backslash. The item is flagged
                // as not followed by whitespace, unlike most text items here, which take the
                // caller's flag.
                var textInfo = ParseItemUtility.getText(parseItems, pos, true);
                var displayItem = DisplayItemFactory.createText("\\" + textInfo.text,
                        fontSize, fontFace, isBold, isItalic, false);
                displayItems.add(displayItem);
                return SimpleItemInfo.create(true, textInfo.argCount);
            }

            if (p.value.equals("\\ldots")) {
                // "..." is joined to the text of any following argument, e.g. \ldots{} gives just
                // the three dots.
                var textInfo = ParseItemUtility.getText(parseItems, pos, true);
                var displayItem = DisplayItemFactory.createText("..." + textInfo.text,
                        fontSize, fontFace, isBold, isItalic, false);
                displayItems.add(displayItem);
                return SimpleItemInfo.create(true, textInfo.argCount);
            }

            // Escaped braces and the other escaped characters below become their literal character
            // in the current style.
            if (p.value.equals("\\{")) {
                var displayItem = DisplayItemFactory.createText("{", fontSize, fontFace, isBold, isItalic, isNextWhitespace);
                displayItems.add(displayItem);
                return SimpleItemInfo.create(true, ParseItemUtility.getArgCount(parseItems, pos));
            }

            if (p.value.equals("\\}")) {
                var displayItem = DisplayItemFactory.createText("}", fontSize, fontFace, isBold, isItalic, isNextWhitespace);
                displayItems.add(displayItem);
                return SimpleItemInfo.create(true, ParseItemUtility.getArgCount(parseItems, pos));
            }

            if (p.value.equals("\\includegraphics")) {
                // getText with true reads the file name and with false the optional argument,
                // which is passed on as the options text. isInEnvironment searches the whole
                // stack, so an image in a figure is wrapped in block markers even when another
                // environment is nested inside the figure. The final flag is true only outside
                // figures.
                var textInfo = ParseItemUtility.getText(parseItems, pos, true);
                var optionsInfo = ParseItemUtility.getText(parseItems, pos, false);
                boolean isFigure = isInEnvironment(environments, "figure");
                if (isFigure)
                    displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.BlockStart));
                DisplayItem displayItem =
                        DisplayItemFactory.createImage(textInfo.text, PdfState.basePath, optionsInfo.text,
                                ParseItemUtility.isNextWhitespace(parseItems, pos), !isFigure);
                displayItems.add(displayItem);
                if (isFigure)
                    displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.BlockStop));
                return SimpleItemInfo.create(true, textInfo.argCount);
            }

            if (p.value.equals("\\label")) {
                var textInfo = ParseItemUtility.getText(parseItems, pos, true);
                DisplayItem displayItem = DisplayItemFactory.createLabel(textInfo.text);
                displayItems.add(displayItem);
                return SimpleItemInfo.create(true, textInfo.argCount);
            }

            if (p.value.equals("\\item")) {
                // Every item but the first in a list is preceded by a ListItemSkip.
                if (listItemCount > 0) {
                    var itemSkip = DisplayItemFactory.createFormat(DisplayItem.FormatType.ListItemSkip);
                    displayItems.add(itemSkip);
                }
                processListItem(displayItems, parseItems, pos, fontSize, fontFace, isBold, isItalic, isNextWhitespace, environments);
                listItemCount++;
                // Only the optional label is skipped; the item's body comes next as ordinary
                // sibling items.
                return SimpleItemInfo.create(true, ParseItemUtility.getOptArgCount(parseItems, pos));
            }

            if (p.value.equals("\\blindtext") || p.value.equals("\\lipsum")) {
                final String loremIpsum = ("Lorem ipsum dolor sit amet,\n" +
                        "consectetuer adipiscing elit. Ut purus elit, vestibulum ut, placerat ac, adipiscing\n" +
                        "vitae, felis. Curabitur dictum gravida mauris. Nam arcu libero,\n" +
                        "nonummy eget, consectetuer id, vulputate a, magna. Donec vehicula augue\n" +
                        "eu neque. Pellentesque habitant morbi tristique senectus et netus et\n" +
                        "malesuada fames ac turpis egestas. Mauris ut leo. Cras viverra metus\n" +
                        "rhoncus sem. Nulla et lectus vestibulum urna fringilla ultrices. Phasellus\n" +
                        "eu tellus sit amet tortor gravida placerat. Integer sapien est, iaculis in,\n" +
                        "pretium quis, viverra ac, nunc. Praesent eget sem vel leo ultrices bibendum.\n" +
                        "Aenean faucibus. Morbi dolor nulla, malesuada eu, pulvinar at,\n" +
                        "mollis ac, nulla. Curabitur auctor semper nulla. Donec varius orci eget\n" +
                        "risus. Duis nibh mi, congue eu, accumsan eleifend, sagittis quis, diam.\n"+
                        "Duis eget orci sit amet orci dignissim rutrum.").replace("\n", " ");
                // Each word becomes its own text item marked as followed by whitespace, so the
                // layout can break lines between words.
                String[] loremWords = loremIpsum.split(" ");
                for (String s : loremWords)
                    displayItems.add(DisplayItemFactory.createText(s, fontSize, fontFace, isBold, isItalic, true));
                return SimpleItemInfo.create(true, ParseItemUtility.getArgCount(parseItems, pos));
            }

            if (p.value.equals("\\centering")) {
                var di = DisplayItemFactory.createFormat(DisplayItem.FormatType.CenterScopeStart);
                // The scope start records the innermost environment, or null at top level.
                di.environment = getEnvironment(environments);
                displayItems.add(di);
                return SimpleItemInfo.create(true, ParseItemUtility.getArgCount(parseItems, pos));
            }

            if (p.value.equals("\\vspace")) {
                    var di = DisplayItemFactory.createFormat(DisplayItem.FormatType.VSpace);
                    var textInfo = ParseItemUtility.getText(parseItems, pos, true);
                    try {
                        // Only the number of the parsed value is used; the unit is not applied
                        // here. If parsing throws, a warning is logged and the VSpace item is
                        // still added with its default padding.
                        var nu = NumberUtility.getNumberUnit(textInfo.text);
                        di.padding = nu.number;
                    } catch (Exception e) {
                        warn("Could not parse \\vspace{...} argument: " + e.getMessage() + ".", p.metaInfo);
                    }
                    displayItems.add(di);
                    return SimpleItemInfo.create(true, textInfo.argCount);
            }

            if (p.value.equals("\\vfill")) {
                // A flexible fill cannot be expressed here, so a fixed BigSkip is used and a
                // warning is logged.
                warn("Command \\vfill not supported. Treat as \\bigskip.", p.metaInfo);
                displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.BigSkip));
                return SimpleItemInfo.create(true, ParseItemUtility.getArgCount(parseItems, pos));
            }

            if (p.value.equals("\\and")) {
                // \and, used between authors, becomes a line break.
                DisplayItem di = DisplayItemFactory.createFormat(DisplayItem.FormatType.NewLine);
                displayItems.add(di);
                return SimpleItemInfo.create(true, ParseItemUtility.getArgCount(parseItems, pos));
            }

            if (p.value.equals("\\LaTeX")) {
                var di = DisplayItemFactory.createText("LaTeX", fontSize, fontFace, isBold, isItalic, isNextWhitespace);
                displayItems.add(di);
                return SimpleItemInfo.create(true, ParseItemUtility.getArgCount(parseItems, pos));
            }

            if (p.value.equals("\\\\")) {
                displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.NewLine));
                return SimpleItemInfo.create(true, ParseItemUtility.getArgCount(parseItems, pos));
            }

            if (p.value.equals("\\ref")) {
                // The reference key text is emitted as it stands with isRef set.
                var textInfo = ParseItemUtility.getText(parseItems, pos, true);
                var displayItem = DisplayItemFactory.createText(textInfo.text, fontSize, fontFace,
                        isBold, isItalic, isNextWhitespace);
                displayItem.isRef = true;
                displayItems.add(displayItem);
                return SimpleItemInfo.create(true, textInfo.argCount);
            }

            if (p.value.equals("\\bibliography") || p.value.equals("\\printbibliography")) {
                var textInfo = ParseItemUtility.getText(parseItems, pos, true);
                // The heading text comes from PdfState.textReferences, bold at 14.4. The command's
                // argument is read only to know how many items to skip.
                var displayItem =
                        DisplayItemFactory.createText(PdfState.textReferences, 14.4f, fontFace,
                                true, isItalic, isNextWhitespace);
                displayItem.isBibliography = true;
                displayItems.add(displayItem);
                return SimpleItemInfo.create(true, textInfo.argCount);
            }

            if (p.value.equals("\\cite")) {
                // The citation key text is emitted as it stands with isCite set.
                var textInfo = ParseItemUtility.getText(parseItems, pos, true);
                var displayItem =
                        DisplayItemFactory.createText(textInfo.text, fontSize, fontFace,
                                isBold, isItalic, isNextWhitespace);
                displayItem.isCite = true;
                displayItems.add(displayItem);
                return SimpleItemInfo.create(true, textInfo.argCount);
            }

            if (p.value.equals("\\ ")) {
                var di = DisplayItemFactory.createText(" ", fontSize, fontFace, isBold, isItalic, isNextWhitespace);
                displayItems.add(di);
                return SimpleItemInfo.create(true, ParseItemUtility.getArgCount(parseItems, pos));
            }

            if (p.value.equals("\\\"")) {
                // Nothing is emitted here. The next parse item is changed in place by
                // StringUtility.replaceFirstUmlaut, and its changed text is rendered when that
                // item is reached. At the end of the list nothing happens.
                int pos2 = pos + 1;
                if (pos2 < parseItems.size()) {
                    var p2 = parseItems.get(pos2);
                    StringUtility.replaceFirstUmlaut(p2);
                }
                return SimpleItemInfo.create(true, ParseItemUtility.getArgCount(parseItems, pos));
            }

            if (p.value.equals("\\title")) {
                // \title, \author, \date, \setlength and \renewcommand are passed to
                // CommandUtility and add no display items here.
                CommandUtility.processTitle(parseItems, pos);
                return SimpleItemInfo.create(true, ParseItemUtility.getArgCount(parseItems, pos));
            }

            if (p.value.equals("\\author")) {
                CommandUtility.processAuthor(parseItems, pos);
                return SimpleItemInfo.create(true, ParseItemUtility.getArgCount(parseItems, pos));
            }

            if (p.value.equals("\\date")) {
                CommandUtility.processDate(parseItems, pos);
                return SimpleItemInfo.create(true, ParseItemUtility.getArgCount(parseItems, pos));
            }

            if (p.value.equals("\\setlength")) {
                CommandUtility.processSetLength(parseItems, pos);
                return SimpleItemInfo.create(true, ParseItemUtility.getArgCount(parseItems, pos));
            }

            if (p.value.equals("\\ss")) {
                var textInfo = ParseItemUtility.getText(parseItems, pos, true);
                // Prepends the sharp s (U+00DF) to the following argument's text, with the same
                // no-trailing-space flag as \textbackslash.
                var displayItem = DisplayItemFactory.createText("\u00df" + textInfo.text, fontSize,
                        fontFace, isBold, isItalic, false);
                displayItems.add(displayItem);
                return SimpleItemInfo.create(true, textInfo.argCount);
            }

            if (p.value.equals("\\%")) {
                var displayItem = DisplayItemFactory.createText("%", fontSize, fontFace, isBold, isItalic, isNextWhitespace);
                displayItems.add(displayItem);
                return SimpleItemInfo.create(true, ParseItemUtility.getArgCount(parseItems, pos));
            }

            if (p.value.equals("\\_")) {
                var displayItem = DisplayItemFactory.createText("_", fontSize, fontFace, isBold, isItalic, isNextWhitespace);
                displayItems.add(displayItem);
                return SimpleItemInfo.create(true, ParseItemUtility.getArgCount(parseItems, pos));
            }

            if (p.value.equals("\\#")) {
                var displayItem = DisplayItemFactory.createText("#", fontSize, fontFace, isBold, isItalic, isNextWhitespace);
                displayItems.add(displayItem);
                return SimpleItemInfo.create(true, ParseItemUtility.getArgCount(parseItems, pos));
            }

            if (p.value.equals("\\$")) {
                var displayItem = DisplayItemFactory.createText("$", fontSize, fontFace, isBold, isItalic, isNextWhitespace);
                displayItems.add(displayItem);
                return SimpleItemInfo.create(true, ParseItemUtility.getArgCount(parseItems, pos));
            }

            if (p.value.equals("\\&")) {
                var displayItem = DisplayItemFactory.createText("&", fontSize, fontFace, isBold, isItalic, isNextWhitespace);
                displayItems.add(displayItem);
                return SimpleItemInfo.create(true, ParseItemUtility.getArgCount(parseItems, pos));
            }

            if (p.value.equals("\\renewcommand")) {
                CommandUtility.processRenewcommand(parseItems, pos);
                return SimpleItemInfo.create(true, ParseItemUtility.getArgCount(parseItems, pos));
            }
        }
        return SimpleItemInfo.create(false, 0);
    }

    /**
     * Emits a ListItem marker and then the label text. The label comes from the \item's optional
     * argument or, by default, a bullet, and is adjusted by the innermost environment and depth.
     * Only the top of the environment stack counts, so an \item whose innermost environment is not
     * a list keeps the default label.
     */
    private void processListItem(List<DisplayItem> displayItems, List<ParseItem> parseItems, int pos,
                                 float fontSize, DisplayItem.FontFace fontFace, boolean isBold, boolean isItalic,
                                 boolean isNextWhitespace, List<String> environments) {
        var di = DisplayItemFactory.createFormat(DisplayItem.FormatType.ListItem);
        displayItems.add(di);
        var textInfo = ParseItemUtility.getText(parseItems, pos, false);
        String itemLabel = null;
        // An empty optional argument falls back to the bullet (U+2022).
        if (textInfo.text.length() > 0)
            itemLabel = textInfo.text;
        else
            itemLabel = "\u2022";
        DisplayItem.CustomType customType = DisplayItem.CustomType.ListItem;

        // Depth 1 keeps the bullet, depths 2 to 4 use U+2013, U+2217 and U+00B7, and deeper levels
        // keep the bullet. An explicit optional label always wins.
        if (isInCurrentEnvironment(environments, "itemize")) {
            var number = itemizeNumberMap.get(itemizeLevel - 1);
            if (number != null) {
                if (itemizeLevel == 2)
                    itemLabel = "\u2013";
                if (itemizeLevel == 3)
                    itemLabel = "\u2217";
                if (itemizeLevel == 4)
                    itemLabel = "\u00b7";
            }
            if (textInfo.text.length() > 0)
                itemLabel = textInfo.text;
        } else if (isInCurrentEnvironment(environments, "enumerate")) {
            // The stored value is the last number used at this depth. The second item of an outer
            // list reads 1 and prints "2.". At depth 2 the label becomes the
            // ListUtility.toLowerCaseLetter result in parentheses, at depth 3 a lowercase roman
            // numeral with a dot, and at depth 4 an uppercase letter with a dot.
            var number = enumerateNumberMap.get(enumerateLevel - 1);
            if (number != null) {
                itemLabel = (number + 1) + ".";
                if (enumerateLevel == 2) {
                    String ch = ListUtility.toLowerCaseLetter(number + 1);
                    if (ch != null)
                        itemLabel = "(" + ch.toLowerCase() + ")";
                }
                if (enumerateLevel == 3) {
                    String ch = ListUtility.toRoman(number + 1);
                    if (ch != null)
                        itemLabel = ch.toLowerCase() + ".";
                }
                if (enumerateLevel == 4) {
                    String ch = ListUtility.toLowerCaseLetter(number + 1);
                    if (ch != null)
                        itemLabel = ch.toUpperCase() + ".";
                }
                // The counter advances even when an explicit label replaces the number, so later
                // items keep counting. With no map entry (number null) the label stays the bullet
                // or the explicit text.
                enumerateNumberMap.put(enumerateLevel - 1, number + 1);
            }
            if (textInfo.text.length() > 0)
                itemLabel = textInfo.text;
        } else if (isInCurrentEnvironment(environments, "description")) {
            // Description terms are printed bold with a trailing space added when missing, and
            // without the ListItem custom type.
            if (!textInfo.text.endsWith(" "))
                itemLabel = itemLabel + " ";
            customType = DisplayItem.CustomType.None;
            isBold = true;
        }

        // stripLeading removes leading whitespace from the label; the caller's whitespace flag
        // decides the space after it.
        var displayItem = DisplayItemFactory.createText(itemLabel.stripLeading(), fontSize, fontFace, isBold, isItalic, isNextWhitespace);
        displayItem.customType = customType;
        displayItems.add(displayItem);
    }

    /**
     * True only when env is the innermost open environment; an empty stack gives false.
     */
    private boolean isInCurrentEnvironment(List<String> environments, String env) {
        return environments.size() > 0 && environments.get(environments.size() - 1).equals(env);
    }

    /**
     * True when env is open at any depth of the stack.
     */
    private boolean isInEnvironment(List<String> environments, String env) {
        for (String e : environments) {
            if (e.equals(env))
                return true;
        }
        return false;
    }

    /**
     * Returns the innermost open environment, or null when none is open.
     */
    private String getEnvironment(List<String> environments) {
        if (environments.size() > 0)
            return environments.get(environments.size() - 1);
        return null;
    }

    /**
     * Last section and subsection numbers used; a \section resets the lower two and a \subsection
     * resets subSubSectionNumber.
     */
    private int sectionNumber = 0;
    private int subSectionNumber = 0;
    private int subSubSectionNumber = 0;
    /**
     * Number of items seen in the current list. It is one counter for all depths and is cleared
     * whenever any list begins or ends.
     */
    private int listItemCount = 0;
    /**
     * Current nesting depth of each list type; 0 means outside any such list.
     */
    private int itemizeLevel = 0;
    private int enumerateLevel = 0;
    /**
     * Maps depth index (level minus 1) to a number. For itemize only the presence of the entry is
     * checked; for enumerate it holds the last item number used at that depth.
     */
    private HashMap<Integer, Integer> itemizeNumberMap = new HashMap<>();
    private HashMap<Integer, Integer> enumerateNumberMap = new HashMap<>();
    /**
     * Number the next \footnote will get.
     */
    private int footNoteNumber = 1;
    /**
     * Generators given to the constructor, which handle whole environments or special commands and
     * report how many items they consumed.
     */
    private final TableGenerator tableGenerator;
    private final ImageGenerator imageGenerator;
    private final MathGenerator mathGenerator;
    private final MaketitleGenerator maketitleGenerator;
    private final VerbGenerator verbGenerator;
    private final MinipageGenerator minipageGenerator;

}
