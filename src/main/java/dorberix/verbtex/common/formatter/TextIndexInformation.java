package dorberix.verbtex.common.formatter;

/**
 * Range of text to format, from startIndex to endIndex inclusive.
 */
public class TextIndexInformation {

    private final int startIndex;

    private final int endIndex;

    public TextIndexInformation(int startIndex, int endIndex) {
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }
}
