package dorberix.verbtex.backend.model;

import java.util.ArrayList;
import java.util.List;

/**
 * files holds the saved files with their new timestamps; fileChanges the files changed on the
 * server meanwhile (status STATUS_SHARE_CONFLICTING_CHANGE).
 */
public class SaveResult extends StatusResult {
    public List<ResourceData> files = new ArrayList<>();
    public List<ResourceData> fileChanges = new ArrayList<>();
}
