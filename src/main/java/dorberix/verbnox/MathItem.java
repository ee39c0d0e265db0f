package dorberix.verbnox;

/**
 * A math symbol from assets/math.txt: the command, the text it prints, and type 0 for a letter
 * or 1 for any other symbol.
 */
public class MathItem {
    public final String cmd;
    public final String value;
    public final int type;

    public MathItem(String cmd, String value, int type) {
        this.cmd = cmd;
        this.value = value;
        this.type = type;
    }
}
