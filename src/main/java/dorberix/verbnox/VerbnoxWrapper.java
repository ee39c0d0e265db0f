package dorberix.verbnox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;

import androidx.core.content.res.ResourcesCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import dorberix.verbnox.lexer.Token;
import dorberix.verbtex.R;
import dorberix.verbtex.VelaraApplication;
import dorberix.verbtex.backend.model.GeneratePdfData;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.AppFile;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.StringUtility;

/**
 * Bridge to the native layout library. Page, canvas and font fields hold the state of one render
 * and are reset in execute.
 */
public class VerbnoxWrapper {
    private final static ILogger logger = LogManager.getLogger();

    /**
     * Set only when the library loads. Every public entry checks it and returns an empty result or
     * does nothing when it is false.
     */
    public static boolean isLoaded = false;

    /**
     * Loaded once from assets and kept across calls. An empty result is read again on the next
     * execute.
     */
    private static List<MathItem> mathItems = new ArrayList<>();
    private static VerbnoxWrapper instance;

    private String projectName = null;
    private boolean isCustomFontInitialized = false;
    private Typeface customFont = null;
    private PdfDocument pdfDocument = null;
    private int currentPageNumber = 1;
    private PdfDocument.PageInfo currentPageInfo = null;
    private PdfDocument.Page currentPage = null;
    private Canvas canvas = null;

    static {
        // Catches Throwable because a failed native load throws an Error, not an Exception.
        try {
            System.loadLibrary("Verbnox");
            isLoaded = true;
        }catch(Throwable throwable) {
            logger.error(throwable, "Could not load Verbnox library.");
        }
    }

    private VerbnoxWrapper() {}

    public static VerbnoxWrapper getInstance() {
        if (instance == null) {
            instance = new VerbnoxWrapper();
        }

        return instance;
    }

    private native void generate(GeneratePdfData data, List<MathItem> commands, ICallbackState callbackState, ICallbackGetWidth callbackGetWidth, ICallbackGetHeight callbackGetHeight);

    private native void draw(
            ICallbackStartPage callbackStartPage,
            ICallbackDrawText callbackDrawText,
            ICallbackDrawLine callbackDrawLine,
            ICallbackDrawRect callbackDrawRect,
            ICallbackDrawImage callbackDrawImage);

    private native List<VerbnoxMessage> getMessages();

    private native List<TexCommand> getTexCommands();

    private native List<String> getSupportedTexCommands();

    private native List<String> getSupportedEnvironments();

    private native List<Token> tokenize(String input);

    private native void reset();

    public List<VerbnoxMessage> getVerbnoxMessages() {
        if (!isLoaded) {
            logger.warn("[execute] Library not loaded yet.");
            return new ArrayList<>();
        }

        return getMessages();
    }

