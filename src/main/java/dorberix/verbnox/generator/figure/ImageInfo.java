package dorberix.verbnox.generator.figure;

import android.graphics.Bitmap;

import dorberix.verbnox.pdf.Alignment;

/**
 * A decoded image with the size it is drawn at, in points.
 */
public class ImageInfo {
    public final Bitmap bitmap;
    public final float width;
    public final float height;
    public Alignment alignment;

    public ImageInfo(Bitmap bitmap, float width, float height) {
        this.bitmap = bitmap;
        this.width = width;
        this.height = height;
    }
}
