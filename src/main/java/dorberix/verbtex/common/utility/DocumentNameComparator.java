package dorberix.verbtex.common.utility;

import java.util.Comparator;

import dorberix.verbtex.domain.Document;

/**
 * Orders documents by name, ignoring case.
 */
public class DocumentNameComparator implements Comparator<Document> {

    @Override
    public int compare(Document d1, Document d2) {
        return String.CASE_INSENSITIVE_ORDER.compare(d1.getName(), d2.getName());
    }
}
