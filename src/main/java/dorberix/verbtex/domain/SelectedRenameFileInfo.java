/*
 * Bundles a file's id, its current name and the new name it should be renamed to. No setters
 * exist, so every value stays fixed after construction.
 */
package dorberix.verbtex.domain;

public class SelectedRenameFileInfo {
    private final String name;
    private final String newFileName;
    private long id;

    public SelectedRenameFileInfo(long id, String name, String newFileName) {
        this.id = id;
        this.name = name;
        this.newFileName = newFileName;
    }

    public long getId() {
        return this.id;
    }

    public String getName() {
        return name;
    }

    public String getNewFileName() {
        return newFileName;
    }
}
