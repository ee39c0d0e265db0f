package dorberix.verbtex.backend.model;

/**
 * A cloud project in a project list. ownedBy is null for the user's own projects.
 */
public class ShareableResourceData extends ResourceData {
    public boolean isShared = false;
    public String ownedBy = null;
    public boolean isReadOnly = false;
}
