/*
 * Result of a rename, adding the file's new name to the status.
 */
package dorberix.verbtex.backend.model;

public class VelaraRenameFileResult extends StatusResult {
    public String newFileName = null;
}
