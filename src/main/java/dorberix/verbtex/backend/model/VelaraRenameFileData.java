/*
 * Request that renames a file, given its numeric id, for an engine type.
 */
package dorberix.verbtex.backend.model;

public class VelaraRenameFileData {
    public long id = 0L;
    public VelaraGenerateEngineType engineType = VelaraGenerateEngineType.none;
    public String newFileName = null;
}
