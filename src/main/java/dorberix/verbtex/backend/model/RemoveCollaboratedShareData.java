/*
 * Names the project by its numeric id, which is 0 until set.
 */
package dorberix.verbtex.backend.model;

public class RemoveCollaboratedShareData {
    public long project = 0L;
}
