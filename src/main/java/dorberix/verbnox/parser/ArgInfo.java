package dorberix.verbnox.parser;

import java.util.List;

/**
 * Items of an argument, and argCount, the number of items from the command up to the end of the
 * argument.
 */
public class ArgInfo {
    public final List<ParseItem> parseItems;
    public final int argCount;

    public ArgInfo(List<ParseItem> parseItems, int argCount) {
        this.parseItems = parseItems;
        this.argCount = argCount;
    }
}
