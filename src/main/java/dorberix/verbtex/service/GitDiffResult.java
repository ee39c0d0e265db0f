/*
 * Pairs a GitStatus with an optional diff text; the one-argument constructor leaves diff null, so
 * getDiff can return null.
 */
package dorberix.verbtex.service;

public class GitDiffResult {
    private GitStatus gitStatus;
    private String diff;

    public GitDiffResult(GitStatus gitStatus) {
        this.gitStatus = gitStatus;
    }

    public GitDiffResult(GitStatus gitStatus, String diff) {
        this.gitStatus = gitStatus;
        this.diff = diff;
    }

    public GitStatus getGitStatus() {
        return gitStatus;
    }

    public String getDiff() {
        return diff;
    }
}
