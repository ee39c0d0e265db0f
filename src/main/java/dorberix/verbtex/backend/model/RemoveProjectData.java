package dorberix.verbtex.backend.model;

/**
 * The project id as a string.
 */
public class RemoveProjectData {
    public String project = null;
}
