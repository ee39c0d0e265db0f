/*
 * Places one laid-out line on the canvas through CanvasProxy, choosing its left offset from the
 * centering flags in PdfState or the given flush type. Every placement also adds
 * PdfState.additionalPadding.left.
 */
package dorberix.verbnox.pdf;

import dorberix.verbnox.generator.DisplayItem;
import dorberix.verbnox.generator.DisplayItemUtility;
import dorberix.verbnox.proxy.CanvasProxy;

public class LineFlusher {
    private final CanvasProxy canvasProxy;
    private final DisplayItemUtility displayItemUtility;

    public LineFlusher(CanvasProxy canvasProxy, DisplayItemUtility displayItemUtility) {
        this.canvasProxy = canvasProxy;
        this.displayItemUtility = displayItemUtility;
    }

    /**
     * Centering wins over the flush type; for example, textWidth 400 and a 300-wide line give left
     * 50. Right and left flushes measure and place with top 0, while justified lines keep top and
     * start at leftPadding.
     */
    public void flushLine(Line line, DisplayItem.FlushType flushType, float top) {
        // should not add an empty line
        if (line.words.size() == 0) {
            return;
        }

        if (PdfState.isCentered || PdfState.isEnvironmentCentered) {
            float lineWidth = getLineWidth(line, top);
            float left = (PdfState.textWidth - lineWidth) / 2;
            add(line, left, top);
        } else if (flushType == DisplayItem.FlushType.Right) {
            float lineWidth = getLineWidth(line, 0);
            float left = PdfState.textWidth - lineWidth;
            add(line, left, 0);
        } else if (flushType == DisplayItem.FlushType.Left) {
            add(line, line.leftPadding, 0);
        } else {
            // justified
            add(line, line.leftPadding, top);
        }
    }

    private void add(Line line, float left, float top) {
        float addition = PdfState.additionalPadding.left;
        float addedLeft = left + addition;
        canvasProxy.add(line, addedLeft, top);
    }

    private float getLineWidth(Line line, float top) {
        float lineWidth = 0;
        for (int i = 0; i < line.words.size(); i++) {
            Word word = line.words.get(i);
            // The last-word flag passed to getWidth is true only for the final word.
            lineWidth += displayItemUtility.getWidth(word.displayItem, top, i == line.words.size() - 1);
        }
        return lineWidth;
    }
}
