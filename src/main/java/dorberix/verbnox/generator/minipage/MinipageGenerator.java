package dorberix.verbnox.generator.minipage;

import java.util.List;

import dorberix.verbnox.generator.DisplayItem;
import dorberix.verbnox.generator.DisplayItemFactory;
import dorberix.verbnox.lexer.TokenType;
import dorberix.verbnox.parser.EnvUtility;
import dorberix.verbnox.parser.ParseItem;
import dorberix.verbnox.parser.ParseItemProcessor;
import dorberix.verbnox.parser.ParseItemUtility;
import dorberix.verbnox.parser.TextInfo;
import dorberix.verbnox.utility.Injector;

/**
 * Renders the content of a minipage environment in place. The width argument is read past but
 * not applied: the content takes the width of the surrounding text.
 */
public class MinipageGenerator {

    /**
     * pos is the \begin. Processes every item up to the matching \end{minipage}, leaves the
     * environment and returns the count of parse items used after pos. isBlock puts the content
     * on lines of its own.
     */
    public int processMinipage(List<ParseItem> parseItems, int pos, List<DisplayItem> displayItems, List<String> envs, boolean isBlock) {
        var parseItemProcessor = Injector.inject(ParseItemProcessor.class);
        int nameCount = ParseItemUtility.getText(parseItems, pos, true).argCount;
        // getReqArgs steps over an optional [position] before the {width} block.
        int i = pos + nameCount + ParseItemUtility.getReqArgs(parseItems, pos + nameCount).argCount;

        if (isBlock) {
            displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.NewLine));
        }
        while (++i < parseItems.size()) {
            ParseItem item = parseItems.get(i);
            if (item.type == TokenType.COMMAND && item.value.equals("\\end")) {
                TextInfo end = ParseItemUtility.getText(parseItems, i, true);
                if (end.text.equals("minipage")) {
                    i += end.argCount;
                    EnvUtility.leaveEnv("minipage", envs, displayItems);
                    if (isBlock) {
                        displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.NewLine));
                    }
                    break;
                }
            }
            i += parseItemProcessor.processParseItem(displayItems, parseItems, i, envs);
        }

        return Math.min(i, parseItems.size() - 1) - pos;
    }
}
