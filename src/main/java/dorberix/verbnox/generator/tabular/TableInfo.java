package dorberix.verbnox.generator.tabular;

import java.util.ArrayList;
import java.util.List;

import dorberix.verbnox.pdf.Alignment;
import dorberix.verbnox.pdf.TableCellItem;

/**
 * A laid-out table: its rules and cell lines, and its size in points.
 */
public class TableInfo {
    public final List<TableCellItem> tableCellItems = new ArrayList<>();
    public float width;
    public float height;
    public Alignment alignment;
}
