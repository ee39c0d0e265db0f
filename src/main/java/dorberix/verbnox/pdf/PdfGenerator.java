/*
 * Turns a LaTeX project into a PDF file. generate picks the main .tex file, lexes and parses it,
 * and builds display items from the parse result. It then swaps \ref and \cite placeholders for
 * numbers, splices a numbered bibliography into the item list, and measures the items. generatePDF
 * fills lines greedily up to PdfState.textWidth and passes them to LineFlusher; block items go
 * straight to CanvasProxy, which draws everything at the end before the file is written. Progress
 * goes to the Android Handler as steps 1 to 6. Layout state is shared through static PdfState and
 * three flags on this instance, and generate resets all of it before each run.
 */
package dorberix.verbnox.pdf;

import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import dorberix.verbnox.bib.lexer.TokenTypeBib;
import dorberix.verbnox.bib.parser.BibtexEntry;
import dorberix.verbnox.bib.parser.BibtexField;
import dorberix.verbnox.bib.parser.ParseItemBib;
import dorberix.verbnox.generator.DisplayItem;
import dorberix.verbnox.generator.DisplayItemFactory;
import dorberix.verbnox.generator.DisplayItemGenerator;
import dorberix.verbnox.generator.DisplayItemUtility;
import dorberix.verbnox.generator.figure.ImageGenerator;
import dorberix.verbnox.generator.math.FracInfo;
import dorberix.verbnox.generator.math.MathInfo;
import dorberix.verbnox.generator.tabular.TableGenerator;
import dorberix.verbnox.lexer.Lexer;
import dorberix.verbnox.lexer.Token;
import dorberix.verbnox.parser.ParseItem;
import dorberix.verbnox.parser.ParseItemProcessor;
import dorberix.verbnox.parser.Parser;
import dorberix.verbnox.proxy.CanvasProxy;
import dorberix.verbnox.utility.Constant;
import dorberix.verbnox.utility.Injector;
import dorberix.verbnox.utility.VerbnoxMessage;
import dorberix.verbtex.backend.model.GeneratePdfData;
import dorberix.verbtex.backend.model.TextData;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;

/**
 * Collaborators come in through the constructor. The mutable flags below carry layout state from
 * one display item to the next inside the loop in generatePDF.
 */
public class PdfGenerator {
    private static final ILogger logger = LogManager.getLogger();

    private final PaintUtility paintUtility;
    private final PdfUtility pdfUtility;
    private final DisplayItemUtility displayItemUtility;

    // other
    private final LineFlusher lineFlusher;
    private final ImageGenerator imageGenerator;
    private final TableGenerator tableGenerator;
    private final ParseItemProcessor parseItemProcessor;
    private final CanvasProxy canvasProxy;

    // temp
    private boolean isInIndentMode = false;
    /**
     * Counts the lines wrapped since the last ListItem or BibtexItem while indent mode is on. Any
     * line with index above 0 gets 24 extra left padding, which gives each entry a hanging indent.
     */
    private int indentModeLineIndex = 0;
    /**
     * Set when a block, caption, list, quote, abstract or bibliography ends. The next Text item
     * then gets 12 of vertical space above it, and the flag is cleared again.
     */
    private boolean isAfterBlock = false;

    public PdfGenerator(PaintUtility paintUtility,
                        PdfUtility pdfUtility,
                        DisplayItemUtility displayItemUtility,
                        LineFlusher lineFlusher,
                        TableGenerator tableGenerator,
                        ParseItemProcessor parseItemProcessor,
                        ImageGenerator imageGenerator,
                        CanvasProxy canvasProxy) {

        this.paintUtility = paintUtility;
        this.pdfUtility = pdfUtility;
        this.displayItemUtility = displayItemUtility;
        this.lineFlusher = lineFlusher;
        this.tableGenerator = tableGenerator;
        this.parseItemProcessor = parseItemProcessor;
        this.imageGenerator = imageGenerator;
        this.canvasProxy = canvasProxy;
    }

    /**
     * Clears only the layout flags kept on this instance; generate() calls it with the other
     * resets.
     */
    public void reset() {
        isInIndentMode = false;
        indentModeLineIndex = 0;
        isAfterBlock = false;
    }

    /**
     * Adds an Info-level message, tagged with this generator's location, to the static
     * PdfState.messages list.
     */
    private void info(String msg) {
        PdfState.messages.add(new VerbnoxMessage(msg, VerbnoxMessage.Level.Info, VerbnoxMessage.Location.PdfGenerator));
    }

    private void warn(String msg) {
        PdfState.messages.add(new VerbnoxMessage(msg, VerbnoxMessage.Level.Warn, VerbnoxMessage.Location.PdfGenerator));
    }

