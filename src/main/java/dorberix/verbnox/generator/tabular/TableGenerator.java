package dorberix.verbnox.generator.tabular;

import java.util.ArrayList;
import java.util.List;

import dorberix.verbnox.generator.DisplayItem;
import dorberix.verbnox.generator.DisplayItemFactory;
import dorberix.verbnox.generator.DisplayItemUtility;
import dorberix.verbnox.lexer.TokenType;
import dorberix.verbnox.parser.ArgInfo;
import dorberix.verbnox.parser.EnvUtility;
import dorberix.verbnox.parser.ParseItem;
import dorberix.verbnox.parser.ParseItemProcessor;
import dorberix.verbnox.parser.ParseItemUtility;
import dorberix.verbnox.parser.TextInfo;
import dorberix.verbnox.pdf.Line;
import dorberix.verbnox.pdf.PaintUtility;
import dorberix.verbnox.pdf.PdfState;
import dorberix.verbnox.pdf.RefInfo;
import dorberix.verbnox.pdf.TableCellItem;
import dorberix.verbnox.pdf.Word;
import dorberix.verbnox.utility.Injector;
import dorberix.verbnox.utility.MetaInfo;
import dorberix.verbnox.utility.NumberUtility;
import dorberix.verbnox.utility.VerbnoxMessage;

/**
 * Builds tabular and array environments and numbers tables. The counter carries across table
 * blocks until reset is called.
 */
public class TableGenerator {
    /**
     * Space on each side of a column's content (LaTeX's \tabcolsep), and below each row.
     */
    private static final float COLUMN_PADDING = 6f;
    private static final float ROW_PADDING = 3f;

    private final DisplayItemUtility displayItemUtility;
    private final PaintUtility paintUtility;
    private int tableNumber = 1;

    public TableGenerator(DisplayItemUtility displayItemUtility, PaintUtility paintUtility) {
        this.displayItemUtility = displayItemUtility;
        this.paintUtility = paintUtility;
    }

    public void reset() {
        this.tableNumber = 1;
    }

    private static void warn(String text, MetaInfo metaInfo) {
        PdfState.messages.add(new VerbnoxMessage(text, VerbnoxMessage.Level.Warn, VerbnoxMessage.Location.TableGenerator, metaInfo));
    }

    /**
     * Handles a table environment like ImageGenerator.processFigureBlock handles a figure: only
     * commands are processed, and the count of parse items used after pos is returned. Labels get
     * this table's number, and the first text of the caption gets the PdfState.textTable prefix,
     * e.g. "<textTable> 2: text", which moves the counter on.
     */
    public int processTableBlock(List<ParseItem> parseItems, int pos, List<DisplayItem> displayItems, List<String> envs) {
        var parseItemProcessor = Injector.inject(ParseItemProcessor.class);
        List<DisplayItem> tempDisplayItems = new ArrayList<>();

        int count = 1;
        while (pos + count < parseItems.size()) {
            int i = pos + count;
            var parseItem = parseItems.get(i);

            if (parseItem.type == TokenType.COMMAND) {
                TextInfo commandTextInfo = ParseItemUtility.getText(parseItems, i, true);
                if (parseItem.value.equals("\\end") && commandTextInfo.text.equals("table")) {
                    count += commandTextInfo.argCount;
                    break;
                }

                count += parseItemProcessor.processParseItem(tempDisplayItems, parseItems, i, envs);
            }
            count++;
        }

        boolean isCaption = false;
        boolean isNumbered = false;
        for (DisplayItem displayItem : tempDisplayItems) {
            if (displayItem.type == DisplayItem.Type.Label) {
                PdfState.referenceMap.put(displayItem.value, RefInfo.create(tableNumber));
            } else if (displayItem.formatType == DisplayItem.FormatType.CaptionStart) {
                isCaption = true;
            } else if (isCaption && !isNumbered && displayItem.type == DisplayItem.Type.Text) {
                displayItem.value = PdfState.textTable + " " + tableNumber + ": " + displayItem.value;
                isNumbered = true;
            }
        }
        if (isNumbered) {
            tableNumber++;
        }

        displayItems.addAll(tempDisplayItems);

        EnvUtility.leaveEnv("table", envs, displayItems);

        return count;
    }

