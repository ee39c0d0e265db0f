/*
 * Request that generates output for a list of files, choosing the state type and engine type.
 */
package dorberix.verbtex.backend.model;

import java.util.ArrayList;
import java.util.List;

public class VelaraGenerateData {
    public VelaraGenerateStateType stateType = null;
    public VelaraGenerateEngineType engineType = null;
    public List<VelaraFile> files = new ArrayList<>();

    public VelaraGenerateData(VelaraGenerateStateType stateType, VelaraGenerateEngineType engineType, List<VelaraFile> files) {
        this.stateType = stateType;
        this.engineType = engineType;
        // The given list replaces the default empty list, so a null argument leaves files null
        // rather than empty.
        this.files = files;
    }
}
