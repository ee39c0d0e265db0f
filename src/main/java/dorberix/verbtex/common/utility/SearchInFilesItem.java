package dorberix.verbtex.common.utility;

/**
 * One match: the 1-based line number, the line text and the match range in it (end exclusive).
 */
public class SearchInFilesItem {
    public int lineNumber;
    public String line;
    public int indexFrom;
    public int indexTo;
}
