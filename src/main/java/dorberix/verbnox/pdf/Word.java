package dorberix.verbnox.pdf;

import android.graphics.Paint;

import dorberix.verbnox.generator.DisplayItem;

/**
 * A display item placed on a line, with its measured width and paint. The height is not kept: a
 * line takes its height from the display items. offsetY raises it above the line's baseline.
 */
public class Word {
    public final DisplayItem displayItem;
    public final float width;
    public final Paint paint;
    public float offsetY = 0;

    public Word(DisplayItem displayItem, float width, float height, Paint paint) {
        this.displayItem = displayItem;
        this.width = width;
        this.paint = paint;
    }
}