    public void execute(
            Context baseContext,
            String projectName,
            GeneratePdfData generatePdfData,
            ICallbackState callbackState,
            File baseDir,
            File pdfFile) {

        // Clears the custom font cached by an earlier run, even when the library is missing.
        this.projectName = projectName;
        this.isCustomFontInitialized = false;
        this.customFont = null;

        if (!isLoaded) {
            logger.warn("[execute] Library not loaded yet.");
            return;
        }

        if (mathItems.isEmpty()) {
            mathItems = readCommandsFromFile(baseContext);
        }

        generate(
                generatePdfData,
                mathItems,
                callbackState,
                new ICallbackGetWidth() {
                    @Override
                    public float execute(String imageName, Paint paint, int type) {
                        // Type 0 is text, type 1 is an image, and any other type measures 0.
                        if (type == 0) {
                            // Text
                            android.graphics.Paint androidPaint = mapPaint(baseContext, paint);
                            // Uses the same mapped paint as drawing, so measured width matches
                            // drawn width.
                            return androidPaint.measureText(imageName);
                        } else if (type == 1) {
                            // Image
                            ImageInfo imageInfo = ImageUtility.getImageDimensions(baseDir, imageName);
                            return imageInfo.width;
                        }

                        return 0f;
                    }
                }, new ICallbackGetHeight() {
                    @Override
                    public float execute(String imageName, Paint paint, int type) {
                        if (type == 0) {
                            // Text
                            android.graphics.Paint androidPaint = mapPaint(baseContext, paint);
                            // Text height is the font size, not the measured glyph bounds.
                            return androidPaint.getTextSize();
                        } else if (type == 1) {
                            // Image
                            ImageInfo imageInfo = ImageUtility.getImageDimensions(baseDir, imageName);
                            return imageInfo.height;
                        }

                        return 0f;
                    }
                });

        // Fresh document and page state are needed because the draw callbacks below read and
        // change these fields.
        pdfDocument = new PdfDocument();
        currentPageNumber = 1;
        currentPageInfo = null;
        currentPage = null;
        canvas = null;

        draw(
                new ICallbackStartPage() {
                    @Override
                    public void execute(float pageWidth, float pageHeight, float leftMargin, float rightMargin, float topMargin, float bottomMargin) {
                        // A new page first finishes the previous one. Page numbers start at 1 and
                        // rise by one per page after the first.
                        if (currentPage != null) {
                            pdfDocument.finishPage(currentPage);
                            currentPageNumber += 1;
                        }

                        // Page sizes are cut to whole units. Example: 595.9 gives 595.
                        currentPageInfo = new PdfDocument.PageInfo.Builder((int) pageWidth, (int) pageHeight, currentPageNumber).create();
                        currentPage = pdfDocument.startPage(currentPageInfo);
                        canvas = currentPage.getCanvas();
                    }
                },
                new ICallbackDrawText() {
                    @Override
                    public void execute(String text, float x, float y, Paint paint) {
                        // The canvas exists only after the first start-page callback, so native
                        // draw must start a page before drawing anything.
                        canvas.drawText(text, x, y, mapPaint(baseContext, paint));
                    }
                },
                new ICallbackDrawLine() {
                    @Override
                    public void execute(float x1, float y1, float x2, float y2) {
                        canvas.drawLine(x1, y1, x2, y2, getGenericPaint(baseContext));
                    }
                },
                new ICallbackDrawRect() {
                    @Override
                    public void execute(float x, float y, float w, float h) {
                        // Here y is the lower edge and the rectangle extends h upward.
                        canvas.drawRect(x, y, x + w, y - h, getGenericPaint(baseContext));
                    }
                },
                new ICallbackDrawImage() {
                    @Override
                    public int execute(String imageFilename, float x, float y, float width, float height) {

                        Bitmap bitmap = ImageUtility.getImage(baseDir, imageFilename);
                        if (bitmap != null) {
                            // Unlike rectangles, an image's y is its top edge and it extends
                            // downward.
                            RectF destRect = new RectF(x, y, x + width, y + height);
                            canvas.drawBitmap(bitmap, null, destRect, new android.graphics.Paint());
                            // Returns 0 when the image was drawn and -1 when it could not be
                            // loaded.
                            return 0;
                        }

                        logger.warn("Image " + imageFilename + " could not be loaded. Please verify filename.");
                        return -1;
                    }
                });

        // Finishes the last open page. This needs at least one start-page callback.
        pdfDocument.finishPage(currentPage);
        try {
            // Any existing file is replaced, not appended to.
            if (pdfFile.exists()) pdfFile.delete();
            pdfFile.createNewFile();

            pdfDocument.writeTo(new FileOutputStream(pdfFile));
        } catch (IOException e) {
            // A write failure is only logged, and the caller gets no signal.
            logger.warn("Could not write PDF.");
        } finally {
            // Closes the document whether or not writing succeeded.
            pdfDocument.close();
        }
    }

    public void resetAll() {
        if (!isLoaded) {
            logger.warn("[execute] Library not loaded yet.");
            return;
        }

        reset();
    }

    public List<TexCommand> getTexCmds() {
        if (!isLoaded) {
            logger.warn("[execute] Library not loaded yet.");
            return new ArrayList<>();
        }

        return getTexCommands();
    }

    public List<String> getSupportedTexCmds() {
        if (!isLoaded) {
            logger.warn("[execute] Library not loaded yet.");
            return new ArrayList<>();
        }

        return getSupportedTexCommands();
    }

    public List<String> getSupportedEnvs() {
        if (!isLoaded) {
            logger.warn("[execute] Library not loaded yet.");
            return new ArrayList<>();
        }

        return getSupportedEnvironments();
    }

    public List<Token> getTokens(String input) {
        if (!isLoaded) {
            logger.warn("[execute] Library not loaded yet.");
            return new ArrayList<>();
        }

        return tokenize(input);
    }

    /**
     * Reads lines of exactly two space-separated tokens and ignores other lines. A first token
     * starting with "#" marks a comment. One starting with "-" switches the section: "letter"
     * clears inner and "other" sets it. Other lines add MathItem(second, first, 1 if inner else
     * 0). An unreadable file is logged and yields what was read.
     */
    private static List<MathItem> readCommandsFromFile(Context baseContext) {
        BufferedReader reader;
        String line;

        List<MathItem> commands = new ArrayList<>();

        try {
            reader = new BufferedReader(new InputStreamReader(baseContext.getAssets().open("math.txt"), StandardCharsets.UTF_8));

            try {
                boolean inner = false;
                while ((line = reader.readLine()) != null) {
                    if (line.length() > 0) {
                        String[] lineTokens = line.split(" ");
                        if (lineTokens.length == 2) {
                            if (lineTokens[0].startsWith("#")) {
                                continue;
                            }
                            if (lineTokens[0].startsWith("-")) {
                                if (lineTokens[1].equals("letter")) {
                                    inner = false;
                                } else if (lineTokens[1].equals("other")) {
                                    inner = true;
                                }
                                continue;
                            }

                            commands.add(new MathItem(lineTokens[1], lineTokens[0], inner ? 1 : 0));
                        }
                    }
                }

            } catch (Throwable throwable) {
                // Closes the reader on any failure while reading, then rethrows. Non-IO failures
                // reach the caller.
                try {
                    reader.close();
                } catch (Throwable throwable1) {
                    throwable.addSuppressed(throwable1);
                }
                throw throwable;
            }
            reader.close();

            return commands;
        } catch (IOException ioException) {
            logger.error(ioException, "[readCommandsFromFile] Could not read file: " + ioException.getMessage() + ".");
            return commands;
        }
    }

