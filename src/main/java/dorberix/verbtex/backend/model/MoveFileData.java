/*
 * Request that moves the item with the given id to a new path.
 */
package dorberix.verbtex.backend.model;

public class MoveFileData {
    public String id = null;
    public String path = null;

    public MoveFileData(String id, String path) {
        this.id = id;
        this.path = path;
    }
}
