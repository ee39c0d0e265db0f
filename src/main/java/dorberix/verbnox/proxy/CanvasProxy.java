/*
 * Collects lines, tables, images, vertical spaces and page breaks into a queue, then lays them out
 * page by page on a PDF canvas. The add methods only record CanvasItem entries. draw walks the
 * queue, adds up item heights plus the height of any footnotes, and hands each full page to
 * drawPage. drawPage places each item on the page's canvas, draws the footnotes at the bottom of
 * the text area, and sends content through drawLine, which calls the recursive draw method for
 * text, math, fractions, roots, images and nested tables. All drawing code takes x as an offset
 * from the left margin and adds PdfState.pagePaddingLeft itself, so callers holding an absolute x
 * subtract the margin first.
 */
package dorberix.verbnox.proxy;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import dorberix.verbnox.generator.DisplayItem;
import dorberix.verbnox.generator.DisplayItemUtility;
import dorberix.verbnox.generator.figure.ImageInfo;
import dorberix.verbnox.generator.math.FracInfo;
import dorberix.verbnox.generator.math.MathInfo;
import dorberix.verbnox.generator.math.SqrtInfo;
import dorberix.verbnox.generator.tabular.TableInfo;
import dorberix.verbnox.pdf.Line;
import dorberix.verbnox.pdf.LineHeightInfo;
import dorberix.verbnox.pdf.Lines;
import dorberix.verbnox.pdf.PaintUtility;
import dorberix.verbnox.pdf.PdfState;
import dorberix.verbnox.pdf.PdfUtility;
import dorberix.verbnox.pdf.PositionUtility;
import dorberix.verbnox.pdf.TableCellItem;
import dorberix.verbnox.pdf.Word;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;

public class CanvasProxy {

    private static final ILogger logger = LogManager.getLogger();

    /**
     * Half-point gap used by drawFrac: it moves the fraction bar just above the denominator and
     * makes the bar slightly wider than the fraction.
     */
    private final float offsetSeparatorLine = 0.5f;
    /**
     * One-point shift used for underlines, root overlines and the top of the radical sign, so that
     * strokes do not touch the glyphs.
     */
    private final float offsetSqrtLine = 1f;

    /**
     * Items in the order they were added; draw reads them but does not remove them, so reset must
     * be called before the same proxy is filled again.
     */
    private final List<CanvasItem> canvasItems;
    private final PaintUtility paintUtility;
    private final PdfUtility pdfUtility;
    private final DisplayItemUtility displayItemUtility;

    public CanvasProxy(PaintUtility paintUtility, PdfUtility pdfUtility, DisplayItemUtility displayItemUtility) {

        this.canvasItems = new ArrayList<>();
        this.paintUtility = paintUtility;
        this.pdfUtility = pdfUtility;
        this.displayItemUtility = displayItemUtility;
    }

    public void reset() {

        this.canvasItems.clear();
    }

    /**
     * leftPadding is measured from the left margin, not from the page edge.
     * additionalSpacePerWhiteSpace is passed to getWidth when the words are advanced, so justified
     * lines get wider gaps.
     */
    public void add(Line line, float leftPadding, float additionalSpacePerWhiteSpace) {

        CanvasItem canvasItem = new CanvasItem(CanvasType.line, line, leftPadding, additionalSpacePerWhiteSpace);
        this.canvasItems.add(canvasItem);
    }

    public void add(TableInfo tableInfo) {

        CanvasItem canvasItem = new CanvasItem(CanvasType.table, tableInfo);
        this.canvasItems.add(canvasItem);
    }

    public void add(ImageInfo imageInfo) {

        CanvasItem canvasItem = new CanvasItem(CanvasType.image, imageInfo);
        this.canvasItems.add(canvasItem);
    }

    public void add(float verticalSpace) {

        CanvasItem canvasItem = new CanvasItem(CanvasType.verticalSpace, verticalSpace);
        this.canvasItems.add(canvasItem);
    }

