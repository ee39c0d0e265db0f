/*
 * Converts the parsed item list into display items in two phases. Until the first environment
 * opened is "document", commands are read as preamble: they set global page and spacing values in
 * PdfState, go to CommandUtility handlers, or add a warning to PdfState.messages. After that, each
 * item goes to ParseItemProcessor, which shares the environments list. The run fails with an
 * Exception if the document never begins or if any environment is still open at the end.
 */
package dorberix.verbnox.generator;

import java.util.ArrayList;
import java.util.List;

import dorberix.verbnox.lexer.TokenType;
import dorberix.verbnox.parser.CommandUtility;
import dorberix.verbnox.parser.ParseItem;
import dorberix.verbnox.parser.ParseItemProcessor;
import dorberix.verbnox.parser.ParseItemUtility;
import dorberix.verbnox.parser.TextInfo;
import dorberix.verbnox.pdf.PdfState;
import dorberix.verbnox.utility.MetaInfo;
import dorberix.verbnox.utility.NumberUtility;
import dorberix.verbnox.utility.VerbnoxMessage;

public class DisplayItemGenerator {
    // The currently open environments
    private List<String> environments = new ArrayList<>();
    private final ParseItemProcessor parseItemProcessor;
    public DisplayItemGenerator(ParseItemProcessor parseItemProcessor) {
        this.parseItemProcessor = parseItemProcessor;
    }
    private static void info(String msg, MetaInfo meta){
        PdfState.messages.add(new VerbnoxMessage(msg, VerbnoxMessage.Level.Info, VerbnoxMessage.Location.DisplayItemGenerator, meta));
    }
    /**
     * Warnings are collected instead of thrown, so an unsupported preamble command does not stop
     * the run.
     */
    private static void warn(String msg, MetaInfo meta){
        PdfState.messages.add(new VerbnoxMessage(msg, VerbnoxMessage.Level.Warn, VerbnoxMessage.Location.DisplayItemGenerator, meta));
    }