    /**
     * Builds a tabular or array environment, from its \begin at pos through the matching \end,
     * into one Tabular display item and leaves the environment. Cells end at &, rows at \\;
     * \hline and \cline{a-b} put a rule above the row they precede. Anything else in a cell goes
     * through the ParseItemProcessor, so a nested environment is used up by its own call. Returns
     * the count of parse items used after pos. isBlock puts the table on a line of its own.
     */
    public int processTabular(List<ParseItem> parseItems, int pos, List<DisplayItem> displayItems, List<String> envs, boolean isBlock) {
        var parseItemProcessor = Injector.inject(ParseItemProcessor.class);
        MetaInfo metaInfo = parseItems.get(pos).metaInfo;
        TextInfo name = ParseItemUtility.getText(parseItems, pos, true);
        // The column specification is the block after the name, past an optional [pos].
        ArgInfo specification = ParseItemUtility.getReqArgs(parseItems, pos + name.argCount);
        List<ColumnDef> columnDefs = getColumnDefs(specification.parseItems, metaInfo);

        List<DisplayRow> rows = new ArrayList<>();
        DisplayRow row = new DisplayRow();
        List<DisplayItem> cell = new ArrayList<>();
        boolean isClosed = false;
        int i = pos + name.argCount + specification.argCount;
        while (++i < parseItems.size()) {
            ParseItem item = parseItems.get(i);
            if (item.type == TokenType.SPACE) {
                continue;
            }

            if (item.type == TokenType.COMMAND && item.value.equals("\\end")) {
                TextInfo end = ParseItemUtility.getText(parseItems, i, true);
                if (end.text.equals(name.text)) {
                    i += end.argCount;
                    isClosed = true;
                    break;
                }
            }

            if (item.type == TokenType.TEXT && item.value.equals("&")) {
                row.cells.add(cell);
                cell = new ArrayList<>();
            } else if (item.type == TokenType.COMMAND && item.value.equals("\\\\")) {
                row.cells.add(cell);
                rows.add(row);
                row = new DisplayRow();
                cell = new ArrayList<>();
                // skips a row gap such as [2pt]
                i += ParseItemUtility.getOptArgCount(parseItems, i);
            } else if (item.type == TokenType.COMMAND && item.value.equals("\\hline")) {
                row.ruleAbove = true;
            } else if (item.type == TokenType.COMMAND && item.value.equals("\\cline")) {
                TextInfo range = ParseItemUtility.getText(parseItems, i, true);
                String[] columns = range.text.split("-");
                try {
                    row.partialRules.add(new int[]{Integer.parseInt(columns[0].trim()) - 1, Integer.parseInt(columns[columns.length - 1].trim()) - 1});
                } catch (NumberFormatException e) {
                    warn("Invalid argument of \\cline: " + range.text + ".", item.metaInfo);
                }
                i += range.argCount;
            } else {
                i += parseItemProcessor.processParseItem(cell, parseItems, i, envs);
            }
        }

        // The last row needs no \\, and a row without cells keeps only its rules.
        if (!cell.isEmpty() || !row.cells.isEmpty()) {
            row.cells.add(cell);
        }
        rows.add(row);

        if (rows.stream().anyMatch(r -> r.cells.size() > columnDefs.size())) {
            warn("A row of " + name.text + " has more cells than columns. The extra cells are left out.", metaInfo);
        }

        DisplayItem tabular = DisplayItemFactory.createTabular(rows, columnDefs, ParseItemUtility.isNextWhitespace(parseItems, i), !isBlock);
        // PdfGenerator lays tables out again once their items are measured, but not those in
        // footnotes, scripts or roots; this first layout keeps their size readable.
        calculateTableInfo(tabular);
        displayItems.add(tabular);

        // Without its \end the environment stays open, which fails the document later.
        if (isClosed) {
            EnvUtility.leaveEnv(name.text, envs, displayItems);
        }

        return Math.min(i, parseItems.size() - 1) - pos;
    }