    /**
     * Reports progress. what carries the step number (1 to 6 in generate) and obj carries its
     * label. The handler must be non-null, since it is dereferenced directly.
     */
    private void sendMessage(Handler handler, int step, String msg) {
        Message message = handler.obtainMessage();
        message.what = step;
        message.obj = msg;
        handler.sendMessage(message);
    }

    /**
     * Runs the whole pipeline and returns the file that generatePDF wrote. Throws when the tex
     * list yields no main file. Each numbered step is reported before its work starts.
     */
    public File generate(GeneratePdfData generatePdfData,
                         File fontDirectory,
                         File pdfFile,
                         Handler handler) throws Exception {
        sendMessage(handler, 1, "Gather data");

        // reset first
        reset();
        // Every collaborator and the static PdfState are cleared before parsing. The reference map
        // and bibtex list read later must only hold data from this run.
        parseItemProcessor.reset();
        imageGenerator.reset();
        tableGenerator.reset();
        PdfState.reset(fontDirectory);
        canvasProxy.reset();

        // get main tex file
        TextData mainTexFile = getMainTexFile(generatePdfData.tex);
        // getMainTexFile returns null only for an empty list. A last file whose text is null is
        // still returned, and its null text then goes to the lexer.
        if (mainTexFile == null) {
            throw new Exception("[generate] No main file found.");
        }
        String texFileName = mainTexFile.id;
        String texFileText = mainTexFile.text;
        // The parser gets the full lists of .tex and .bib files, not only the main file's text.
        ProjectInfo projectInfo = new ProjectInfo();
        projectInfo.texFiles = generatePdfData.tex;
        projectInfo.bibFiles = generatePdfData.bibFiles;
        info("Main .tex file: " + texFileName + ".");

        // tokenize
        sendMessage(handler, 2, "Tokenize data");
        Lexer lexer = new Lexer();
        List<Token> tokens = lexer.tokenize(texFileText);

        sendMessage(handler, 3, "Parse data");
        Parser parser = new Parser(texFileName);
        List<ParseItem> parseData = parser.parse(tokens, projectInfo);

        // generate text data
        sendMessage(handler, 4, "Generate display items");
        // A new DisplayItemGenerator is created on each run, so it holds no state from earlier
        // documents.
        DisplayItemGenerator displayItemGenerator = Injector.create(DisplayItemGenerator.class);
        List<DisplayItem> displayItems = displayItemGenerator.generate(parseData);

        // fix references
        sendMessage(handler, 5, "Fix references");
        // Collects cited entries in order of first citation; bibCounter hands out their numbers
        // starting at 1.
        List<BibtexEntry> finalBibtexList = new ArrayList<>();
        int bibCounter = 1;
        for (DisplayItem displayItem : displayItems) {
            if (displayItem.isRef) {
                // A \ref resolves to its refNumber. A missing key, or a key mapped to null,
                // renders as "?".
                if (PdfState.referenceMap.containsKey(displayItem.value)) {
                    RefInfo refInfo = PdfState.referenceMap.get(displayItem.value);
                    displayItem.value = refInfo == null ? "?" : "" + refInfo.refNumber;
                } else {
                    displayItem.value = "?";
                }
            }
            // A \cite matches the first entry whose reference equals the value, ignoring case.
            // number 0 means the entry is not yet numbered, so entries must start at 0. Example:
            // cites b, a, b give b [1], a [2], and the second b reuses [1].
            if (displayItem.isCite) {
                boolean citeFound = false;
                for (BibtexEntry bibtex : PdfState.bibtex) {
                    if (bibtex.getReference().equalsIgnoreCase(displayItem.value)) {
                        citeFound = true;

                        // only once
                        if (bibtex.number == 0) {
                            bibtex.number = bibCounter++;
                            finalBibtexList.add(bibtex);
                        }

                        displayItem.value = "[" + bibtex.number + "]";
                        break;
                    }
                }
                // An unknown citation key renders as "?" and does not affect numbering.
                if (!citeFound) {
                    displayItem.value = "?";
                }
            }
        }

        // generate bibtex and put in correct place (start marker before the bibliography item, rest after it)
        for (int di = 0; di < displayItems.size(); di++) {
            // Only the first bibliography item is expanded, because of the break below. With the
            // item at index 5, BibtexStart takes index 5 and pushes the bibliography item to 6.
            // AfterHeader goes to 7, then each entry adds BibtexItem, a "[n]" label, its field
            // values and a NewLine. BibtexStop closes the run.
            DisplayItem displayItem = displayItems.get(di);
            if (displayItem.isBibliography) {
                int insertAt = di;
                displayItems.add(insertAt, DisplayItemFactory.createFormat(DisplayItem.FormatType.BibtexStart));
                insertAt += 2;
                displayItems.add(insertAt, DisplayItemFactory.createFormat(DisplayItem.FormatType.AfterHeader));
                for (BibtexEntry bibtexEntry : finalBibtexList) {
                    // BibtexItem goes just past the previous NewLine, or past AfterHeader for the
                    // first entry. insertAt then moves onto the slot for the "[n]" label.
                    displayItems.add(insertAt + 1, DisplayItemFactory.createFormat(DisplayItem.FormatType.BibtexItem));
                    insertAt += 2;
                    displayItems.add(insertAt, DisplayItemFactory.createText("[" + bibtexEntry.number + "]", true));
                    for (int i = 0; i < bibtexEntry.fields.size(); i++) {
                        BibtexField bibtexField = bibtexEntry.fields.get(i);
                        for (int j = 0; j < bibtexField.getValues().size(); j++) {
                            ParseItemBib parseItem = (ParseItemBib) bibtexField.getValues().get(j);
                            // Space tokens are dropped. A comma is added after the last value of
                            // every field except the entry's last field. Example: author with
                            // values A and B, then title with T, gives "A", "B,", "T".
                            if (parseItem.type != TokenTypeBib.SPACE) {
                                displayItems.add(++insertAt, DisplayItemFactory.createText(parseItem.value + (j == bibtexField.getValues().size() - 1 && i < bibtexEntry.fields.size() - 1 ? "," : ""), true));
                            }
                        }
                    }
                    // The NewLine closes the entry's line. In generatePDF, the following
                    // BibtexItem then resets the hanging-indent line count.
                    displayItems.add(++insertAt, DisplayItemFactory.createFormat(DisplayItem.FormatType.NewLine));
                }
                displayItems.add(++insertAt, DisplayItemFactory.createFormat(DisplayItem.FormatType.BibtexStop));
                break;
            }
        }

        // calculate widths and heights
        calculateWidth(displayItems);
        // The list versions of calculateWidth and calculateHeight do not descend into footnotes,
        // so each footnote list is measured here on its own.
        calculateHeight(displayItems);
        for (DisplayItem displayItem : displayItems) {
            if (displayItem.footNote.size() > 0) {
                calculateWidth(displayItem.footNote);
                calculateHeight(displayItem.footNote);
            }
        }

        // process tables
        for (DisplayItem displayItem : displayItems) {
            // The list-level calculateWidth ignores Tabular items, so top-level tables get their
            // cell sizes and table metrics here.
            if (displayItem.type == DisplayItem.Type.Tabular) {
                calculateTable(displayItem);
            }
        }

        // generate pdf
        sendMessage(handler, 6, "Generate PDF");
        return generatePDF(displayItems, pdfFile);
    }

