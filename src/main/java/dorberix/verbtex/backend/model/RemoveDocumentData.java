package dorberix.verbtex.backend.model;

/**
 * The document id as a string.
 */
public class RemoveDocumentData {
    public String document = null;
}
