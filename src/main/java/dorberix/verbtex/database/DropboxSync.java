package dorberix.verbtex.database;

import java.util.Date;

/**
 * One row of the table dropbox_sync: the last known sync state of a path below the local folder,
 * e.g. "/project/main.tex". An id of -1 marks a row not yet saved.
 */
public class DropboxSync {
    private long id = -1;
    private String path;
    private Date modified;
    private boolean synced;
    private boolean deletedLocally;
    private boolean directory;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Date getModified() {
        return modified;
    }

    public void setModified(Date modified) {
        this.modified = modified;
    }

    public boolean isSynced() {
        return synced;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    public boolean isDeletedLocally() {
        return deletedLocally;
    }

    public void setDeletedLocally(boolean deletedLocally) {
        this.deletedLocally = deletedLocally;
    }

    public boolean isDirectory() {
        return directory;
    }

    public void setDirectory(boolean directory) {
        this.directory = directory;
    }
}
