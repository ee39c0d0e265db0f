package dorberix.verbtex.service.domain;

import java.util.Date;

/**
 * A file or folder as listed by a cloud service. The name starts with a separator, e.g. "/main.tex";
 * the absolute path is e.g. "/VerbTeX/project/main.tex".
 */
public class CloudItem {
    private final String name;
    private final String absolutePath;
    private final Date modifiedAt;
    private final boolean directory;
    private final String revision;

    public CloudItem(String name, String absolutePath, Date modifiedAt, boolean directory, String revision) {
        this.name = name;
        this.absolutePath = absolutePath;
        this.modifiedAt = modifiedAt;
        this.directory = directory;
        this.revision = revision;
    }

    public String getName() {
        return name;
    }

    public String getAbsolutePath() {
        return absolutePath;
    }

    public Date getModifiedAt() {
        return modifiedAt;
    }

    public boolean isDirectory() {
        return directory;
    }

    public String getRevision() {
        return revision;
    }
}
