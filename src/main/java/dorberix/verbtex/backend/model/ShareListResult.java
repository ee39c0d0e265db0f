package dorberix.verbtex.backend.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The collaborators of a project.
 */
public class ShareListResult extends StatusResult {
    public List<ShareData> resources = new ArrayList<>();
}
