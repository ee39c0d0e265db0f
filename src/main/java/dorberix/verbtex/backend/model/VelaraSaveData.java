/*
 * Request that saves a list of files for an engine type.
 */
package dorberix.verbtex.backend.model;

import java.util.List;

public class VelaraSaveData {
    public VelaraGenerateEngineType engineType = VelaraGenerateEngineType.none;
    public List<VelaraFile> files = null;
}
