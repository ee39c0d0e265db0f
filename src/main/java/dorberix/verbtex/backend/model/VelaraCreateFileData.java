/*
 * Request that creates a file with a name and language for an engine type.
 */
package dorberix.verbtex.backend.model;

public class VelaraCreateFileData {
    public String name = null;
    public String language = null;
    public VelaraGenerateEngineType engineType = VelaraGenerateEngineType.none;
}
