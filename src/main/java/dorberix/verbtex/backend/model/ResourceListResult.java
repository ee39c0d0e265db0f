package dorberix.verbtex.backend.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The files of the current cloud project.
 */
public class ResourceListResult extends StatusResult {
    public List<ResourceData> resources = new ArrayList<>();
}
