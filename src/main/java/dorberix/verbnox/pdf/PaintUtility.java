/*
 * Builds Android Paint objects for drawing the document. Text paints are chosen from a
 * DisplayItem's size and style flags; other paints serve table lines, square roots, the page frame
 * and debugging. Every method makes a new Paint and loads its fonts through ResourcesCompat on
 * each call, so changing a returned paint affects no other caller.
 */
package dorberix.verbnox.pdf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

import dorberix.verbnox.generator.DisplayItem;
import dorberix.verbnox.generator.math.MathGenerator;
import dorberix.verbtex.R;

public class PaintUtility {
    private final Context context;

    public PaintUtility(Context context) {
        this.context = context;
    }

    /**
     * The typeface is picked in priority order: typewriter, then bold with italic, then bold, then
     * italic, then regular. Math items then override that choice, so a bold math symbol still gets
     * the math font.
     */
    public Paint getPaint(DisplayItem displayItem) {
        int blackColor = Color.parseColor("#000000");

        Typeface regularFont = ResourcesCompat.getFont(context, R.font.cmunrm);
        Typeface boldFont = ResourcesCompat.getFont(context, R.font.cmunbx);
        Typeface italicFont = ResourcesCompat.getFont(context, R.font.cmunci);
        Typeface boldItalicFont = ResourcesCompat.getFont(context, R.font.cmunbi);
        Typeface typewriterFont = ResourcesCompat.getFont(context, R.font.cmuntt);
        Typeface mathFont = ResourcesCompat.getFont(context, R.font.latinmodernmath);

        Paint paint = new Paint();
        paint.setColor(blackColor);
        // Footnote numbers are drawn at half size; for example, a fontSize of 10 gives 5.
        if (displayItem.isFootnoteNumber) {
            paint.setTextSize(displayItem.fontSize * 0.5f);
        } else {
            paint.setTextSize(displayItem.fontSize);
        }

        if (displayItem.fontFace == DisplayItem.FontFace.Typewriter) {
            paint.setTypeface(typewriterFont);
        } else  if (displayItem.isBold && displayItem.isItalic) {
            paint.setTypeface(boldItalicFont);
        } else if (displayItem.isBold) {
            paint.setTypeface(boldFont);
        } else if (displayItem.isItalic) {
            paint.setTypeface(italicFont);
        } else {
            paint.setTypeface(regularFont);
        }

        if (displayItem.isMath) {
            if (displayItem.subType == MathGenerator.MathTokenType.LETTER) {
                // variables are always displayed in italics
                paint.setTypeface(italicFont);
            } else {
                paint.setTypeface(mathFont);
            }
        }

        return paint;
    }

    /**
     * Only the stroke width is set here; color and style keep Paint's defaults.
     */
    public Paint getTableLinePaint() {
        Paint paint = new Paint();
        paint.setStrokeWidth(0.5f);
        return paint;
    }

    public Paint getSqrtPaint() {
        Paint paint = new Paint();
        paint.setStrokeWidth(0.25f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        return paint;
    }

    /**
     * A math-font paint at a given size, independent of any DisplayItem.
     */
    public Paint getPaint(float fontSize) {
        Typeface mathFont = ResourcesCompat.getFont(context, R.font.latinmodernmath);
        Paint paint = new Paint();
        paint.setTextSize(fontSize);
        paint.setTypeface(mathFont);
        return paint;
    }

    /**
     * Used by PdfUtility for both the page frame and page numbers, with a thin 0.25 stroke.
     */
    public Paint getGenericPaint() {
        Typeface regularFont = ResourcesCompat.getFont(context, R.font.cmunrm);
        Paint paint = new Paint();
        paint.setStrokeWidth(0.25f);
        paint.setTypeface(regularFont);
        return paint;
    }

    /**
     * The two debug paints differ only in color: blue here and red in the second.
     */
    public Paint getDebugPaint1() {
        Typeface regularFont = ResourcesCompat.getFont(context, R.font.cmunrm);
        Paint paint = new Paint();
        paint.setStrokeWidth(0.5f);
        paint.setTypeface(regularFont);
        paint.setColor(Color.parseColor("#0000FF"));
        return paint;
    }

    public Paint getDebugPaint2() {
        Typeface regularFont = ResourcesCompat.getFont(context, R.font.cmunrm);
        Paint paint = new Paint();
        paint.setStrokeWidth(0.5f);
        paint.setTypeface(regularFont);
        paint.setColor(Color.parseColor("#FF0000"));
        return paint;
    }
}