    public void addPageBreak() {

        CanvasItem canvasItem = new CanvasItem(CanvasType.pageBreak);
        this.canvasItems.add(canvasItem);
    }

    /**
     * Greedy page filling: each item is tried against the current page and, if it would overflow,
     * the page is drawn and the same item is tried again on an empty page. An item that lands on
     * an empty page is always accepted, even if it is taller than the text area, so the loop
     * always ends.
     */
    public void draw() {

        // Running bottom edge of the content already placed on the current page, starting at the
        // top margin.
        float bottomY = PdfState.pagePaddingTop;
        List<CanvasItem> page = new ArrayList<>();

        // Total height of all footnotes attached to words on this page; it shrinks the room left
        // for body content.
        float footNoteHeight = 0f;

        for(int i = 0; i < this.canvasItems.size(); i++) {

            CanvasItem canvasItem = this.canvasItems.get(i);

            boolean isForcePageBreak = false;
            float heightToAdjustTo = 0;

            if (canvasItem.canvasType == CanvasType.line) {

                heightToAdjustTo = this.displayItemUtility.getLineHeight(canvasItem.line).full();

                for (Word word : canvasItem.line.words) {

                    // Footnote height is added before the fit check, so a line with a tall
                    // footnote can force a page break even when the line itself would fit.
                    if (word.displayItem.footNote.size() > 0) {

                        Lines footnoteLines = this.displayItemUtility.getBlockHeight(word.displayItem.footNote);
                        footNoteHeight += footnoteLines.height;
                    }
                }
            }
            else if (canvasItem.canvasType == CanvasType.table) {

                heightToAdjustTo = canvasItem.tableInfo.height;
            }
            else if (canvasItem.canvasType == CanvasType.image) {

                heightToAdjustTo = canvasItem.imageInfo.height;

            }
            else if (canvasItem.canvasType == CanvasType.verticalSpace) {

                heightToAdjustTo = canvasItem.verticalSpace;
            }
            else if (canvasItem.canvasType == CanvasType.pageBreak) {

                // A page break on an empty page does nothing. This avoids a blank page when a
                // break follows a natural page overflow or starts the document.
                if (page.size() > 0) {

                    isForcePageBreak = true;
                }
            }

            // On an empty page the item is taken without a fit check. A reprocessed page break
            // also lands here and is stored as a zero-height entry that drawPage skips.
            if (page.size() == 0) {

                page.add(canvasItem);
                bottomY += heightToAdjustTo;
            }
            else {

                boolean isToStartNewPage = false;

                if (isForcePageBreak) {

                    isToStartNewPage = true;
                }
                else {

                    // bottomY grows before the check. When the item is rejected this extra value
                    // is thrown away by the reset below.
                    bottomY += heightToAdjustTo;

                    // Example: with pagePaddingTop 50 and textHeight 700 the limit is 750; bottomY
                    // 740 plus a 12-point line gives 752, which is not below 750, so a new page
                    // starts. The strict comparison also rejects an exact fit.
                    if (bottomY + footNoteHeight < PdfState.pagePaddingTop + PdfState.textHeight) {

                        //enough room
                        page.add(canvasItem);
                    }
                    else {

                        //page full
                        isToStartNewPage = true;
                    }
                }

                if (isToStartNewPage) {

                    // The full page is drawn before startNewPage, because drawPage draws on
                    // whatever canvas pdfUtility currently returns.
                    drawPage(page);
                    this.pdfUtility.startNewPage();

                    page.clear();
                    bottomY = PdfState.pagePaddingTop;
                    footNoteHeight = 0f;

                    // process the current item again on the new page
                    i--;
                }
            }
        }

        // Draws the last, partly filled page, which the loop never flushes.
        if (page.size() > 0) {

            drawPage(page);
        }
    }

