package dorberix.verbnox.parser;

import java.util.ArrayList;
import java.util.List;

import dorberix.verbnox.lexer.TokenType;
import dorberix.verbnox.utility.MetaInfo;

/**
 * One node of the parsed document. A BLOCK has a null value and holds the items of its braced
 * group in reqArgs; a command's arguments are the sibling items that follow it.
 */
public class ParseItem {
    public final TokenType type;
    public String value;
    public final MetaInfo metaInfo;
    public boolean isStarred = false;
    public int reqArgCount = 0;
    public final List<ParseItem> reqArgs = new ArrayList<>();
    public ParentInfo parentInfo = null;

    public ParseItem(TokenType type, String value, MetaInfo metaInfo) {
        this.type = type;
        this.value = value;
        this.metaInfo = metaInfo;
    }

    /**
     * The list that holds the block an item belongs to, and the block's index in it.
     */
    public static class ParentInfo {
        public final List<ParseItem> items;
        public final int index;

        public ParentInfo(List<ParseItem> items, int index) {
            this.items = items;
            this.index = index;
        }
    }
}
