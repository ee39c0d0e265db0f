package dorberix.verbnox.generator.math;

import java.util.List;

import dorberix.verbnox.generator.DisplayItem;

/**
 * Items of one formula. height is above the baseline and below is the depth under it.
 */
public class MathInfo {
    public final List<DisplayItem> mathItems;
    public float width;
    public float height;
    public float below;

    public MathInfo(List<DisplayItem> mathItems) {
        this.mathItems = mathItems;
    }
}
