package dorberix.verbnox.pdf;

/**
 * One part of a laid-out table, in points from the table's top-left corner: a rule (Bar) from
 * start to stop, or a line of cell text (Line) whose top-left is startX, startY.
 */
public class TableCellItem {
    public enum Type {
        Bar,
        Line
    }

    public Type type;
    public float startX;
    public float startY;
    public float stopX;
    public float stopY;
    public Line line;
    public LineHeightInfo lineHeightInfo;
}
