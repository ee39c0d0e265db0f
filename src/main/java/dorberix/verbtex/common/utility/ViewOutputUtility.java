/*
 * Renders program output into a LinearLayout as monospaced text views, interleaving images that
 * the output names through marker lines. Each display call first clears the layout, then appends
 * views in output order; an image path is the given folder joined with the file name that follows
 * an equals sign on the marker line.
 */
package dorberix.verbtex.common.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;

import java.io.File;

import dorberix.verbtex.R;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;

public class ViewOutputUtility {

    private static final ILogger logger = LogManager.getLogger();

    public static void displayOutput(String output, LinearLayout outputLayout, Context context) {

        outputLayout.removeAllViews();

        // Add the text value of output
        appendText(output, outputLayout, context);
    }

    /**
     * Splits the output at each marker: text before a marker becomes a text view, the marker line
     * runs to the next CHARACTER_NEWLINE or the end, and when it splits on '=' into exactly two
     * parts the trimmed second part is loaded from folder. Example: a marker at index 2 followed
     * by =p.png and a line end gives a 28-character line, loads folder/p.png and sets indexStart
     * to 30. Output with no marker is shown once, and indexStart stays 0, which skips the trailing
     * append.
     */
    public static void displayOutputOctave(String folder, String output, LinearLayout outputLayout, Context context,
                                           int textSize, int imageSize) {

        outputLayout.removeAllViews();

        int indexStart = 0;
        int indexEnd = -1;

        int indexToken = output.indexOf("__octavus_output_token");

        boolean displayImage = true;

        if (indexToken == -1) {
            appendText(output, outputLayout, context);
        }

        while (indexToken != -1) {
            // Append text before token...
            String text = output.substring(indexStart, indexToken);
            appendText(text, outputLayout, context);
            // Find end of line
            indexEnd = output.indexOf(Constant.CHARACTER_NEWLINE, indexToken);
            if (indexEnd == -1) {
                indexEnd = output.length();
            }
            String line = output.substring(indexToken, indexEnd);

            // Get image
            String[] part = line.split("=");
            if (part.length == 2) {
                String fileName = part[1].trim();
                // Once an image load runs out of memory, displayImage stays false, so later images
                // are skipped while their surrounding text is still shown.
                if (displayImage) {
                    displayImage = appendImage(folder + File.separator + fileName, outputLayout, context, textSize, imageSize);
                }
            }

            indexStart = indexToken + line.length();
            // Searching from one past the current marker stops indexOf from finding the same
            // marker again.
            indexToken++; // move character index
            indexToken = output.indexOf("__octavus_output_token", indexToken);
        }

        if (indexStart != 0) {
            String remainingText = output.substring(indexStart);
            appendText(remainingText, outputLayout, context);
        }

    }

    private static void appendText(String text, LinearLayout outputLayout, Context context) {
        // Missing text, layout or context adds nothing.
        if (text == null || outputLayout == null || context == null) {
            return;
        }
        Typeface fontMono = ResourcesCompat.getFont(context, R.font.menloregular);
        TextView textView = new TextView(context);
        textView.setTypeface(fontMono);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, getFontSize(context));
        textView.setText(text);
        outputLayout.addView(textView);
    }

    private static boolean appendImage(String path, LinearLayout outputLayout, Context context,
                                       int textSize, int imageSize) {
        try {
            ImageView imageView = new ImageView(context);
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            // Scales to width min(textSize, imageSize) and keeps the aspect ratio: an 800x600
            // bitmap with sizes 400 and 600 becomes 400x300. A zero or negative size leaves the
            // bitmap unscaled.
            if (textSize > 0 && imageSize > 0) {
                // Scale to the smaller of both sizes, keeping the aspect ratio
                int width_zoomed = Math.min(textSize, imageSize);
                double ratio = (double) width_zoomed / (double) bitmap.getWidth();
                int height_zoomed = (int)(bitmap.getHeight() * ratio);
                bitmap = Bitmap.createScaledBitmap(bitmap, width_zoomed, height_zoomed, true);
            }
            imageView.setImageBitmap(bitmap);
            outputLayout.addView(imageView);
        } catch (OutOfMemoryError error) {
            logger.error(error, "Could not load image " + path + ". Maybe the user did an infinite recursion my calling" +
                    " 'main' from 'main.m' file.");
            return false;
        } catch (Exception e) {
            logger.error(e, "Could not load file " + path);
        }
        return true;
    }

    private static float getFontSize(Context context)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The text size in sp comes from the prefFontSize preference, falling back to
        // DEFAULT_FONTSIZE when it is unset.
        return sharedPreferences.getFloat("prefFontSize", Constant.DEFAULT_FONTSIZE);
    }

}
