/*
 * Result of creating a file, holding the new file's id and name.
 */
package dorberix.verbtex.backend.model;

public class VelaraCreateFileResult extends StatusResult {
    public long newFileId = 0L;
    public String newFileName = null;
}
