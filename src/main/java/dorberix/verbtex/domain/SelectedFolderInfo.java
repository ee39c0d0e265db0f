/*
 * Bundles a folder's id, its name and the path it should move to. No setters exist, so every value
 * is fixed once the object is constructed.
 */
package dorberix.verbtex.domain;

public class SelectedFolderInfo {
    private final String name;
    private final String moveToPath;
    private long id;

    public SelectedFolderInfo(long id, String name, String moveToPath) {
        this.id = id;
        this.name = name;
        this.moveToPath = moveToPath;
    }

    public long getId() {
        return this.id;
    }

    public String getName() {
        return name;
    }

    public String getMoveToPath() {
        return moveToPath;
    }
}
