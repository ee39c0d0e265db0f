/*
 * Builds figure blocks and loads images for display items. processFigureBlock runs each command
 * inside a figure through ParseItemProcessor until \end{figure}. It then binds every label to the
 * current figure number, prefixes the caption text and passes the collected items on.
 * calculateImageInfo finds the image file, parses the optional width, height and scale arguments
 * and stores the resulting size on the display item. imageNumber is the only state: it counts
 * figures across calls until reset.
 */
package dorberix.verbnox.generator.figure;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import dorberix.verbnox.generator.DisplayItem;
import dorberix.verbnox.lexer.TokenType;
import dorberix.verbnox.parser.EnvUtility;
import dorberix.verbnox.parser.ParseItem;
import dorberix.verbnox.parser.ParseItemProcessor;
import dorberix.verbnox.parser.ParseItemUtility;
import dorberix.verbnox.parser.TextInfo;
import dorberix.verbnox.pdf.PdfState;
import dorberix.verbnox.pdf.RefInfo;
import dorberix.verbnox.utility.Injector;
import dorberix.verbnox.utility.NumberUnit;
import dorberix.verbnox.utility.NumberUtility;
import dorberix.verbnox.utility.VerbnoxMessage;

public class ImageGenerator {

    private int imageNumber = 1;

    public void reset() {
        this.imageNumber = 1;
    }

    /**
     * Returns how many parse items were consumed after currentIndex, so the caller can skip past
     * the whole figure. Only COMMAND items are processed; any other item just advances by one.
     */
    public int processFigureBlock(List<ParseItem> parseItems, int currentIndex, List<DisplayItem> displayItems, List<String> inEnvs) {
        var parseItemProcessor = Injector.inject(ParseItemProcessor.class);
        List<DisplayItem> tempDisplayItems = new ArrayList<>();

        int count = 1;
        // the position advances by the number of items consumed so far
        while (currentIndex + count < parseItems.size()) {
            int i = currentIndex + count;
            var parseItem = parseItems.get(i);

            if (parseItem.type == TokenType.COMMAND) {
                TextInfo commandTextInfo = ParseItemUtility.getText(parseItems, i, true);
                var command = parseItem.value;

                var commandText = commandTextInfo.text;
                if (command.equals("\\end") && commandText.equals("figure")) {
                    count += commandTextInfo.argCount;
                    break;
                }

                // processParseItem returns the number of extra items it consumed, such as
                // arguments, and the trailing count++ adds the command itself.
                count += parseItemProcessor.processParseItem(tempDisplayItems, parseItems, i, inEnvs);
            }
            count++;
        }

        // Labels are recorded before the caption loop increments imageNumber, so every label in
        // this figure refers to this figure's number.
        for (int i = 0; i < tempDisplayItems.size(); i++) {
            var displayItem = tempDisplayItems.get(i);
            if (displayItem.type == DisplayItem.Type.Label) {
                PdfState.referenceMap.put(displayItem.value, RefInfo.create(imageNumber));
            }
        }

        boolean first = false;
        boolean caption = false;
        // Only the first non-graphic item after a CaptionStart marker gets the prefix. For
        // example, with imageNumber 3 and caption text "Results", it becomes PdfState.textFigure +
        // " 3: Results", and the next figure gets 4. A figure without a caption does not advance
        // the number.
        for (int i = 0; i < tempDisplayItems.size(); i++) {
            var displayItem = tempDisplayItems.get(i);
            if (displayItem.type != DisplayItem.Type.Graphic) {
                if (displayItem.formatType == DisplayItem.FormatType.CaptionStart) {
                    first = true;
                } else if (first && !caption) {
                    displayItem.value = PdfState.textFigure + " " + imageNumber + ": " + displayItem.value;
                    caption = true;
                    imageNumber++;
                }
            }
        }

        displayItems.addAll(tempDisplayItems);

        EnvUtility.leaveEnv("figure", inEnvs, displayItems);

        return count;
    }

