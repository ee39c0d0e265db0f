package dorberix.verbtex.backend.model;

import java.io.Serializable;

/**
 * One line of a diff. Type 0 is an unchanged line.
 */
public class CalculateDiffDataDetail implements Serializable {
    public int type = 0;
    public String line = null;
}