    /**
     * Second pass over one page, repeating the vertical layout of draw. Lines advance by their
     * height to reach the baseline, are drawn, then advance by the space below. Tables advance
     * first because drawTable expects their bottom edge. Images are drawn from their top edge and
     * advance afterwards.
     */
    private void drawPage(List<CanvasItem> page) {

        float bottomY = PdfState.pagePaddingTop;
        Canvas canvas = this.pdfUtility.getCanvas();

        List<Line> footNoteLines = new ArrayList<>();
        float footNoteHeight = 0f;

        for (CanvasItem canvasItem : page) {

            if (canvasItem.canvasType == CanvasType.line) {

                LineHeightInfo lineHeightInfo = this.displayItemUtility.getLineHeight(canvasItem.line);
                bottomY += lineHeightInfo.height;

                drawLine(canvas, canvasItem, bottomY);

                bottomY += lineHeightInfo.below;

                for (Word word : canvasItem.line.words) {

                    if (word.displayItem.footNote.size() > 0) {

                        Lines footnoteLines = this.displayItemUtility.getBlockHeight(word.displayItem.footNote);
                        footNoteHeight += footnoteLines.height;
                        // Collects the footnote lines of every word on the page so they can be
                        // drawn together after the body.
                        footNoteLines.addAll(footnoteLines.line);
                    }
                }
            }
            else if (canvasItem.canvasType == CanvasType.table) {

                float leftPadding = PositionUtility.getXPosition(canvasItem.tableInfo.alignment, canvasItem.tableInfo.width, 0f);
                bottomY += canvasItem.tableInfo.height;

                drawTable(canvas, canvasItem.tableInfo, leftPadding, bottomY);
            }
            else if (canvasItem.canvasType == CanvasType.image) {

                float leftPadding = PositionUtility.getXPosition(canvasItem.imageInfo.alignment, canvasItem.imageInfo.width, 0f);

                drawImage(canvas, canvasItem.imageInfo, leftPadding, bottomY);

                bottomY += canvasItem.imageInfo.height;
            }
            else if (canvasItem.canvasType == CanvasType.verticalSpace) {

                bottomY += canvasItem.verticalSpace;
            }
        }

        // Footnotes are stacked so that they end at PdfState.endOfTextPage(). Above them a
        // separator rule is drawn, one third of the text width long, starting at the left margin.
        if (footNoteHeight > 0 && footNoteLines.size() > 0) {

            float footNoteTop = PdfState.endOfTextPage() - footNoteHeight;
            float startX = PdfState.pagePaddingLeft;
            float leftPadding = 0f;
            float additionalSpacePerWhiteSpace = 0;

            float widthLine = PdfState.textWidth / 3;
            canvas.drawLine(startX + leftPadding, footNoteTop, startX + widthLine, footNoteTop, this.paintUtility.getGenericPaint());

            for(Line line : footNoteLines) {

                LineHeightInfo lineHeightInfo = this.displayItemUtility.getLineHeight(line);
                footNoteTop += lineHeightInfo.height;

                // Footnote lines are wrapped in a temporary CanvasItem with zero padding and no
                // extra space, so they are set flush left and not justified.
                CanvasItem canvasItem = new CanvasItem(CanvasType.line, line, leftPadding, additionalSpacePerWhiteSpace);
                drawLine(canvas, canvasItem, footNoteTop);

                footNoteTop += lineHeightInfo.below;
            }
        }
    }

