/*
 * Loads a bitmap from a directory by name, trying the bare name before common image extensions,
 * and reads width and height from the loaded image.
 */
package dorberix.verbnox;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;

public class ImageUtility {
    private final static ILogger logger = LogManager.getLogger();

    public static Bitmap getImage(File baseDir, String name) {
        // The lookup order is name, name.png, name.jpg, then name.jpeg, and the first file that
        // exists wins, so a file named exactly name shadows name.png.
        File imageFile = new File(baseDir.getAbsolutePath() + "/" + name);
        if (!imageFile.exists()) {
            imageFile = new File(baseDir.getAbsolutePath() + "/" + name + ".png");
            if (!imageFile.exists()) {
                imageFile = new File(baseDir.getAbsolutePath() + "/" + name + ".jpg");
                if (!imageFile.exists()) {
                    imageFile = new File(baseDir.getAbsolutePath() + "/" + name + ".jpeg");
                }
            }
        }

        if (!imageFile.exists()) {
            logger.warn("Image " + name + " not found.");
            return null;
        }

        // decodeFile gives null for a file that exists but cannot be decoded as an image, so a
        // found file can still end in null.
        Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
        if (bitmap == null) {
            logger.warn("Image " + name + " could not be decoded.");
            return null;
        }

        return bitmap;
    }

    static ImageInfo getImageDimensions(File baseDir, String name) {
        Bitmap bitmap = ImageUtility.getImage(baseDir, name);
        ImageInfo imageInfo = new ImageInfo();
        // For a missing or undecodable image the ImageInfo is returned as constructed, with width
        // and height never set here.
        if (bitmap == null) return imageInfo;

        imageInfo.width = bitmap.getWidth();
        imageInfo.height = bitmap.getHeight();

        return imageInfo;
    }
}
