package dorberix.verbtex.backend.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Serializable so that it can be kept in a Bundle. The status of StatusResult is not serialized.
 */
public class CalculateDiffResult extends StatusResult implements Serializable {
    public List<CalculateDiffDataDetail> diffData = new ArrayList<>();
}
