/*
 * Request that lists projects for an engine type.
 */
package dorberix.verbtex.backend.model;

public class VelaraGetProjectsData {
    public VelaraGenerateEngineType engineType = VelaraGenerateEngineType.none;
}
