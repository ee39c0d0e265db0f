package dorberix.verbnox.pdf;

import dorberix.verbnox.generator.DisplayItem;

public class PositionUtility {

    /**
     * Centering wins over flush right. Everything else, justified included, counts as left.
     */
    public static Alignment getAlignment() {
        if (PdfState.isCentered || PdfState.isEnvironmentCentered) {
            return Alignment.center;
        }

        if (PdfState.flushType == DisplayItem.FlushType.Right) {
            return Alignment.right;
        }

        return Alignment.left;
    }

    /**
     * Page padding 50, text width 400 and item width 100 give 200 + offset when centred, 350 when
     * right-aligned and 50 when left-aligned. The offset applies only to centring.
     */
    public static float getXPosition(Alignment alignment, float textWidth, float offset) {
        // take pdf padding into account
        float left = PdfState.pagePaddingLeft;

        if (alignment == Alignment.center) {
            left += ((PdfState.textWidth - textWidth) / 2) + offset;
        } else if (alignment == Alignment.right) {
            left += (PdfState.textWidth - textWidth);
        }
        // no else needed. Left is taken care of by left having pagePadding.

        return left;
    }
}
