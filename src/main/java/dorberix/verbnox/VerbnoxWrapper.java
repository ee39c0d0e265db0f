/*
 * Acts as a process-wide singleton through which the app generates a PDF and queries lexer tokens,
 * the command table and supported commands and environments. execute hands the project data to an
 * injected PdfGenerator, passes its progress codes straight to a callback, and records any
 * exception it throws as a level 2 message. getVerbnoxMessages then joins the messages held in
 * PdfState with that failure, and resetAll resets PdfState and drops the failure. mapPaint and
 * getFont share a per-run custom font cache that execute clears, and getFont depends on the
 * project name that execute stores.
 */
package dorberix.verbnox;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.core.content.res.ResourcesCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dorberix.verbnox.lexer.Lexer;
import dorberix.verbnox.lexer.Token;
import dorberix.verbnox.parser.ParseException;
import dorberix.verbnox.pdf.PdfGenerator;
import dorberix.verbnox.pdf.PdfState;
import dorberix.verbnox.utility.Injector;
import dorberix.verbtex.R;
import dorberix.verbtex.VelaraApplication;
import dorberix.verbtex.backend.model.GeneratePdfData;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.AppFile;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.StringUtility;

/**
 * Entry of the app to the Java engine (PdfGenerator and its parts). The paint, font and math
 * helpers below belong to the earlier native bridge and are no longer called.
 */
public class VerbnoxWrapper {
    private final static ILogger logger = LogManager.getLogger();

    /**
     * The engine is part of the app, so it is always there. Every public entry checks it and
     * returns an empty result or does nothing when it is false.
     */
    public static boolean isLoaded = true;

    private static List<MathItem> mathItems = new ArrayList<>();
    /**
     * Created lazily by getInstance; being static, it keeps the fields below from one run to the
     * next.
     */
    private static VerbnoxWrapper instance;

    /**
     * Set by execute and used by getFont to find the project folder.
     */
    private String projectName = null;
    /**
     * Guards customFont so getFont is tried at most once per run, even when it returned null;
     * execute sets it back to false.
     */
    private boolean isCustomFontInitialized = false;
    private Typeface customFont = null;
    private PdfDocument pdfDocument = null;
    private int currentPageNumber = 1;
    private PdfDocument.PageInfo currentPageInfo = null;
    private PdfDocument.Page currentPage = null;
    private Canvas canvas = null;
    /**
     * The exception that ended the last run, as an error message; null after a run without one.
     */
    private VerbnoxMessage failure = null;

    private VerbnoxWrapper() {}

    public static VerbnoxWrapper getInstance() {
        // Created on the first call and reused afterwards, so every caller shares the project
        // name, font cache and failure of the last run.
        if (instance == null) {
            instance = new VerbnoxWrapper();
        }

        return instance;
    }

    /**
     * Messages of the last run, Info as level 0 and Warn as level 1, then the error that ended it.
     */
    private List<VerbnoxMessage> getMessages() {
        // Built fresh on each call, so a caller can change the returned list without touching
        // PdfState.
        List<VerbnoxMessage> messages = new ArrayList<>();
        for (dorberix.verbnox.utility.VerbnoxMessage message : PdfState.messages) {
            // Warn becomes 1 and every other level becomes 0; level 2 is left for the failure
            // appended below.
            int level = message.level == dorberix.verbnox.utility.VerbnoxMessage.Level.Warn ? 1 : 0;
            messages.add(new VerbnoxMessage(message.text, level, message.metaInfo));
        }
        // Appended last, so the error comes after all messages the run collected before it.
        if (failure != null) {
            messages.add(failure);
        }
        return messages;
    }

    /**
     * A new list each call, as callers sort it.
     */
    private List<TexCommand> getTexCommands() {
        // Arrays.asList is a fixed-size view over TexCommands.commands, so sorting it would
        // reorder the shared array; the ArrayList copy keeps that array untouched.
        return new ArrayList<>(Arrays.asList(TexCommands.commands));
    }

    private List<String> getSupportedTexCommands() {
        // Copied for the same reason, so a caller can change the result without altering the
        // shared constant array.
        return new ArrayList<>(Arrays.asList(dorberix.verbnox.utility.Constant.SUPPORTED_COMMANDS));
    }

