package dorberix.verbnox.generator;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import dorberix.verbnox.parser.ParseItem;
import dorberix.verbnox.parser.ParseItemProcessor;
import dorberix.verbnox.parser.ParseItemUtility;
import dorberix.verbnox.pdf.PdfState;
import dorberix.verbnox.utility.Injector;
import dorberix.verbnox.utility.VerbnoxMessage;

/**
 * Writes the title block of \maketitle from the \title, \author and \date arguments, centred as
 * in LaTeX's article class: the title at 17.3 pt, author and date at 12 pt.
 */
public class MaketitleGenerator {

    public void processMaketitle(List<ParseItem> parseItems, int pos, List<DisplayItem> displayItems, List<String> envs) {
        if (PdfState.titleBlock == null) {
            PdfState.messages.add(new VerbnoxMessage("No \\title given for \\maketitle. Ignore.", VerbnoxMessage.Level.Warn,
                    VerbnoxMessage.Location.MaketitleGenerator, parseItems.get(pos).metaInfo));
            return;
        }

        displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.CenterBlockStart));
        addBlock(PdfState.titleBlock, 17.3f, displayItems, envs);
        displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.BigSkip));
        if (PdfState.authorBlock != null) {
            addBlock(PdfState.authorBlock, 12f, displayItems, envs);
            displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.MedSkip));
        }
        // Without \date the date is today's, as with LaTeX's \today.
        if (PdfState.dateBlock != null) {
            addBlock(PdfState.dateBlock, 12f, displayItems, envs);
        } else {
            String today = new SimpleDateFormat("MMMM d, yyyy", Locale.ENGLISH).format(new Date());
            displayItems.add(DisplayItemFactory.createText(today, 12f, DisplayItem.FontFace.Default, false, false, false));
        }
        displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.CenterBlockStop));
        displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.BigSkip));
    }

    /**
     * Renders the items of an argument block the way ParseItemProcessor renders a block, so style
     * switches carry on to the following items.
     */
    private void addBlock(List<ParseItem> block, float fontSize, List<DisplayItem> displayItems, List<String> envs) {
        var parseItemProcessor = Injector.inject(ParseItemProcessor.class);
        var style = new ParseItemProcessor.ExtractedStyle(0, fontSize, DisplayItem.FontFace.Default, false, false);
        for (int i = 0; i < block.size(); i += style.argCount + 1) {
            style = parseItemProcessor.extractDisplayItems(block, i, displayItems, style.fontSize, style.fontFace,
                    style.isBold, style.isItalic, ParseItemUtility.isNextWhitespace(block, i), true, envs);
        }
    }
}
