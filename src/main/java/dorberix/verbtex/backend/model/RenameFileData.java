/*
 * Request that renames the item with the given id to a new file name.
 */
package dorberix.verbtex.backend.model;

public class RenameFileData {
    public String id = null;
    public String newFileName = null;

    public RenameFileData(String id, String newFileName) {
        this.id = id;
        this.newFileName = newFileName;
    }
}
