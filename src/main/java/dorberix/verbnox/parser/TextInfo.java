package dorberix.verbnox.parser;

/**
 * Plain text of an argument, and the number of items from the command up to the end of it.
 */
public class TextInfo {
    public final String text;
    public final int argCount;

    public TextInfo(String text, int argCount) {
        this.text = text;
        this.argCount = argCount;
    }
}
