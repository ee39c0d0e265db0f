package dorberix.verbtex.backend.model;

/**
 * The new document id comes as a string.
 */
public class CreateDocumentResult extends StatusResult {
    public String newDocumentId = null;
    public String newDocumentName = null;
    public long timestamp = 0L;
}
