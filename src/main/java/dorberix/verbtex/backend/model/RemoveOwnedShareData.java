package dorberix.verbtex.backend.model;

/**
 * The collaborator is the user id from ShareData.
 */
public class RemoveOwnedShareData {
    public long project = 0L;
    public long collaborator = 0L;
}
