/*
 * Result of creating a project, holding the new project's id and name.
 */
package dorberix.verbtex.backend.model;

public class VelaraCreateProjectResult extends StatusResult {
    public long newProjectId = 0L;
    public String newProjectName = null;
}
