/*
 * Holds a branch name, an upstream flag and two integer counts, behind and ahead, all set once by
 * the constructor and read through getters, with no setters.
 */
package dorberix.verbtex.service;

public class GitBranchInfo {
    private String branchName;
    private boolean hasUpstream;
    private int behind;
    private int ahead;

    public GitBranchInfo(String branchName, boolean hasUpstream, int behind, int ahead) {
        this.branchName = branchName;
        this.hasUpstream = hasUpstream;
        this.behind = behind;
        this.ahead = ahead;
    }

    public String getBranchName() {
        return branchName;
    }

    public boolean hasUpstream() {
        return hasUpstream;
    }

    public int getBehind() {
        return behind;
    }

    public int getAhead() {
        return ahead;
    }
}