    /**
     * Sums the widths of Text, Math and Container items. Each width is also stored on the item or
     * on its math, sqrt or frac info. Other item types add nothing, and an empty list returns 0.
     * Sqrt contents and super- and subscripts are measured through this method.
     */
    private float calculateWidth(List<DisplayItem> displayItems) {
        float width = 0;
        for (DisplayItem displayItem : displayItems) {
            if (displayItem.type == DisplayItem.Type.Text) {
                calculateWidth(displayItem);
                width += displayItem.width;
            } else if (displayItem.type == DisplayItem.Type.Math) {
                displayItem.math.width = calculateMathWidth(displayItem.math);
                width += displayItem.math.width;
            } else if (displayItem.type == DisplayItem.Type.Container) {
                if (displayItem.sqrt != null) {
                    displayItem.sqrt.width = calculateWidth(displayItem.sqrt.items);
                    width += displayItem.sqrt.width;
                } else if (displayItem.frac != null) {
                    displayItem.frac.width = calculateFracWidth(displayItem.frac);
                    width += displayItem.frac.width;
                }
            }
        }
        return width;
    }

    /**
     * Returns the tallest item rather than a sum, since a list is treated as one line. Math
     * contributes its height plus the depth below the baseline, and a fraction contributes
     * numerator plus denominator. An empty list returns 0.
     */
    private float calculateHeight(List<DisplayItem> displayItems) {
        // we don't support multi-line elements now
        float height = 0;
        for (DisplayItem displayItem : displayItems) {
            float displayItemHeight = 0;
            if (displayItem.type == DisplayItem.Type.Text) {
                calculateHeight(displayItem);
                displayItemHeight = displayItem.height;
            } else if (displayItem.type == DisplayItem.Type.Math) {
                LineHeightInfo mathHeight = calculateMathHeight(displayItem.math);
                displayItem.math.height = mathHeight.height;
                displayItem.math.below = mathHeight.below;
                displayItemHeight = mathHeight.full();
            } else if (displayItem.type == DisplayItem.Type.Container) {
                if (displayItem.sqrt != null) {
                    displayItemHeight = calculateHeight(displayItem.sqrt.items);
                    displayItem.sqrt.height = displayItemHeight;
                } else if (displayItem.frac != null) {
                    displayItemHeight = calculateHeight(displayItem.frac.top) + calculateHeight(displayItem.frac.bottom);
                    displayItem.frac.height = displayItemHeight;
                }
            }
            if (displayItemHeight > height) {
                height = displayItemHeight;
            }
        }
        return height;
    }

