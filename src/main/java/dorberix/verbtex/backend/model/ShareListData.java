/*
 * Numeric id of the project whose collaborators are listed.
 */
package dorberix.verbtex.backend.model;

public class ShareListData {
    public long project = 0L;
}