    /**
     * Draws the words of one line on a shared baseline y. leftPadding moves right by each word's
     * width, as computed by getWidth with the justification space; the last word is flagged so its
     * trailing space can be treated differently.
     */
    private void drawLine(Canvas canvas, CanvasItem canvasItem, float y) {

        Line line = canvasItem.line;
        float leftPadding = canvasItem.leftPadding;
        float additionalSpacePerWhiteSpace = canvasItem.additionalSpacePerWhiteSpace;

        for(int i = 0; i < line.words.size(); i++) {

            Word word = line.words.get(i);

            // List markers are drawn to the left of the line start: their own width plus 8 points
            // before leftPadding. They do not advance leftPadding, so the text that follows starts
            // at the original indent.
            if (word.displayItem.customType == DisplayItem.CustomType.ListItem) {

                float paddingLeftList = 8f;
                float leftPaddingList = leftPadding - word.width - paddingLeftList;
                draw(canvas, word.displayItem, PdfState.pagePaddingLeft + leftPaddingList, y, word.paint);
            }
            else {

                // offsetY lifts smaller words so they sit centred against the tallest word in the
                // line. drawMath, drawFracPart and drawSqrt set it that way.
                draw(canvas, word.displayItem, PdfState.pagePaddingLeft + leftPadding, y - word.offsetY, word.paint);

                if (word.displayItem.hasUnderline) {

                    // The underline is drawn offsetSqrtLine below the baseline and spans the
                    // word's measured width.
                    float startStart = PdfState.pagePaddingLeft + leftPadding;
                    float startTop = y + this.offsetSqrtLine;

                    float startStop = PdfState.pagePaddingLeft + leftPadding + word.width;
                    float startBottom = y + this.offsetSqrtLine;

                    canvas.drawLine(startStart, startTop, startStop, startBottom, this.paintUtility.getSqrtPaint());
                }

                leftPadding += this.displayItemUtility.getWidth(word.displayItem, additionalSpacePerWhiteSpace, i == line.words.size() - 1);
            }
        }
    }

    /**
     * Draws one display item with its baseline at y, then its superscripts and subscripts, calling
     * itself for each script item so nested scripts and containers work at any depth.
     */
    private void draw(Canvas canvas, DisplayItem displayItem, float leftPadding, float y, Paint paint) {

        if (displayItem.type == DisplayItem.Type.Container) {

            if (displayItem.sqrt != null) {

                drawSqrt(canvas, displayItem, leftPadding, y);
            }
            else if (displayItem.frac != null) {

                drawFrac(canvas, displayItem.frac, leftPadding, y, paint);
            }
        }
        else if (displayItem.type == DisplayItem.Type.Text) {

            if (displayItem.isFootnoteNumber) {

                // Footnote markers are raised 6 points above the baseline.
                canvas.drawText(displayItem.value, leftPadding, y - 6, paint);
            }
            else {

                canvas.drawText(displayItem.value, leftPadding, y, paint);
            }
        }
        else if (displayItem.type == DisplayItem.Type.Math) {

            drawMath(canvas, displayItem.math, leftPadding, y);
        }
        else if (displayItem.type == DisplayItem.Type.Graphic) {

            if (displayItem.image != null) {

                // Inline graphics sit on the baseline: the bitmap fills a rectangle whose bottom
                // edge is y.
                RectF rectF = new RectF(leftPadding, y - displayItem.image.height, leftPadding + displayItem.image.width, y);
                canvas.drawBitmap(displayItem.image.bitmap, null, rectF, this.paintUtility.getGenericPaint());
            }
        }
        else if (displayItem.type == DisplayItem.Type.Tabular) {

            drawTable(canvas, displayItem.table, leftPadding, y);
        }

        // Script items start right after the item's full width, with the flag set to true.
        float width = this.displayItemUtility.getWidth(displayItem, true);
        leftPadding += width;

        // superscripts and subscripts both start right after the item
        float leftPaddingSuperScript = leftPadding;

        float maxHeightSuperScript = getMaxHeight(displayItem.superScript);
        // The superscript baseline is the item's height above y, lowered by 6 points.
        float offsetYSuperScript = y - this.displayItemUtility.getHeight(displayItem) + 6;

        for(DisplayItem item : displayItem.superScript) {

            Paint newPaint = this.paintUtility.getPaint(item);
            width = this.displayItemUtility.getWidth(item);
            float height = this.displayItemUtility.getHeight(item);
            // Superscripts shorter than the tallest one are raised by half the difference. For
            // example, heights 12 and 8 give the shorter one a 2-point lift.
            float offset = (maxHeightSuperScript - height) / 2f;
            draw(canvas, item, leftPaddingSuperScript, offsetYSuperScript - offset, newPaint);

            leftPaddingSuperScript += width;
        }

        float maxHeightSubScript = getMaxHeight(displayItem.subScript);

        for(DisplayItem item : displayItem.subScript) {

            Paint newPaint = this.paintUtility.getPaint(item);
            width = this.displayItemUtility.getWidth(item);
            float height = this.displayItemUtility.getHeight(item);
            float offset = (maxHeightSubScript - height) / 2f;

            // Each subscript baseline is its own height below y, raised by 2 points, then lowered
            // by the same half-difference centring used for superscripts.
            float offsetYSubScript = y + this.displayItemUtility.getHeight(item) - 2;
            draw(canvas, item, leftPadding, offsetYSubScript + offset, newPaint);

            leftPadding += width;
        }
    }

