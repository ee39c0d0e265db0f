package dorberix.verbtex.domain;

/**
 * A path of the working tree with its git status. The status name is shown as it is.
 */
public class GitFileModel {
    private final String name;
    private final Status status;

    public GitFileModel(String path, Status status) {
        this.name = path;
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public Status getStatus() {
        return status;
    }

    public enum Status {
        Added,
        Changed,
        Conflicting,
        IgnoreNotIndex,
        Missing,
        Modified,
        Removed,
        Untracked
    }
}
