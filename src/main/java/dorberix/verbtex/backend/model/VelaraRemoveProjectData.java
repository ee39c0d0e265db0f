/*
 * Request that removes one project by id for an engine type.
 */
package dorberix.verbtex.backend.model;

public class VelaraRemoveProjectData {
    public VelaraGenerateEngineType engineType = VelaraGenerateEngineType.none;
    public long projectId = 0L;
}
