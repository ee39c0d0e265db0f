package dorberix.verbtex.backend.model.local;

import dorberix.verbtex.backend.model.StatusResult;
import dorberix.verbtex.domain.Document;

/**
 * The document is set only when the status is OK.
 */
public class CreateDocumentLocalResult extends StatusResult {
    public Document document = null;
}