    /**
     * Environments ParseItemProcessor renders; any other is warned about and skipped.
     */
    private List<String> getSupportedEnvironments() {
        return new ArrayList<>(Arrays.asList("abstract", "array", "center", "description", "displaymath", "document",
                "enumerate", "equation", "figure", "flushleft", "flushright", "itemize", "math", "minipage",
                "quotation", "quote", "table", "tabular", "titlepage"));
    }

    private List<Token> tokenize(String input) {
        // A new Lexer per call, so no Lexer instance is shared between calls.
        return new Lexer().tokenize(input);
    }

    private void reset() {
        // Passes null to PdfState.reset, then drops the recorded failure so getMessages no longer
        // reports it.
        PdfState.reset(null);
        failure = null;
    }

    public List<VerbnoxMessage> getVerbnoxMessages() {
        if (!isLoaded) {
            logger.warn("[execute] Library not loaded yet.");
            return new ArrayList<>();
        }

        // Meant to be called after execute, to read what that run produced.
        return getMessages();
    }

    public void execute(
            Context baseContext,
            String projectName,
            GeneratePdfData generatePdfData,
            ICallbackState callbackState,
            File baseDir,
            File pdfFile) {

        // Stored before the isLoaded check, and the font cache is cleared so a custom font from an
        // earlier project is not reused.
        this.projectName = projectName;
        this.isCustomFontInitialized = false;
        this.customFont = null;

        if (!isLoaded) {
            logger.warn("[execute] Library not loaded yet.");
            return;
        }

        // PdfGenerator reports its steps 1 to 6 through a Handler. This one passes each step to
        // callbackState at once, on the calling thread, instead of queueing it.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message message, long uptimeMillis) {
                // Overriding sendMessageAtTime catches sendMessage and sendMessageDelayed, which
                // Android routes through it; only the what code reaches the callback, and the
                // message is never queued or handled.
                callbackState.execute(message.what);
                // True tells the sender the message was accepted.
                return true;
            }
        };

        // Cleared again here so that a failure from an earlier run is not reported when this run
        // succeeds.
        failure = null;
        try {
            // callbackState runs on whichever thread PdfGenerator sends a step from. Catching
            // Exception keeps engine errors from reaching the caller; an Error still propagates.
            Injector.inject(PdfGenerator.class).generate(generatePdfData, baseDir, pdfFile, handler);
        } catch (Exception e) {
            logger.error(e, "[execute] Could not generate PDF.");
            // Only a ParseException supplies MetaInfo here; for any other exception it stays null.
            MetaInfo metaInfo = e instanceof ParseException ? ((ParseException) e).getMetaInfo() : null;
            // Falls back to toString when the message is null, so a NullPointerException without
            // text becomes "java.lang.NullPointerException"; level 2 marks it as the error.
            failure = new VerbnoxMessage(e.getMessage() != null ? e.getMessage() : e.toString(), 2, metaInfo);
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
     * Parses the math.txt asset into MathItem entries; on an IOException it logs and returns the
     * items read so far, which may be none.
     */
    private static List<MathItem> readCommandsFromFile(Context baseContext) {
        BufferedReader reader;
        String line;

        List<MathItem> commands = new ArrayList<>();

        try {
            reader = new BufferedReader(new InputStreamReader(baseContext.getAssets().open("math.txt"), StandardCharsets.UTF_8));

            try {
                // Set by section lines and applied to every entry that follows until the next
                // section line; it starts false.
                boolean inner = false;
                while ((line = reader.readLine()) != null) {
                    // Only lines that split on single spaces into exactly two tokens are used, so
                    // "a  b" with two spaces gives three tokens and is skipped, as are blank and
                    // one-word lines.
                    if (line.length() > 0) {
                        String[] lineTokens = line.split(" ");
                        if (lineTokens.length == 2) {
                            if (lineTokens[0].startsWith("#")) {
                                continue;
                            }
                            // A first token starting with - marks a section: "letter" sets inner
                            // to false, "other" sets it to true, and any other word leaves it
                            // unchanged.
                            if (lineTokens[0].startsWith("-")) {
                                if (lineTokens[1].equals("letter")) {
                                    inner = false;
                                } else if (lineTokens[1].equals("other")) {
                                    inner = true;
                                }
                                continue;
                            }

                            // The tokens go in swapped order: the line "a b" inside an other
                            // section gives new MathItem("b", "a", 1).
                            commands.add(new MathItem(lineTokens[1], lineTokens[0], inner ? 1 : 0));
                        }
                    }
                }

            } catch (Throwable throwable) {
                // Works like try-with-resources: on any failure the reader is closed, an error
                // from close is attached as suppressed, and the original is rethrown.
                try {
                    reader.close();
                } catch (Throwable throwable1) {
                    throwable.addSuppressed(throwable1);
                }
                // An IOException rethrown here reaches the outer catch; unchecked exceptions leave
                // the method.
                throw throwable;
            }
            // Closed on the normal path; an IOException from close also lands in the outer catch,
            // which then returns the complete list.
            reader.close();

            return commands;
        } catch (IOException ioException) {
            logger.error(ioException, "[readCommandsFromFile] Could not read file: " + ioException.getMessage() + ".");
            return commands;
        }
    }

    /**
     * Builds a Paint with a 0.5 round-capped stroke and the cmunrm font; the text size stays at
     * the Paint default.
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
     * Converts the engine's Paint: the custom font when requested and loadable, otherwise the
     * bundled font for the typeface code, plus the given text size.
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
        // The custom font is resolved from the first custom Paint of a run only; later Paints
        // reuse it even if their fontName or fontPath differ.
        if (verbnoxPaint.isCustom) {
            if (!this.isCustomFontInitialized) {
                String fontPath = getFontPath(verbnoxPaint.fontPath);
                this.customFont = getFont(verbnoxPaint.fontName, fontPath);
                // Set even when getFont returned null, so a failing font is not retried and those
                // Paints fall back to the typeface code.
                this.isCustomFontInitialized = true;
            }

            customFont = this.customFont;
        }

        // customFont is null both when isCustom is false and when the custom font could not be
        // loaded.
        if (customFont == null) {
            // Typeface codes as passed by the native library
            switch (verbnoxPaint.typeface) {
                // Unknown codes, such as 7 or -1, fall through to default and get cmunrm, the same
                // as code 0.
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
     * Splits on commas and returns the first part that starts with Path=, without that prefix and
     * passed through trimSlash; "Name=x,Path=fonts" yields trimSlash("fonts").
     */
    private String getFontPath(String fontPath) {
        try {
            String[] parts = fontPath.split(",");
            for (String part : parts) {
                if (part.startsWith("Path=")) {
                    // replaceFirst takes a regex, but "Path=" has no special characters and the
                    // part starts with it, so only the leading prefix is removed.
                    return StringUtility.trimSlash(part.replaceFirst("Path=", ""));
                }
            }
        } catch (Exception e) {
            logger.error(e, "[getFontPath] Could not load font path.");
        }

        // Empty when no part starts with Path=, or when fontPath is null and split throws inside
        // the try.
        return "";
    }

    /**
     * Looks under the project folder, then fontPath, for fontName as given, then with SUFFIX_OTF,
     * then with SUFFIX_TTF, joining parts with CHARACTER_SEPARATOR.
     */
    private Typeface getFont(String fontName, String fontPath) {
        try {
            // Uses the application context rather than the one passed to execute to find the app
            // directory.
            File baseDir = AppFile.getAppDir(VelaraApplication.getAppContext());
            if (baseDir == null) {
                logger.warn("[getFont] No app dir available. Do nothing.");
                return null;
            }

            // projectName comes from the last execute call; when it is null, string concatenation
            // turns the folder name into "null".
            File projectFolder = new File(baseDir.getAbsolutePath() + File.separator + Constant.PLACE_LOCAL + File.separator + this.projectName);
            File fontFile = new File(projectFolder.getAbsolutePath() + Constant.CHARACTER_SEPARATOR + fontPath + Constant.CHARACTER_SEPARATOR + fontName);
            if (!fontFile.exists()) {
                fontFile = new File(projectFolder.getAbsolutePath() + Constant.CHARACTER_SEPARATOR + fontPath + Constant.CHARACTER_SEPARATOR + fontName + Constant.SUFFIX_OTF);
            }

            // Checked again so the TTF name is tried only when neither the bare name nor the OTF
            // name exists.
            if (!fontFile.exists()) {
                fontFile = new File(projectFolder.getAbsolutePath() + Constant.CHARACTER_SEPARATOR + fontPath + Constant.CHARACTER_SEPARATOR + fontName + Constant.SUFFIX_TTF);
            }

            // When no candidate exists the TTF path is still passed on; any exception
            // createFromFile throws is logged below and null is returned.
            return Typeface.createFromFile(fontFile);
        } catch (Exception e) {
            logger.error(e, "[getFont] Could not load custom font.");
            return null;
        }
    }
}
