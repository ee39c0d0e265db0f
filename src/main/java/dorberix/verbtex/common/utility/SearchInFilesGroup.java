package dorberix.verbtex.common.utility;

import java.util.ArrayList;
import java.util.List;

import dorberix.verbtex.domain.Document;

/**
 * The matches found in one document.
 */
public class SearchInFilesGroup {
    public Document document;
    public List<SearchInFilesItem> items = new ArrayList<>();
}
