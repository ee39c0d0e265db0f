package dorberix.verbtex.common.utility;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of a search in all documents of a project, grouped per document.
 */
public class SearchInFilesContainer {
    public long matchCount;
    public List<SearchInFilesGroup> group = new ArrayList<>();
}
