/*
 * Request that loads one document's text by id for an engine type.
 */
package dorberix.verbtex.backend.model;

public class VelaraLoadTextData {
    public long documentId = 0L;
    public VelaraGenerateEngineType engineType = VelaraGenerateEngineType.none;
}
