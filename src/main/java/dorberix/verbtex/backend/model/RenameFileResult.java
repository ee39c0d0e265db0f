/*
 * Result of a rename, adding the new file name to the status.
 */
package dorberix.verbtex.backend.model;

public class RenameFileResult extends StatusResult {
    public String newFileName = null;
}