    public List<DisplayItem> generate(List<ParseItem> items) throws Exception {
        List<DisplayItem> displayItems = new ArrayList<DisplayItem>();
        // Process each parse item and create the corresponding display items
        this.environments = new ArrayList<String>();
        boolean documentBegins = false;
        int itemIndex = 0;
        // Each pass handles one item; in the document phase, the processor's return value counts
        // the items it consumed beyond the current one, and the increment at the bottom adds the
        // current one.
        while(itemIndex < items.size()){
            ParseItem item = items.get(itemIndex);
            // Checked before each item, so the flag turns on at the first item after the
            // \begin{document} arguments. Only index 0 counts: if the preamble opens another
            // environment first, the document never begins and the run ends with the missing
            // \begin{document} error.
            if(environments.size() > 0 && environments.get(0).equals("document")){
                documentBegins = true;
            }
            // Process preamble information
            if(!documentBegins){
                // Preamble items that are not commands, such as text, are dropped without a
                // warning.
                if(item.type == TokenType.COMMAND){
                    // preamble commands
                    if(item.value.equals("\\begin")){
                        TextInfo argText = ParseItemUtility.getText(items, itemIndex, true);
                        environments.add(argText.text);
                        // Skipping argCount items keeps the argument from being read again as
                        // preamble items.
                        itemIndex += argText.argCount;
                    } else if(item.value.equals("\\onehalfspacing")){
                        PdfState.isOneHalfSpacing = true;
                    } else if(item.value.equals("\\title")){
                        // Each handler reads its own arguments; getArgCount then moves the index
                        // past them.
                        CommandUtility.processTitle(items, itemIndex);
                        itemIndex += ParseItemUtility.getArgCount(items, itemIndex);
                    } else if(item.value.equals("\\author")){
                        CommandUtility.processAuthor(items, itemIndex);
                        itemIndex += ParseItemUtility.getArgCount(items, itemIndex);
                    } else if(item.value.equals("\\date")){
                        CommandUtility.processDate(items, itemIndex);
                        itemIndex += ParseItemUtility.getArgCount(items, itemIndex);
                    } else if(item.value.equals("\\setlength")) {
                        CommandUtility.processSetLength(items, itemIndex);
                        itemIndex += ParseItemUtility.getArgCount(items, itemIndex);
                    } else if(item.value.equals("\\renewcommand")){
                        CommandUtility.processRenewcommand(items, itemIndex);
                        itemIndex += ParseItemUtility.getArgCount(items, itemIndex);
                    } else if(item.value.equals("\\usepackage")){
                        TextInfo packageName = ParseItemUtility.getText(items, itemIndex, true);
                        TextInfo packageOptions = ParseItemUtility.getText(items, itemIndex, false);
                        itemIndex += packageName.argCount;
                        if(packageName.text.equals("geometry")){
                            List<String> unknownArgs = new ArrayList<String>();
                            // Options are split on commas, then on '='. One '=' gives a key=value
                            // setting and none gives a bare key, while an entry with more than one
                            // '=' is ignored without a warning.
                            String[] keyvalues = packageOptions.text.split(",");
                            for(String keyValue : keyvalues){
                                String[] sp = keyValue.split("=");
                                if(sp.length == 2){
                                    String key = sp[0].trim();
                                    if(key.equals("paperheight")){
                                        PdfState.pageHeight = NumberUtility.getNumberUnit(sp[1]).number;
                                    } else if(key.equals("paperwidth")){
                                        PdfState.pageWidth= NumberUtility.getNumberUnit(sp[1]).number;
                                    } else if(key.equals("margin")){
                                        // Margin sets top and left padding and shrinks the text
                                        // area by twice its value against the current page size:
                                        // width 595 with a margin of 72 gives 595 - 144 = 451. A
                                        // later paperwidth or paperheight changes the page but not
                                        // the text area.
                                        float val = NumberUtility.getNumberUnit(sp[1]).number;
                                        PdfState.pagePaddingTop = val;
                                        PdfState.pagePaddingLeft = val;
                                        PdfState.textHeight = PdfState.pageHeight -val * 2;
                                        PdfState.textWidth = PdfState.pageWidth -val * 2;
                                    }
                                    else{
                                        unknownArgs.add(key);
                                    }
                                }
                                if(sp.length == 1){
                                    String key = sp[0].trim();
                                    // A paper name resets the padding to the value of one inch and
                                    // recomputes the text area, so it overrides a margin given
                                    // earlier in the list; if that value is 72, a4paper gives a
                                    // text area of 451 by 698.
                                    float val = NumberUtility.getNumberUnit("1in").number;
                                    if(key.equals("a3paper") || key.equals("a4paper") || key.equals("a5paper") || key.equals("b5paper") || key.equals("letterpaper") || key.equals("legalpaper") || key.equals("executivepaper")){
                                        switch(key){
                                            case "a3paper": PdfState.pageWidth = 842; PdfState.pageHeight = 1190; break;
                                            case "a4paper": PdfState.pageWidth = 595; PdfState.pageHeight = 842; break;
                                            case "a5paper": PdfState.pageWidth = 420; PdfState.pageHeight = 595; break;
                                            case "b5paper": PdfState.pageWidth = 499; PdfState.pageHeight = 709; break;
                                            case "letterpaper": PdfState.pageWidth = 612; PdfState.pageHeight = 792; break;
                                            case "legalpaper": PdfState.pageWidth = 612; PdfState.pageHeight = 1008; break;
                                            case "executivepaper": PdfState.pageWidth = 522; PdfState.pageHeight = 756; break;
                                        }
                                        PdfState.pagePaddingTop = val;
                                        PdfState.pagePaddingLeft = val;
                                        PdfState.textHeight = PdfState.pageHeight -val * 2;
                                        PdfState.textWidth = PdfState.pageWidth -val * 2;
                                        // continue keeps recognised keys out of unknownArgs.
                                        continue;
                                    } else if(key.equals("showframe")){
                                        PdfState.showFrame = true;
                                        continue;
                                    }
                                    unknownArgs.add(key);
                                }
                            }
                            // One warning lists every unsupported key together.
                            if(unknownArgs.size() > 0){
                                warn("The following arguments of geometry are not supported: " + String.join(", ", unknownArgs), item.metaInfo);
                            }
                        } else {
                            // Any package other than geometry is warned about and otherwise
                            // ignored.
                            warn("Command \\usepackage{" + packageName.text + "} in preamble is not supported.", item.metaInfo);
                        }

                    } else {
                        warn("Command " + item.value + " in preamble is not supported.", item.metaInfo);
                    }
                }
            } else {
                // the document begins, we process the rest
                itemIndex += parseItemProcessor.processParseItem(displayItems, items, itemIndex, environments);
            }
            // Every path moves itemIndex forward by at least one, so the loop ends.
            itemIndex++;
        }
        // Also reached when the first environment opened in the preamble is not document.
        if(!documentBegins){
            throw new Exception("Missing \\begin{document}.");
        }
        // "document" sits at index 0, so the list is empty only if the processor has removed every
        // name, document included; the message names the innermost environment still open.
        if(environments.size() > 0){
            throw new Exception("Missing \\end{" + environments.get(environments.size() - 1) + "}.");
        }
        return displayItems;
    }
}
