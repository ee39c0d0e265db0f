/*
 * Result of an upload, listing the resources that were created.
 */
package dorberix.verbtex.backend.model;

import java.util.ArrayList;
import java.util.List;

public class VelaraUploadFileResult extends StatusResult {
    public List<VelaraResourceData> resources = new ArrayList<>();
}
