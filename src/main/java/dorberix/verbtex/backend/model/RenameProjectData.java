/*
 * Rename request holding the project's numeric id and the new name.
 */
package dorberix.verbtex.backend.model;

public class RenameProjectData {
    public long id = 0L;
    public String name = null;
}