    /**
     * Text is measured with the Paint chosen for that item. Math and Container delegate to their
     * own calculations and copy the result into width, so callers can read width for any kind.
     * Tabular runs the table calculation instead and does not set width here.
     */
    private void calculateWidth(DisplayItem displayItem) {
        if (displayItem.type == DisplayItem.Type.Text) {
            Paint paint = paintUtility.getPaint(displayItem);
            displayItem.width = paint.measureText(displayItem.value);
        } else if (displayItem.type == DisplayItem.Type.Math) {
            displayItem.math.width = calculateMathWidth(displayItem.math);
            displayItem.width = displayItem.math.width;
        } else if (displayItem.type == DisplayItem.Type.Container) {
            if (displayItem.sqrt != null) {
                displayItem.sqrt.width = calculateWidth(displayItem.sqrt.items);
                displayItem.width = displayItem.sqrt.width;
            } else if (displayItem.frac != null) {
                displayItem.frac.width = calculateFracWidth(displayItem.frac);
                displayItem.width = displayItem.frac.width;
            }
        } else if (displayItem.type == DisplayItem.Type.Tabular) {
            calculateTable(displayItem);
        }
    }

    /**
     * Text and Math both take the paint's text size as their height, so a Math item's own height
     * ignores its scripts. The list version stores that extent separately on math. Tabular copies
     * table.height, which calculateTable must already have set.
     */
    public void calculateHeight(DisplayItem displayItem) {
        if (displayItem.type == DisplayItem.Type.Text || displayItem.type == DisplayItem.Type.Math) {
            Paint paint = paintUtility.getPaint(displayItem);
            displayItem.height = paint.getTextSize();
        } else if (displayItem.type == DisplayItem.Type.Container) {
            if (displayItem.sqrt != null) {
                displayItem.sqrt.height = calculateHeight(displayItem.sqrt.items);
                displayItem.height = displayItem.sqrt.height;
            } else if (displayItem.frac != null) {
                displayItem.frac.height = calculateFracHeight(displayItem.frac);
                displayItem.height = displayItem.frac.height;
            }
        } else if (displayItem.type == DisplayItem.Type.Tabular) {
            displayItem.height = displayItem.table.height;
        }
    }

    /**
     * Adds each item's base width plus the wider of its superscript and subscript, because the two
     * stack at the same horizontal position. Example: base 8, superscript 5, subscript 3 adds 8 +
     * 5 = 13.
     */
    private float calculateMathWidth(MathInfo mathInfo) {
        float width = 0;
        for (DisplayItem displayItem : mathInfo.mathItems) {
            calculateWidth(displayItem);

            if (displayItem.type == DisplayItem.Type.Text) {
                width += displayItem.width;
            } else if (displayItem.type == DisplayItem.Type.Tabular) {
                width += displayItem.table.width;
            } else if (displayItem.type == DisplayItem.Type.Container) {
                if (displayItem.sqrt != null) {
                    width += calculateWidth(displayItem.sqrt.items);
                } else if (displayItem.frac != null) {
                    width += calculateFracWidth(displayItem.frac);
                }
            }

            displayItem.superWidth = calculateWidth(displayItem.superScript);
            displayItem.subWidth = calculateWidth(displayItem.subScript);
            if (displayItem.superWidth > displayItem.subWidth) {
                width += displayItem.superWidth;
            } else {
                width += displayItem.subWidth;
            }
        }
        return width;
    }

    /**
     * height is the maximum of the item heights and of each superscript height plus 6. below is
     * the largest subscript height minus 2 and never drops under 0, since it starts at 0. Example:
     * item 12, superscript 10, subscript 10 give height 16 and below 8.
     */
    private LineHeightInfo calculateMathHeight(MathInfo mathInfo) {
        float height = 0;
        float below = 0;
        for (DisplayItem displayItem : mathInfo.mathItems) {
            calculateHeight(displayItem);

            if (displayItem.height > height) {
                height = displayItem.height;
            }

            // hack alert: This (+6) might not work correctly for all fonts..
            float superHeight = calculateHeight(displayItem.superScript);
            float subHeight = calculateHeight(displayItem.subScript);
            if (superHeight + 6 > height) {
                height = superHeight + 6;
            }

            // hack alert: This (-2) might not work correctly for all fonts..
            if (subHeight - 2 > below) {
                below = subHeight - 2;
            }
        }
        return new LineHeightInfo(height, below);
    }