    /**
     * Lays the rows out into tabular.table, in points from the table's top-left corner. A column
     * is as wide as its widest cell, or as given for a p column whose cells are wrapped to that
     * width, plus COLUMN_PADDING on both sides. Rules lie on the column and row edges. Words are
     * measured when this runs, so it is run again once the cell items have their sizes.
     */
    public void calculateTableInfo(DisplayItem tabular) {
        TableInfo table = new TableInfo();
        List<ColumnDef> columns = tabular.columnDefs;

        float[] widths = new float[columns.size()];
        for (DisplayRow row : tabular.rows) {
            for (int c = 0; c < Math.min(row.cells.size(), columns.size()); c++) {
                float width = columns.get(c).width > 0 ? columns.get(c).width : getWidth(toLines(row.cells.get(c), 0).get(0));
                widths[c] = Math.max(widths[c], width);
            }
        }

        // lefts[c] is the left edge of column c, lefts[columns.size()] the right edge of the table.
        float[] lefts = new float[columns.size() + 1];
        for (int c = 0; c < columns.size(); c++) {
            lefts[c + 1] = lefts[c] + widths[c] + 2 * COLUMN_PADDING;
        }
        table.width = lefts[columns.size()];

        float y = 0;
        for (DisplayRow row : tabular.rows) {
            if (row.ruleAbove) {
                addBar(table, 0, y, table.width, y);
            }
            for (int[] range : row.partialRules) {
                if (range[0] >= 0 && range[0] <= range[1] && range[1] < columns.size()) {
                    addBar(table, lefts[range[0]], y, lefts[range[1] + 1], y);
                }
            }

            float rowHeight = 0;
            for (int c = 0; c < Math.min(row.cells.size(), columns.size()); c++) {
                ColumnDef column = columns.get(c);
                float cellHeight = 0;
                for (Line line : toLines(row.cells.get(c), column.width)) {
                    TableCellItem cellItem = new TableCellItem();
                    cellItem.type = TableCellItem.Type.Line;
                    cellItem.line = line;
                    cellItem.lineHeightInfo = displayItemUtility.getLineHeight(line);
                    float space = widths[c] - getWidth(line);
                    cellItem.startX = lefts[c] + COLUMN_PADDING + (column.alignment == 'c' ? space / 2 : column.alignment == 'r' ? space : 0);
                    cellItem.startY = y + cellHeight;
                    table.tableCellItems.add(cellItem);
                    cellHeight += cellItem.lineHeightInfo.full();
                }
                rowHeight = Math.max(rowHeight, cellHeight);
            }
            y += rowHeight > 0 ? rowHeight + ROW_PADDING : 0;
        }
        table.height = y;

        for (int c = 0; c < columns.size(); c++) {
            if (columns.get(c).leftRule) {
                addBar(table, lefts[c], 0, lefts[c], y);
            }
        }
        if (!columns.isEmpty() && columns.get(columns.size() - 1).rightRule) {
            addBar(table, table.width, 0, table.width, y);
        }

        tabular.table = table;
    }

    /**
     * Reads l, c, r, p{width} and | from the items of the column specification. Other column
     * types are warned about and left out.
     */
    private static List<ColumnDef> getColumnDefs(List<ParseItem> specification, MetaInfo metaInfo) {
        List<ColumnDef> columnDefs = new ArrayList<>();
        boolean isRule = false;
        for (int i = 0; i < specification.size(); i++) {
            ParseItem item = specification.get(i);
            if (item.type == TokenType.PIPE) {
                isRule = true;
            } else if (item.type == TokenType.TEXT) {
                for (char alignment : item.value.toCharArray()) {
                    float width = 0;
                    if (alignment == 'p') {
                        ArgInfo widthArg = ParseItemUtility.getReqArgs(specification, i);
                        i += widthArg.argCount;
                        try {
                            width = NumberUtility.getNumberUnit(ParseItemUtility.getText(widthArg.parseItems).text).number;
                        } catch (Exception e) {
                            warn("Invalid width of column p: " + e.getMessage(), metaInfo);
                        }
                    } else if (alignment != 'l' && alignment != 'c' && alignment != 'r') {
                        warn("Column type " + alignment + " not supported. Ignore.", metaInfo);
                        continue;
                    }
                    columnDefs.add(new ColumnDef(alignment, width, isRule));
                    isRule = false;
                }
            }
        }

        if (columnDefs.isEmpty()) {
            warn("The table has no columns.", metaInfo);
        } else if (isRule) {
            columnDefs.get(columnDefs.size() - 1).rightRule = true;
        }
        return columnDefs;
    }

    /**
     * Breaks a cell's items into lines no wider than maxWidth, or puts them on one line when
     * maxWidth is 0. Format and label items take no room and are left out.
     */
    private List<Line> toLines(List<DisplayItem> items, float maxWidth) {
        List<Line> lines = new ArrayList<>();
        Line line = new Line();
        for (DisplayItem item : items) {
            if (item.type == DisplayItem.Type.Format || item.type == DisplayItem.Type.Label) {
                continue;
            }
            Word word = new Word(item, displayItemUtility.getWidth(item), displayItemUtility.getHeight(item), paintUtility.getPaint(item));
            line.words.add(word);
            if (maxWidth > 0 && line.size() > 1 && getWidth(line) > maxWidth) {
                line.words.remove(word);
                lines.add(line);
                line = new Line();
                line.words.add(word);
            }
        }
        lines.add(line);
        return lines;
    }

    /**
     * Width of a line as CanvasProxy draws it, with a 4 pt gap after each word but the last whose
     * item is followed by whitespace.
     */
    private float getWidth(Line line) {
        float width = 0;
        for (int i = 0; i < line.size(); i++) {
            width += displayItemUtility.getWidth(line.words.get(i).displayItem, 0, i == line.size() - 1);
        }
        return width;
    }

    private static void addBar(TableInfo table, float startX, float startY, float stopX, float stopY) {
        TableCellItem bar = new TableCellItem();
        bar.type = TableCellItem.Type.Bar;
        bar.startX = startX;
        bar.startY = startY;
        bar.stopX = stopX;
        bar.stopY = stopY;
        table.tableCellItems.add(bar);
    }
}
