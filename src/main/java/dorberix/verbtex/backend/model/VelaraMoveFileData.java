/*
 * Request that moves a file, given its numeric id, to a path for an engine type.
 */
package dorberix.verbtex.backend.model;

public class VelaraMoveFileData {
    public long id = 0L;
    public VelaraGenerateEngineType engineType = VelaraGenerateEngineType.none;
    public String path = null;
}
