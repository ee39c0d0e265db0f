package dorberix.verbtex.backend.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of cloud projects.
 */
public class ShareableResourceListResult extends StatusResult {
    public List<ShareableResourceData> resources = new ArrayList<>();
}
