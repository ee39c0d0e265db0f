/*
 * Groups a remote's name with its URL list and branch list. It stores the lists it is given rather
 * than copies, so later changes the caller makes show through the getters.
 */
package dorberix.verbtex.domain;

import java.util.List;

public class RemoteModel {
    private final String name;
    private final List<BranchModel> branches;
    private final List<String> urls;

    public RemoteModel(String name, List<String> urls, List<BranchModel> branches) {
        this.name = name;
        this.urls = urls;
        this.branches = branches;
    }

    public List<String> getUrls() {
        return urls;
    }

    public String getName() {
        return name;
    }

    public List<BranchModel> getBranches() {
        return branches;
    }
}
