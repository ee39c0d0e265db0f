package dorberix.verbtex.domain;

/**
 * A git branch by its full ref name, e.g. "refs/heads/main" or "refs/remotes/origin/main".
 */
public class BranchModel {
    private final String name;

    public BranchModel(String fullRefName) {
        this.name = fullRefName;
    }

    public String getName() {
        return name;
    }
}
