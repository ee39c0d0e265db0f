package dorberix.verbnox.pdf;

/**
 * Number that \ref prints for a label.
 */
public class RefInfo {
    public final int refNumber;

    private RefInfo(int refNumber) {
        this.refNumber = refNumber;
    }

    public static RefInfo create(int refNumber) {
        return new RefInfo(refNumber);
    }
}
