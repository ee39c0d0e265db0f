/*
 * Request to create a project with a name and lang.
 */
package dorberix.verbtex.backend.model;

public class CreateProjectData {
    public String name = null;
    public String lang = null;
}