    /**
     * A fraction is as wide as its wider part, and nested fractions are measured recursively.
     * Example: numerator items of width 10 and 8 against a denominator of 12 give 18.
     */
    private float calculateFracWidth(FracInfo fracInfo) {
        float topWidth = 0;
        float bottomWidth = 0;
        for (DisplayItem displayItem : fracInfo.top) {
            if (displayItem.frac == null) {
                calculateWidth(displayItem);
                topWidth += displayItem.width;
            } else {
                displayItem.frac.width = calculateFracWidth(displayItem.frac);
                topWidth += displayItem.frac.width;
            }
        }
        for (DisplayItem displayItem : fracInfo.bottom) {
            if (displayItem.frac == null) {
                calculateWidth(displayItem);
                bottomWidth += displayItem.width;
            } else {
                displayItem.frac.width = calculateFracWidth(displayItem.frac);
                bottomWidth += displayItem.frac.width;
            }
        }
        return Math.max(topWidth, bottomWidth);
    }

    private float calculateFracHeight(FracInfo fracInfo) {
        return calculateHeight(fracInfo.top) + calculateHeight(fracInfo.bottom);
    }

    /**
     * Returns the first file with a line whose trimmed text starts with \documentclass. Files with
     * null text are warned about and skipped, yet they still become the result when they are last.
     */
    private TextData getMainTexFile(List<TextData> texFiles) {
        TextData result = null;
        for (TextData texFile : texFiles) {
            result = texFile;

            // if empty
            if (texFile.text == null) {
                warn("File " + texFile.id + " contains no data. Please check storage.");
                continue;
            }

            // if contains \documentclass, pick it; otherwise the last file is used
            String[] lines = texFile.text.split("\n");
            for (String line : lines) {
                if (line.trim().startsWith("\\documentclass")) {
                    return texFile;
                }
            }
        }
        return result;
    }

    /**
     * False at index 0 or on an empty list. Otherwise checks only the item directly before
     * currentIndex.
     */
    private boolean isPrevMathOrText(List<DisplayItem> allItems, int currentIndex) {
        if (allItems.size() > 0 && currentIndex > 0) {
            return allItems.get(currentIndex - 1).type == DisplayItem.Type.Math || allItems.get(currentIndex - 1).type == DisplayItem.Type.Text;
        }
        return false;
    }

