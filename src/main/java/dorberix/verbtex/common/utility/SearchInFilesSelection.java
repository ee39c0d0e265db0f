package dorberix.verbtex.common.utility;

/**
 * The document and 1-based line a search result row leads to.
 */
public class SearchInFilesSelection {
    public final String docFile;
    public final int lineNumber;

    public SearchInFilesSelection(String docFile, int lineNumber) {
        this.docFile = docFile;
        this.lineNumber = lineNumber;
    }
}
