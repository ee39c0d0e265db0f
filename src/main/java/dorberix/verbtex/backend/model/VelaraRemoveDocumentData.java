/*
 * Request that removes one document by id for an engine type, with an inherited status field.
 */
package dorberix.verbtex.backend.model;

public class VelaraRemoveDocumentData extends StatusResult {
    public long documentId = 0L;
    public VelaraGenerateEngineType engineType = VelaraGenerateEngineType.none;
}
