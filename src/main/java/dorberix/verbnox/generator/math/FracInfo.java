package dorberix.verbnox.generator.math;

import java.util.ArrayList;
import java.util.List;

import dorberix.verbnox.generator.DisplayItem;

/**
 * A fraction: numerator items, denominator items, and its nesting depth.
 */
public class FracInfo {
    public final List<DisplayItem> top = new ArrayList<>();
    public final List<DisplayItem> bottom = new ArrayList<>();
    public int level;
    public float width;
    public float height;
}
