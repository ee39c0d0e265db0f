/*
 * Wraps an Android PdfDocument and tracks the current page, its number and its canvas. reset must
 * run first, because it creates the document, opens page 1 and sets the canvas the other methods
 * draw on. startNewPage numbers and closes the current page before opening the next one.
 */
package dorberix.verbnox.pdf;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;

public class PdfUtility {
    private final PaintUtility paintUtility;
    private int currentPageNumber = 1;
    private PdfDocument.PageInfo currentPageInfo = null;
    private PdfDocument.Page currentPage = null;
    private Canvas canvas = null;
    public PdfDocument pdfDocument = null;

    public PdfUtility(PaintUtility paintUtility) {
        this.paintUtility = paintUtility;
    }

    public void reset() {
        currentPageNumber = 1;
        pdfDocument = new PdfDocument();
        // Page sizes are cast to int, so a fractional size is truncated; for example, 595.9
        // becomes 595.
        currentPageInfo = new PdfDocument.PageInfo.Builder((int) PdfState.pageWidth, (int) PdfState.pageHeight, currentPageNumber).create();
        currentPage = pdfDocument.startPage(currentPageInfo);
        canvas = currentPage.getCanvas();
    }

    public Canvas getCanvas() {
        return canvas;
    }

    /**
     * Redirects drawing; the next startNewPage replaces this with the new page's canvas.
     */
    public void setCanvas(Canvas newCanvas) {
        canvas = newCanvas;
    }

    public void drawFrame() {
        if (!PdfState.showFrame) {
            // only draw frame if needed
            return;
        }

        Paint framePaint = paintUtility.getGenericPaint();
        framePaint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(PdfState.pagePaddingLeft, PdfState.pagePaddingTop, PdfState.pagePaddingLeft + PdfState.textWidth, PdfState.pagePaddingTop + PdfState.textHeight, framePaint);
    }

    public void drawPageNumber() {
        String text = "" + currentPageNumber;

        // Drawn 48 units below the end of the text area, starting at the area's horizontal middle.
        canvas.drawText(text, PdfState.pagePaddingLeft + (PdfState.textWidth / 2), PdfState.endOfTextPage() + 48, paintUtility.getGenericPaint());
    }

    public void startNewPage() {
        drawPageNumber();

        pdfDocument.finishPage(currentPage);

        currentPageNumber++;
        currentPageInfo = new PdfDocument.PageInfo.Builder((int) PdfState.pageWidth, (int) PdfState.pageHeight, currentPageNumber).create();
        currentPage = pdfDocument.startPage(currentPageInfo);
        setCanvas(currentPage.getCanvas());
    }

    /**
     * Unlike startNewPage, this draws no page number and opens no further page.
     */
    public void finishPage() {
        pdfDocument.finishPage(currentPage);
    }
}
