/*
 * Result of a move, adding the item's new file name to the status.
 */
package dorberix.verbtex.backend.model;

public class MoveFileResult extends StatusResult {
    public String newFileName = null;
}
