package dorberix.verbnox.utility;

/**
 * A length converted to points. The unit it was written in is not kept.
 */
public class NumberUnit {
    public final float number;

    public NumberUnit(float number, String unit) {
        this.number = number;
    }
}