    /**
     * Greedy line layout. line collects words, and lineWidth tracks their width plus the gaps
     * between them. Every Format item except LeaveEnvironment, and every non-inline graphic or
     * table, first flushes the pending line and starts a new one. At the end the canvas is drawn,
     * the page is numbered and finished, and the document is written to pdfFile.
     */
    private File generatePDF(List<DisplayItem> displayItems, File pdfFile) {
        pdfUtility.reset();

        pdfUtility.drawFrame(); // if specified

        float linePaddingTop = 0;
        Line line = new Line();
        float lineWidth = 0;

        // loop through display items
        for (int i = 0; i < displayItems.size(); i++) {
            // prevDi is null for the first item. Gap and non-breaking checks below rely on that.
            DisplayItem di = displayItems.get(i);
            DisplayItem prevDi = i > 0 ? displayItems.get(i - 1) : null;

            // process display item
            if (di.type == DisplayItem.Type.Format) {
                // Ends environment centering only when the environment matches the one
                // CenterScopeStart recorded. It does not flush, so text keeps filling the same
                // line.
                if (di.formatType == DisplayItem.FormatType.LeaveEnvironment) {
                    if (PdfState.environment != null && PdfState.environment.equals(di.environment)) {
                        PdfState.isEnvironmentCentered = false;
                    }
                    continue;
                }

                // flush before any new action
                lineFlusher.flushLine(line, PdfState.flushType, 0);
                // After the flush, the new line starts empty with zero width and zero top padding.
                line = new Line();
                lineWidth = 0;
                linePaddingTop = 0;

                if (di.formatType == DisplayItem.FormatType.NewLine) {
                    canvasProxy.add(linePaddingTop);
                } else if (di.formatType == DisplayItem.FormatType.IndentLine) {
                    // The first-word padding is applied only when text or math follows. A fresh
                    // Line is created for each wrap, so this padding affects only the paragraph's
                    // first line.
                    DisplayItem nextItem = i + 1 < displayItems.size() ? displayItems.get(i + 1) : null;
                    if (nextItem != null && (nextItem.type == DisplayItem.Type.Text || nextItem.type == DisplayItem.Type.Math)) {
                        line.leftPadding = Constant.FIRST_WORD_PADDING;
                        linePaddingTop = 0;
                        canvasProxy.add(linePaddingTop);
                    }
                } else if (di.formatType == DisplayItem.FormatType.PageBreak) {
                    canvasProxy.addPageBreak();
                } else if (di.formatType == DisplayItem.FormatType.SmallSkip) {
                    canvasProxy.add(3.0f);
                } else if (di.formatType == DisplayItem.FormatType.MedSkip) {
                    canvasProxy.add(6.0f);
                } else if (di.formatType == DisplayItem.FormatType.BigSkip) {
                    canvasProxy.add(12.0f);
                } else if (di.formatType == DisplayItem.FormatType.ListItemSkip) {
                    canvasProxy.add(3.0f);
                } else if (di.formatType == DisplayItem.FormatType.BeforeHeader) {
                    // Skips the 16 of space when this directly follows an AfterHeader, so
                    // back-to-back headers get 16 between them instead of 32.
                    if (prevDi == null || prevDi.formatType != DisplayItem.FormatType.AfterHeader) {
                        canvasProxy.add(16.0f);
                    }
                } else if (di.formatType == DisplayItem.FormatType.AfterHeader) {
                    canvasProxy.add(16.0f);
                } else if (di.formatType == DisplayItem.FormatType.VSpace) {
                    canvasProxy.add(di.padding);
                } else if (di.formatType == DisplayItem.FormatType.FlushLeft) {
                    PdfState.flushType = DisplayItem.FlushType.Left;
                } else if (di.formatType == DisplayItem.FormatType.FlushRight) {
                    PdfState.flushType = DisplayItem.FlushType.Right;
                } else if (di.formatType == DisplayItem.FormatType.FlushNone) {
                    PdfState.flushType = DisplayItem.FlushType.Justified;
                } else if (di.formatType == DisplayItem.FormatType.CenterScopeStart) {
                    // Records the environment so that a matching LeaveEnvironment can switch
                    // centering off again.
                    PdfState.environment = di.environment;
                    PdfState.isEnvironmentCentered = true;
                } else if (di.formatType == DisplayItem.FormatType.CenteredBlockStart) {
                    isAfterBlock = false;
                    canvasProxy.add(12.0f);
                    PdfState.isCentered = true;
                } else if (di.formatType == DisplayItem.FormatType.CenteredBlockStop) {
                    isAfterBlock = true;
                    PdfState.isCentered = false;
                } else if (di.formatType == DisplayItem.FormatType.QuoteBlockStart) {
                    isAfterBlock = false;
                    canvasProxy.add(12.0f);
                    // Quotes and abstracts narrow the text by 16 on each side, and each stop
                    // subtracts the same 16. Starts and stops must pair, or the padding drifts.
                    // Example: a quote inside an abstract has 32 on each side.
                    PdfState.additionalPadding = Padding.create(PdfState.additionalPadding.left + 16.0f, PdfState.additionalPadding.right + 16.0f);
                } else if (di.formatType == DisplayItem.FormatType.QuoteBlockStop) {
                    isAfterBlock = true;
                    PdfState.additionalPadding = Padding.create(PdfState.additionalPadding.left - 16.0f, PdfState.additionalPadding.right - 16.0f);
                } else if (di.formatType == DisplayItem.FormatType.AbstractStart) {
                    isAfterBlock = false;
                    canvasProxy.add(12.0f);
                    PdfState.additionalPadding = Padding.create(PdfState.additionalPadding.left + 16.0f, PdfState.additionalPadding.right + 16.0f);
                } else if (di.formatType == DisplayItem.FormatType.AbstractStop) {
                    isAfterBlock = true;
                    PdfState.additionalPadding = Padding.create(PdfState.additionalPadding.left - 16.0f, PdfState.additionalPadding.right - 16.0f);
                } else if (di.formatType == DisplayItem.FormatType.AbstractTitleStart) {
                    PdfState.isCentered = true;
                } else if (di.formatType == DisplayItem.FormatType.AbstractTitleStop) {
                    PdfState.isCentered = false;
                } else if (di.formatType == DisplayItem.FormatType.CenterBlockStart) {
                    PdfState.isCentered = true;
                } else if (di.formatType == DisplayItem.FormatType.CenterBlockStop) {
                    PdfState.isCentered = false;
                } else if (di.formatType == DisplayItem.FormatType.BlockStart) {
                    isAfterBlock = false;
                } else if (di.formatType == DisplayItem.FormatType.BlockStop) {
                    isAfterBlock = true;
                } else if (di.formatType == DisplayItem.FormatType.CaptionStart) {
                    canvasProxy.add(12.0f);
                    isAfterBlock = false;
                } else if (di.formatType == DisplayItem.FormatType.CaptionStop) {
                    isAfterBlock = true;
                } else if (di.formatType == DisplayItem.FormatType.ListStart) {
                    canvasProxy.add(12.0f);
                    isAfterBlock = false;
                    // Lists indent on the left only. Both start and stop keep the current right
                    // padding, so a list inside a quote keeps the quote's right margin.
                    PdfState.additionalPadding = Padding.create(PdfState.additionalPadding.left + 24.0f, PdfState.additionalPadding.right);
                } else if (di.formatType == DisplayItem.FormatType.ListStop) {
                    isAfterBlock = true;
                    PdfState.additionalPadding = Padding.create(PdfState.additionalPadding.left - 24.0f, PdfState.additionalPadding.right);
                } else if (di.formatType == DisplayItem.FormatType.ListDescriptionStart) {
                    canvasProxy.add(12.0f);
                    isAfterBlock = false;
                    // Description lists turn on indent mode, so each item's continuation lines
                    // hang 24 to the right of its first line.
                    isInIndentMode = true;
                } else if (di.formatType == DisplayItem.FormatType.ListDescriptionStop) {
                    isAfterBlock = true;
                    isInIndentMode = false;
                } else if (di.formatType == DisplayItem.FormatType.ListItem) {
                    // A new item's first line is never hang-indented. The 3 of space is added only
                    // when the item follows running text or math.
                    indentModeLineIndex = 0;
                    if (isPrevMathOrText(displayItems, i)) {
                        canvasProxy.add(3.0f);
                    }
                } else if (di.formatType == DisplayItem.FormatType.BibtexStart) {
                    // Bibliography entries use the same indent mode; each BibtexItem resets the
                    // count so the "[n]" line starts flush.
                    canvasProxy.add(12.0f);
                    isAfterBlock = false;
                    isInIndentMode = true;
                } else if (di.formatType == DisplayItem.FormatType.BibtexStop) {
                    isAfterBlock = true;
                    isInIndentMode = false;
                } else if (di.formatType == DisplayItem.FormatType.BibtexItem) {
                    indentModeLineIndex = 0;
                }
            } else if (di.type == DisplayItem.Type.Graphic && !di.isInline) {
                // flush before any new action
                lineFlusher.flushLine(line, PdfState.flushType, 0);
                // A block image gets 12 of space above it. Its alignment is taken from
                // PositionUtility when it is placed. When image is null, only the spacing is
                // added.
                line = new Line();
                lineWidth = 0;
                linePaddingTop = 0;

                canvasProxy.add(12.0f);
                isAfterBlock = false;
                if (di.image != null) {
                    di.image.alignment = PositionUtility.getAlignment();
                    canvasProxy.add(di.image);
                }
            } else if (di.type == DisplayItem.Type.Tabular && !di.isInline) {
                // flush before any new action
                lineFlusher.flushLine(line, PdfState.flushType, 0);
                line = new Line();
                lineWidth = 0;
                linePaddingTop = 0;

                // write table to pdf document
                canvasProxy.add(12.0f);
                isAfterBlock = false;
                // Block tables are placed like images, with 12 of space above and the alignment
                // read at placement time.
                di.table.alignment = PositionUtility.getAlignment();
                canvasProxy.add(di.table);
            } else if (di.type == DisplayItem.Type.Text || di.type == DisplayItem.Type.Math || di.type == DisplayItem.Type.Graphic && di.isInline || di.type == DisplayItem.Type.Tabular && di.isInline) {
                if (isAfterBlock && di.type == DisplayItem.Type.Text) { // for now, only for text
                    canvasProxy.add(12.0f);
                }
                isAfterBlock = false;

                // Sizes are read through displayItemUtility, which covers inline graphics and
                // tables as well as text and math.
                float dw = displayItemUtility.getWidth(di);
                float dh = displayItemUtility.getHeight(di);

                Paint paint = paintUtility.getPaint(di);

                // check for non-breaking space
                boolean isNonBreakingSpace = isInNonBreakingSpace(di, prevDi);
                float finalSpace = dw;
                if (isNonBreakingSpace || line.leftPadding + lineWidth + (prevDi != null && prevDi.isNextWhitespace ? 4.0f : 0) + finalSpace + PdfState.additionalPadding.combined() <= PdfState.textWidth) {
                    // item fits
                    line.words.add(new Word(di, dw, dh, paint));
                    // The first word on a line adds no gap. In indent mode, a continuation line's
                    // hanging indent is applied when its first word arrives.
                    if (line.size() == 1) {
                        lineWidth += finalSpace;

                        // in case of indentMode
                        if (isInIndentMode && indentModeLineIndex > 0) {
                            line.leftPadding += 24.0f;
                        }
                    } else {
                        // Later words add a gap of 4 only when the previous item was followed by
                        // whitespace.
                        float addSpace = prevDi != null && prevDi.isNextWhitespace ? 4.0f : 0;
                        lineWidth += addSpace + finalSpace;
                    }
                } else {
                    // We won't go splitting items; the item is
                    // simply put on the next line

                    // Spacing fix: If we flush line here, we have to fill it till the end with white space
                    int whiteSpaceCount = whiteSpaceCount(line);
                    if (whiteSpaceCount > 0) { // avoid dividing by zero
                        float extraSpace = (PdfState.textWidth - lineWidth - line.leftPadding - PdfState.additionalPadding.combined()) / whiteSpaceCount;
                        if (extraSpace < 0) {
                            extraSpace = 0;
                        }
                        lineFlusher.flushLine(line, PdfState.flushType, extraSpace);
                    } else {
                        lineFlusher.flushLine(line, PdfState.flushType, 0);
                    }

                    // Counting wraps is what makes the next line, and every later one in the item,
                    // receive the hanging indent.
                    if (isInIndentMode) {
                        indentModeLineIndex++;
                    }

                    // A fresh Line drops leftPadding, including any first-word padding from
                    // IndentLine.
                    line = new Line();

                    // The item is placed with no fit check, so an item wider than the text width
                    // overflows its line and is not split.
                    line.words.add(new Word(di, dw, dh, paint));

                    // in case of indentMode
                    if (isInIndentMode && indentModeLineIndex > 0) {
                        line.leftPadding += 24.0f;
                    }
                    // The line restarts at the item's width with no leading gap.
                    lineWidth = dw;
                }
            }
        }

        // flush remaining line
        lineFlusher.flushLine(line, PdfState.flushType, 0);

        // Drawing happens only after every item has been added to the canvas. The page number
        // follows, then the page is finished.
        canvasProxy.draw();
        pdfUtility.drawPageNumber();

        // Finish the page
        pdfUtility.finishPage();

        // Write the document content
        try {
            // Any existing file is replaced. A write failure adds a warning instead of throwing,
            // and pdfFile is returned either way. The document is closed in every case, so
            // pdfUtility.reset must run before pdfUtility is used again.
            if (pdfFile.exists()) {
                pdfFile.delete();
            }
            pdfFile.createNewFile();
            try (FileOutputStream outputStream = new FileOutputStream(pdfFile)) {
                pdfUtility.pdfDocument.writeTo(outputStream);
            }
        } catch (IOException e) {
            warn("Could not write PDF.");
        } finally {
            pdfUtility.pdfDocument.close();
        }

        return pdfFile;
    }

