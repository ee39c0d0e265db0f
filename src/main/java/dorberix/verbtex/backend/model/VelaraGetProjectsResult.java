/*
 * Result listing server projects, empty by default.
 */
package dorberix.verbtex.backend.model;

import java.util.ArrayList;
import java.util.List;

public class VelaraGetProjectsResult extends StatusResult {
    public List<VelaraProjectServer> projects = new ArrayList<>();
}
