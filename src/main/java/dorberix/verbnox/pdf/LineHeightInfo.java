/*
 * Holds a line's height and the space below it; full gives their sum, and empty gives zeros.
 */
package dorberix.verbnox.pdf;

public class LineHeightInfo {
    public float height;
    public float below;

    public LineHeightInfo(float height, float below) {
        this.height = height;
        this.below = below;
    }

    public float full() {
        return height + below;
    }

    public static LineHeightInfo empty() {
        return new LineHeightInfo(0, 0);
    }
}
