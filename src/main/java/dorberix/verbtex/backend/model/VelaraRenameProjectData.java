/*
 * Request that gives a new name to the project with the given id, for an engine type.
 */
package dorberix.verbtex.backend.model;

public class VelaraRenameProjectData {
    public VelaraGenerateEngineType engineType = VelaraGenerateEngineType.none;
    public long projectId = 0L;
    public String newProjectName = null;
}
