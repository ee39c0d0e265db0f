package dorberix.verbnox.pdf;

import java.util.ArrayList;
import java.util.List;

/**
 * A block broken into lines, with the summed height of the lines.
 */
public class Lines {
    public final List<Line> line = new ArrayList<>();
    public float height;
}
