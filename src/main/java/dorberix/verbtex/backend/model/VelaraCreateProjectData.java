/*
 * Request that creates a project with a name and language for an engine type.
 */
package dorberix.verbtex.backend.model;

public class VelaraCreateProjectData {
    public VelaraGenerateEngineType engineType = VelaraGenerateEngineType.none;
    public String name = null;
    public String language = null;
}
