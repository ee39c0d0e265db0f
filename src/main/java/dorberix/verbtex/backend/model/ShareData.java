package dorberix.verbtex.backend.model;

/**
 * A collaborator of a project: the user's id and name.
 */
public class ShareData extends ResourceData {
    public boolean isReadOnly = false;
}