    /**
     * Builds a temporary line of math items, each with offsetY = (tallest − own height) / 2. For
     * example, a 10-point item next to a 20-point item is lifted by 5 points. The line is then
     * drawn through drawLine at baseline y.
     */
    private void drawMath(Canvas canvas, MathInfo mathInfo, float leftPadding, float y) {

        float maxHeight = getMaxHeight(mathInfo.mathItems);

        Line line = new Line();
        float additionalSpacePerWhiteSpace = 0;
        // drawLine adds pagePaddingLeft back, so the absolute x from draw is turned into a margin
        // offset here.
        leftPadding = leftPadding - PdfState.pagePaddingLeft;

        for(DisplayItem displayItem : mathInfo.mathItems) {

            Paint newPaint = this.paintUtility.getPaint(displayItem);
            float width = this.displayItemUtility.getWidth(displayItem);
            float height = this.displayItemUtility.getHeight(displayItem);

            Word word = new Word(displayItem, width, height, newPaint);
            word.offsetY = (maxHeight - height) / 2f;
            line.words.add(word);
        }

        CanvasItem canvasItem = new CanvasItem(CanvasType.line, line, leftPadding, additionalSpacePerWhiteSpace);
        drawLine(canvas, canvasItem,y);
    }

    /**
     * startY is the bottom edge of the table. Cell coordinates are measured from the table top, so
     * each uses startY − tableInfo.height + the cell's y. Every cell is shifted right by 8 points.
     */
    private void drawTable(Canvas canvas, TableInfo tableInfo, float startX, float startY) {

        Paint paint = this.paintUtility.getTableLinePaint();
        float paddingLeft = 8f;

        for (TableCellItem tableCellItem : tableInfo.tableCellItems) {

            // Bar cells are rule segments drawn as straight lines between their start and stop
            // points.
            if (tableCellItem.type == TableCellItem.Type.Bar) {

                float x1 = startX + tableCellItem.startX + paddingLeft;
                float y1 = startY + tableCellItem.startY - tableInfo.height;
                float x2 = startX + tableCellItem.stopX + paddingLeft;
                float y2 = startY + tableCellItem.stopY - tableInfo.height;

                canvas.drawLine(x1, y1, x2, y2, paint);
            }
            else if (tableCellItem.type == TableCellItem.Type.Line) {

                // drawLine adds pagePaddingLeft again, so the absolute x is turned back into an
                // offset from the margin, as in drawMath.
                float leftPadding = startX + tableCellItem.startX + paddingLeft - PdfState.pagePaddingLeft;

                // The cell's baseline sits one line height below the cell's top.
                float y = startY - tableInfo.height + tableCellItem.startY + tableCellItem.lineHeightInfo.height;
                CanvasItem canvasItem = new CanvasItem(CanvasType.line, tableCellItem.line, leftPadding, 0f);
                drawLine(canvas, canvasItem, y);
            }
        }
    }

    /**
     * x and y are the image's top-left corner; the bitmap is scaled into a rectangle of width ×
     * height.
     */
    private void drawImage(Canvas canvas, ImageInfo imageInfo, float x, float y) {

        RectF rectF = new RectF(x, y, x + imageInfo.width, y + imageInfo.height);
        Canvas pdfCanvas = this.pdfUtility.getCanvas();
        pdfCanvas.drawBitmap(imageInfo.bitmap, null, rectF, this.paintUtility.getGenericPaint());
    }

