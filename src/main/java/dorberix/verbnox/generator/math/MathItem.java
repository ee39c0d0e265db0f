package dorberix.verbnox.generator.math;

/**
 * A math command from assets/math.txt and the text it prints.
 */
public class MathItem {
    public final String cmd;
    public final String value;
    public final MathGenerator.MathTokenType type;

    public MathItem(String cmd, String value, MathGenerator.MathTokenType type) {
        this.cmd = cmd;
        this.value = value;
        this.type = type;
    }
}
