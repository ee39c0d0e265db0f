package dorberix.verbnox;

/**
 * Pixel size of an image; both stay 0 when the image could not be read.
 */
public class ImageInfo {
    public int width;
    public int height;
}