    /**
     * y is the denominator baseline. The numerator baseline sits one denominator height above it,
     * and the bar sits just above the denominator. For example, with y 100 and a 10-point
     * denominator, the bar is at 90.5 and the numerator baseline at 90.
     */
    private void drawFrac(Canvas canvas, FracInfo fracInfo, float startX, float y, Paint paint) {

        float maxWidth = this.displayItemUtility.getWidth(fracInfo);
        float maxHeightBottom = this.displayItemUtility.getHeight(fracInfo.bottom);
        float offsetY = y - (maxHeightBottom - this.offsetSeparatorLine);

        canvas.drawLine(startX, offsetY, startX + maxWidth + this.offsetSeparatorLine, offsetY, this.paintUtility.getGenericPaint());

        float topY = y - maxHeightBottom;
        drawFracPart(canvas, startX, topY, fracInfo.top);

        drawFracPart(canvas, startX, y, fracInfo.bottom);
    }

    /**
     * Returns the tallest height in the list, or 0 for an empty list.
     */
    private float getMaxHeight(List<DisplayItem> items) {

        float maxHeight = 0;

        for(DisplayItem subItem : items) {

            float itemHeight = this.displayItemUtility.getHeight(subItem);

            if (maxHeight < itemHeight) {

                maxHeight = itemHeight;
            }
        }

        return maxHeight;
    }

    /**
     * Lays out one side of a fraction on baseline y, starting at absolute x startX, with each item
     * vertically centred against the tallest one. Each item's mathPosition is set to 0 before its
     * Word is built.
     */
    private void drawFracPart(Canvas canvas, float startX, float y, List<DisplayItem> items) {

        float maxHeight = getMaxHeight(items);

        Line line = new Line();
        float additionalSpacePerWhiteSpace = 0;

        for(int i = 0; i < items.size(); i++) {

            DisplayItem item = items.get(i);

            float width = this.displayItemUtility.getWidth(item);
            float height = this.displayItemUtility.getHeight(item);
            item.mathPosition = 0;

            Word word = new Word(item, width, height, this.paintUtility.getPaint(item));
            word.offsetY = (maxHeight - height ) / 2;
            line.words.add(word);
        }

        CanvasItem canvasItem = new CanvasItem(CanvasType.line, line, startX - PdfState.pagePaddingLeft, additionalSpacePerWhiteSpace);
        drawLine(canvas, canvasItem, y);
    }

