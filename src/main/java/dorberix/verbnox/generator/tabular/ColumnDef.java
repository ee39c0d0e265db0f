package dorberix.verbnox.generator.tabular;

/**
 * One column of a table specification: alignment 'l', 'c', 'r' or 'p'. width is the given width
 * of a p column and 0 for the others. leftRule and rightRule are the | before and after it.
 */
public class ColumnDef {
    public final char alignment;
    public final float width;
    public final boolean leftRule;
    public boolean rightRule = false;

    public ColumnDef(char alignment, float width, boolean leftRule) {
        this.alignment = alignment;
        this.width = width;
        this.leftRule = leftRule;
    }
}
