package dorberix.verbtex.backend.model;

/**
 * The new project id comes as a string.
 */
public class CreateProjectResult extends StatusResult {
    public String newProjectId = null;
    public String newProjectName = null;
}
