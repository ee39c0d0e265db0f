/*
 * Request that switches to the given project id for an engine type.
 */
package dorberix.verbtex.backend.model;

public class VelaraChangeProjectData {
    public long projectId = 0L;
    public VelaraGenerateEngineType engineType = VelaraGenerateEngineType.none;
}
