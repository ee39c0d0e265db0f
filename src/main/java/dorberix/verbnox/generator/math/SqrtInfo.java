package dorberix.verbnox.generator.math;

import java.util.ArrayList;
import java.util.List;

import dorberix.verbnox.generator.DisplayItem;

/**
 * A square root: the radical sign, the optional root index and the radicand items.
 */
public class SqrtInfo {
    public final List<DisplayItem> items = new ArrayList<>();
    public float width;
    public float height;
}
