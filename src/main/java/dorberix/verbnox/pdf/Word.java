package dorberix.verbnox.pdf;

import android.graphics.Paint;

import dorberix.verbnox.generator.DisplayItem;

/**
 * A display item placed on a line, with its measured size and paint. offsetY raises it above the
 * line's baseline.
 */
public class Word {
    public final DisplayItem displayItem;
    public final float width;
    public final float height;
    public final Paint paint;
    public float offsetY = 0;

    public Word(DisplayItem displayItem, float width, float height, Paint paint) {
        this.displayItem = displayItem;
        this.width = width;
        this.height = height;
        this.paint = paint;
    }
}
