package dorberix.verbtex.common.utility;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A node of a folder tree. It is passed between dialogs as Gson JSON; the parent link is not
 * serialised and has to be rebuilt from the children lists.
 */
public class FolderInfo {

    private UUID uniqueId = UUID.randomUUID();
    private String name;
    private List<FolderInfo> children = new ArrayList<>();
    private transient FolderInfo parent;

    public FolderInfo(String name) {
        this.name = name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public String getName() {
        return name;
    }

    public List<FolderInfo> getChildren() {
        return children;
    }

    public FolderInfo getParent() {
        return parent;
    }

    public void setParent(FolderInfo parent) {
        this.parent = parent;
    }
}