    public static void calculateImageInfo(String path, File directory, String arg, DisplayItem displayItem) {
        // The value -1 marks a size or scale that was not given.
        float width = -1;
        float height = -1;
        float scale = -1;

        if (arg == null || arg.length() == 0) {
            PdfState.messages.add(new VerbnoxMessage("Image " + path + " has no optional arguments for size set. Take original size of image.", VerbnoxMessage.Level.Info, VerbnoxMessage.Location.ImageGenerator));
        } else {
            PdfState.messages.add(new VerbnoxMessage("Image " + path + " has optional arguments for size set: " + arg + ".", VerbnoxMessage.Level.Info, VerbnoxMessage.Location.ImageGenerator));

            try {
                // All three values are assigned only after the whole argument parses, so any parse
                // error leaves them at -1 and the image keeps its original size.
                OptArg optArg = getOptArg(arg);
                height = optArg.height == null ? -1 : optArg.height.number;
                width = optArg.width == null ? -1 : optArg.width.number;
                // An unset or zero scale is treated as absent.
                scale = optArg.scale == 0 ? -1 : optArg.scale;
            } catch (Exception e) {
                PdfState.messages.add(new VerbnoxMessage("Could not get optional arg: " + e.getMessage() + ".", VerbnoxMessage.Level.Warn, VerbnoxMessage.Location.ImageGenerator));
            }
        }

        // Tries the path as given, then with .png, .jpg and .jpeg appended, keeping the first file
        // that exists.
        File file = new File(directory.getAbsolutePath() + "/" + path);
        if (!file.exists()) {
            file = new File(directory.getAbsolutePath() + "/" + path + ".png");
            if (!file.exists()) {
                file = new File(directory.getAbsolutePath() + "/" + path + ".jpg");
                if (!file.exists()) {
                    file = new File(directory.getAbsolutePath() + "/" + path + ".jpeg");
                }
            }
        }

        if (!file.exists()) {
            PdfState.messages.add(new VerbnoxMessage("Image " + path + " not found.", VerbnoxMessage.Level.Warn, VerbnoxMessage.Location.ImageGenerator));
            // On a missing or undecodable file, displayItem.image is left untouched and only a
            // warning is recorded.
            return;
        }

        Bitmap image = BitmapFactory.decodeFile(file.getAbsolutePath());

        if (image != null) {
            displayItem.image = calculateImageInfo(image, width, height, scale);
        } else {
            PdfState.messages.add(new VerbnoxMessage("Image " + file.getName() + " could not be decoded.", VerbnoxMessage.Level.Warn, VerbnoxMessage.Location.ImageGenerator));
        }
    }

    /**
     * Arguments are split on commas and matched by key prefix without trimming, so
     * "width=5cm,height=3cm" parses but " height=3cm" with a leading space is rejected as not
     * supported. Each key needs exactly one "=".
     */
    private static OptArg getOptArg(String arg) throws Exception {
        if (arg == null)
            return null;

        OptArg optArg = new OptArg();

        String[] args = arg.split(",");
        for (var singleArg : args) {
            if (singleArg.startsWith("width")) {
                String[] widthAndValue = singleArg.split("=");
                if (widthAndValue.length != 2)
                    throw new Exception("Invalid syntax: " + singleArg + ".");
                optArg.width = NumberUtility.getNumberUnit(widthAndValue[1]);
            } else if (singleArg.startsWith("height")) {
                String[] heightAndValue = singleArg.split("=");
                if (heightAndValue.length != 2)
                    throw new Exception("Invalid syntax: " + singleArg + ".");
                optArg.height = NumberUtility.getNumberUnit(heightAndValue[1]);
            } else if (singleArg.startsWith("scale")) {
                String[] scaleAndFactor = singleArg.split("=");
                if (scaleAndFactor.length != 2)
                    throw new Exception("Invalid syntax: " + singleArg + ".");
                optArg.scale = Float.parseFloat(scaleAndFactor[1]);
            } else {
                throw new Exception("Not supported: " + singleArg);
            }
        }

        return optArg;
    }

    /**
     * A scale of 0 is the default and means not set.
     */
    public static class OptArg {
        public NumberUnit width;
        public NumberUnit height;
        public float scale;
    }

    /**
     * With neither width nor height given, the image is scaled by scale, or by 1 by default: for
     * example, 800x600 at scale 0.5 gives 400x300. If both are given they are used as-is, and
     * scale is ignored whenever either one is set.
     */
    private static ImageInfo calculateImageInfo(Bitmap image, float width, float height, float scale) {
        if (width == -1 && height == -1) {
            if (scale == -1)
                scale = 1;
            width = image.getWidth() * scale;
            height = image.getHeight() * scale;

            return new ImageInfo(image, width, height);
        }

        if (width != -1 && height != -1) {
            return new ImageInfo(image, width, height);
        }

        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();

        float newWidth;
        float newHeight;
        if (width != -1) {
            //height is -1, keep aspect ratio: height = imageHeight / (imageWidth / width)
            newWidth = width;
            // For example, a 800x600 image with width 200 gives 600 / (800 / 200) = 150, truncated
            // to a whole number.
            newHeight = (int) (imageHeight / (imageWidth / width));
        } else { //height != -1
            //width is -1, keep aspect ratio: width = imageWidth / (imageHeight / height)
            newWidth = (int) (imageWidth / (imageHeight / height));
            newHeight = height;
        }

        return new ImageInfo(image, newWidth, newHeight);
    }
}
