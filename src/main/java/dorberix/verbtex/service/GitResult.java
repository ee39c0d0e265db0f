/*
 * Pairs a GitStatus with an integer count; the one-argument constructor leaves count at the int
 * default of 0.
 */
package dorberix.verbtex.service;

public class GitResult {
    private GitStatus gitStatus;
    private int count;

    public GitResult(GitStatus gitStatus) {
        this.gitStatus = gitStatus;
    }

    public GitResult(GitStatus gitStatus, int count) {
        this.gitStatus = gitStatus;
        this.count = count;
    }

    public GitStatus getGitStatus() {
        return gitStatus;
    }

    public int getCount() {
        return count;
    }
}
