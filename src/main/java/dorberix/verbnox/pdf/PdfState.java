package dorberix.verbnox.pdf;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dorberix.verbnox.bib.parser.BibtexEntry;
import dorberix.verbnox.generator.DisplayItem;
import dorberix.verbnox.parser.ParseItem;
import dorberix.verbnox.utility.Constant;
import dorberix.verbnox.utility.VerbnoxMessage;

/**
 * State of one compile run, shared by all parts of the engine. Lengths are in points; the
 * defaults are an A4 page with 1in margins.
 */
public class PdfState {
    public static List<VerbnoxMessage> messages;
    public static List<String> parsedTexFiles;
    public static List<BibtexEntry> bibtex;
    public static Map<String, RefInfo> referenceMap;

    /**
     * Items of the \title, \author and \date arguments; null when the command did not appear.
     */
    public static List<ParseItem> titleBlock;
    public static List<ParseItem> authorBlock;
    public static List<ParseItem> dateBlock;

    public static String textFigure;
    public static String textTable;
    public static String textReferences;
    public static String textAbstract;

    /**
     * Project directory; image names are looked up under it.
     */
    public static File basePath;

    public static boolean isOneHalfSpacing;
    public static boolean showFrame;
    public static boolean isCentered;
    public static boolean isEnvironmentCentered;
    public static String environment;
    public static DisplayItem.FlushType flushType;
    public static Padding additionalPadding;

    public static float pageWidth;
    public static float pageHeight;
    public static float pagePaddingTop;
    public static float pagePaddingLeft;
    public static float textWidth;
    public static float textHeight;

    static {
        reset(null);
    }

    public static void reset(File basePath) {
        PdfState.basePath = basePath;
        messages = new ArrayList<>();
        parsedTexFiles = new ArrayList<>();
        bibtex = new ArrayList<>();
        referenceMap = new HashMap<>();
        titleBlock = null;
        authorBlock = null;
        dateBlock = null;
        textFigure = "Figure";
        textTable = "Table";
        textReferences = "References";
        textAbstract = "Abstract";
        isOneHalfSpacing = false;
        showFrame = false;
        isCentered = false;
        isEnvironmentCentered = false;
        environment = null;
        flushType = DisplayItem.FlushType.Justified;
        additionalPadding = Padding.create(0, 0);
        pageWidth = 595;
        pageHeight = 842;
        pagePaddingTop = 72;
        pagePaddingLeft = 72;
        textWidth = pageWidth - 2 * pagePaddingLeft;
        textHeight = pageHeight - 2 * pagePaddingTop;
        Constant.FIRST_WORD_PADDING = Constant.DEFAULT_FIRST_WORD_PADDING;
    }

    /**
     * y of the bottom edge of the text area.
     */
    public static float endOfTextPage() {
        return pagePaddingTop + textHeight;
    }
}