    /**
     * Draws a radical: a sign for each Sqrt marker item, an overline across each item flagged
     * hasSqrtLine, an optional index taken from the first SqrtRoot item, and then the radicand
     * through drawLine.
     */
    private void drawSqrt(Canvas canvas, DisplayItem displayItem, float startX, float y) {

        SqrtInfo sqrtInfo = displayItem.sqrt;
        float maxHeight = getMaxHeight(sqrtInfo.items);

        Line line = new Line();
        float additionalSpacePerWhiteSpace = 0;

        DisplayItem rootItem = null;
        float widthRoot = 0;

        for(DisplayItem item : sqrtInfo.items) {

            // Only the first SqrtRoot item is used as the index; its width pushes the radical sign
            // to the right so the index fits in front of it.
            if (item.customType == DisplayItem.CustomType.SqrtRoot) {

                rootItem = item;
                widthRoot = this.displayItemUtility.getWidth(item);
                break;
            }
        }

        float tempStartX = startX;

        float beforeWidth = 0f;
        float beforeAndAfterRootWidth = 0f;

        for(DisplayItem item : sqrtInfo.items) {

            float width = this.displayItemUtility.getWidth(item);

            if (item.customType == DisplayItem.CustomType.Sqrt) {

                if (rootItem != null) {

                    // For example, with a 6-point root index and a 10-point sign, the sign starts
                    // at startX + 6 and the radicand at startX + 16.
                    tempStartX += widthRoot;
                }

                drawSqrt(canvas, tempStartX, y, width, item.sizeFactor, sqrtInfo.items, 0);

                if (rootItem != null) {

                    tempStartX += width;

                    beforeWidth = width;
                    beforeAndAfterRootWidth = widthRoot + width;
                }
                else {

                    tempStartX += width;
                    beforeWidth = width;
                    beforeAndAfterRootWidth = beforeWidth;
                }
            }
            else if (item.hasSqrtLine) {

                float height = this.displayItemUtility.getHeight(item);
                item.mathPosition = 0;

                Word word = new Word(item, width, height, this.paintUtility.getPaint(item));
                word.offsetY = (maxHeight - height) / 2;
                line.words.add(word);

                // The overline height depends on mathPosition: raised 6 points above the top of
                // the tallest item when positive, just below the baseline when negative, and at
                // the top of the tallest item otherwise.
                if (item.mathPosition > 0) {

                    float startTop = y - maxHeight + this.offsetSqrtLine - 6;

                    canvas.drawLine(tempStartX,
                            startTop,
                            tempStartX + width,
                            startTop,
                            this.paintUtility.getSqrtPaint());
                }
                else if (item.mathPosition < 0) {

                    float startTop = y + this.offsetSqrtLine - 2;

                    canvas.drawLine(tempStartX,
                            startTop,
                            tempStartX + width,
                            startTop,
                            this.paintUtility.getSqrtPaint());
                }
                else {

                    float startTop = y - maxHeight + this.offsetSqrtLine;

                    canvas.drawLine(tempStartX,
                            startTop,
                            tempStartX + width,
                            startTop,
                            this.paintUtility.getSqrtPaint());
                }

                tempStartX += width;
            }
        }

        if (rootItem != null) {

            // The index is centred over the sign's width (5 points in for a 10-point sign) and
            // raised 5 points per sizeFactor unit above the baseline.
            float indexX = (startX + beforeWidth / 2f);
            float indexY = y - (rootItem.sizeFactor * 5f);

            canvas.drawText(rootItem.value,
                    indexX,
                    indexY,
                    this.paintUtility.getPaint(rootItem.fontSize));
        }

        // The radicand starts after the index and the sign, converted back to a margin offset for
        // drawLine.
        float startXLine = startX - PdfState.pagePaddingLeft + beforeAndAfterRootWidth;
        CanvasItem canvasItem = new CanvasItem(CanvasType.line, line, startXLine, additionalSpacePerWhiteSpace);
        drawLine(canvas, canvasItem, y);
    }

    /**
     * Uses the tallest radicand item as the height of the sign. The startXTemp argument is not
     * read.
     */
    private void drawSqrt(Canvas canvas, float startX, float y, float width, float sizeFactor, List<DisplayItem> items, int startXTemp) {

        float height = getMaxHeight(items);
        drawSqrt(canvas, startX, y, width, height, sizeFactor);
    }

    /**
     * Three strokes: a short lead-in rising to the right, a drop to the baseline, and a long
     * diagonal to the top-right corner. For example, startX 0, y 100, width 20, height 15 and
     * sizeFactor 1 give (2,97)→(4,96)→(6,100)→(20,86).
     */
    private void drawSqrt(Canvas canvas, float startX, float y, float width, float height, float sizeFactor) {

        float x1 = startX + 2f * sizeFactor;
        float y1 = y - 3f * sizeFactor;

        float x2 = startX + 4f * sizeFactor;
        float y2 = y - 4f * sizeFactor;

        float x3 = x2 + 2f * sizeFactor;
        float y3 = y;

        float x4 = startX + width;
        float y4 = (y - height) + this.offsetSqrtLine;

        canvas.drawLine(x1, y1, x2, y2, this.paintUtility.getSqrtPaint());
        canvas.drawLine(x2, y2, x3, y3, this.paintUtility.getSqrtPaint());
        canvas.drawLine(x3, y3, x4, y4, this.paintUtility.getSqrtPaint());
    }
}