    /**
     * This must run calculateTableInfo before the cell loop, which reads table.tableCellItems.
     * The second call repeats it after the cell words have been given widths and heights.
     */
    private void calculateTable(DisplayItem displayItem) {
        tableGenerator.calculateTableInfo(displayItem);

        // calculate table cells
        for (TableCellItem cell : displayItem.table.tableCellItems) {
            // Only cells of type Line hold words to measure; other cell types keep whatever
            // calculateTableInfo set.
            if (cell.type == TableCellItem.Type.Line) {
                for (Word word : cell.line.words) {
                    calculateWidth(word.displayItem);
                    calculateHeight(word.displayItem);
                }
            }
        }

        tableGenerator.calculateTableInfo(displayItem);
    }

    /**
     * Counts words followed by whitespace, leaving out the last word because its gap would fall at
     * the line end. Example: three words, each flagged, give 2.
     */
    private int whiteSpaceCount(Line line) {
        int count = 0;
        for (int i = 0; i < line.words.size(); i++) {
            Word word = line.words.get(i);
            if (i < line.words.size() - 1) {
                if (word.displayItem.isNextWhitespace) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Keeps consecutive math items together unless the previous one is splittable.
     *
     * @param di  current
     * @param pdi previous
     * @return result
     */
    private boolean isInNonBreakingSpace(DisplayItem di, DisplayItem pdi) {
        // When this returns true, generatePDF adds the item to the current line even if it
        // overflows the text width.
        return di.type == DisplayItem.Type.Math && pdi != null && pdi.type == DisplayItem.Type.Math && !pdi.isSplittable;
    }
}
