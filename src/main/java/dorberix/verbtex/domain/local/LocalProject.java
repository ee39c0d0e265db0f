/*
 * A project tied to a directory. Its name is the directory's last path element, or "project" when
 * the path is null or has an empty name. It keeps the path as an absolute path string and builds a
 * new File from it on each read, returning null when no path is set.
 */
package dorberix.verbtex.domain.local;

import java.io.File;

import dorberix.verbtex.domain.ProjectBase;

public class LocalProject extends ProjectBase {
    private static final long serialVersionUID = -5898941308918378791L;

    private String path = null;

    public LocalProject() {
        super();
    }

    public LocalProject(int id, File path) {
        super(id, path != null && !path.getName().isEmpty() ? path.getName() : "project");
        this.path = path != null ? path.getAbsolutePath() : null;
    }

    public File getPath() {
        if (this.path == null) {
            return null;
        }

        return new File(path);
    }

    public void setPath(File path) {
        if (path == null) {
            this.path = null;
            return;
        }

        this.path = path.getAbsolutePath();
    }
}
