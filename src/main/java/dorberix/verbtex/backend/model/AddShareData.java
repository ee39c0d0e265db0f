/*
 * Share request naming a user, a project id and read-only access.
 */
package dorberix.verbtex.backend.model;

public class AddShareData {
    public String username = null;
    public long project = 0L;
    public boolean isReadOnly = false;
}
