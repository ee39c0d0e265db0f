/*
 * Result listing server files, null until the response fills it.
 */
package dorberix.verbtex.backend.model;

import java.util.List;

public class VelaraGetFilesResult extends StatusResult {
    public List<VelaraFileServer> files = null;
}