    /**
     * Builds a new paint each call with a 0.5 stroke and round caps.
     */
    private android.graphics.Paint getGenericPaint(Context baseContext) {
        Typeface commonFont = ResourcesCompat.getFont(baseContext, R.font.cmunrm);
        android.graphics.Paint borderPaint = new android.graphics.Paint();
        borderPaint.setStrokeWidth(0.5f);
        borderPaint.setTypeface(commonFont);
        borderPaint.setStrokeCap(android.graphics.Paint.Cap.ROUND);
        return borderPaint;
    }

    /**
     * Loads all six fonts on every call. The custom font is resolved once per execute, and a
     * failed load stays null, so the typeface code is used for the rest of that run.
     */
    private android.graphics.Paint mapPaint(Context baseContext, Paint verbnoxPaint) {
        android.graphics.Paint ret = new android.graphics.Paint();

        Typeface cmunrm = ResourcesCompat.getFont(baseContext, R.font.cmunrm);
        Typeface cmunbx = ResourcesCompat.getFont(baseContext, R.font.cmunbx);
        Typeface cmunci = ResourcesCompat.getFont(baseContext, R.font.cmunci);
        Typeface cmunbi = ResourcesCompat.getFont(baseContext, R.font.cmunbi);
        Typeface cmuntt = ResourcesCompat.getFont(baseContext, R.font.cmuntt);
        Typeface latinmodernmath = ResourcesCompat.getFont(baseContext, R.font.latinmodernmath);

        Typeface customFont = null;
        if (verbnoxPaint.isCustom) {
            if (!this.isCustomFontInitialized) {
                String fontPath = getFontPath(verbnoxPaint.fontPath);
                this.customFont = getFont(verbnoxPaint.fontName, fontPath);
                this.isCustomFontInitialized = true;
            }

            customFont = this.customFont;
        }

        if (customFont == null) {
            // Typeface codes as passed by the native library
            switch (verbnoxPaint.typeface) {
                // Unknown codes fall back to the regular font.
                case 0:
                default:
                    ret.setTypeface(cmunrm);
                    break;
                case 1:
                    ret.setTypeface(cmunbx);
                    break;
                case 2:
                    ret.setTypeface(cmunci);
                    break;
                case 3:
                    ret.setTypeface(cmunbi);
                    break;
                case 4:
                    ret.setTypeface(cmuntt);
                    break;
                case 5:
                    ret.setTypeface(latinmodernmath);
                    break;
            }
        } else {
            ret.setTypeface(customFont);
        }

        ret.setTextSize(verbnoxPaint.textSize);

        return ret;
    }

    /**
     * Expects comma-separated parts and takes the first one that starts with "Path=". Example:
     * "Name=a,Path=/fonts/" passes "/fonts/" to trimSlash. Returns "" when no such part exists.
     */
    private String getFontPath(String fontPath) {
        try {
            String[] parts = fontPath.split(",");
            for (String part : parts) {
                if (part.startsWith("Path=")) {
                    return StringUtility.trimSlash(part.replaceFirst("Path=", ""));
                }
            }
        } catch (Exception e) {
            logger.error(e, "[getFontPath] Could not load font path.");
        }

        return "";
    }

    /**
     * Looks under app dir, PLACE_LOCAL, project name, path and font name joined by
     * CHARACTER_SEPARATOR. It tries the name as given, then with SUFFIX_OTF, then SUFFIX_TTF. The
     * last candidate is used whether it exists or not, and any exception yields null.
     */
    private Typeface getFont(String fontName, String fontPath) {
        try {
            File baseDir = AppFile.getAppDir(VelaraApplication.getAppContext());
            if (baseDir == null) {
                logger.warn("[getFont] No app dir available. Do nothing.");
                return null;
            }

            File fontFile = new File(baseDir.getAbsolutePath() + File.separator + Constant.PLACE_LOCAL + File.separator + this.projectName);
            File fontFile1 = new File(fontFile.getAbsolutePath() + Constant.CHARACTER_SEPARATOR + fontPath + Constant.CHARACTER_SEPARATOR + fontName);
            if (!fontFile1.exists()) {
                fontFile1 = new File(fontFile.getAbsolutePath() + Constant.CHARACTER_SEPARATOR + fontPath + Constant.CHARACTER_SEPARATOR + fontName + Constant.SUFFIX_OTF);
            }

            if (!fontFile1.exists()) {
                fontFile1 = new File(fontFile.getAbsolutePath() + Constant.CHARACTER_SEPARATOR + fontPath + Constant.CHARACTER_SEPARATOR + fontName + Constant.SUFFIX_TTF);
            }

            return Typeface.createFromFile(fontFile1);
        } catch (Exception e) {
            logger.error(e, "[getFont] Could not load custom font.");
            return null;
        }
    }
}
