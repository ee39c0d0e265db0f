package dorberix.verbnox.utility;

/**
 * A length converted to points, with the unit it was written in.
 */
public class NumberUnit {
    public final float number;
    public final String unit;

    public NumberUnit(float number, String unit) {
        this.number = number;
        this.unit = unit;
    }
}
