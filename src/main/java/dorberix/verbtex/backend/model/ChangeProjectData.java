package dorberix.verbtex.backend.model;

/**
 * The project id as a string.
 */
public class ChangeProjectData {
    public String project = null;
}
