/*
 * A tagged record for page output: canvasType says which kind of content this is, and the
 * constructor chosen fills only that kind's fields. Every other field keeps Java's default of null
 * or 0.
 */
package dorberix.verbnox.proxy;

import dorberix.verbnox.generator.figure.ImageInfo;
import dorberix.verbnox.generator.tabular.TableInfo;
import dorberix.verbnox.pdf.Line;

/**
 * One queued piece of page content. Only the fields of its canvasType are set.
 */
public class CanvasItem {
    public final CanvasType canvasType;
    public Line line;
    public float leftPadding;
    public float additionalSpacePerWhiteSpace;
    public TableInfo tableInfo;
    public ImageInfo imageInfo;
    public float verticalSpace;

    /**
     * Sets only the kind, which suits kinds with no data, such as a page break.
     */
    public CanvasItem(CanvasType canvasType) {
        this.canvasType = canvasType;
    }

    /**
     * leftPadding and additionalSpacePerWhiteSpace are stored as given and are not checked here.
     */
    public CanvasItem(CanvasType canvasType, Line line, float leftPadding, float additionalSpacePerWhiteSpace) {
        this(canvasType);
        this.line = line;
        this.leftPadding = leftPadding;
        this.additionalSpacePerWhiteSpace = additionalSpacePerWhiteSpace;
    }

    public CanvasItem(CanvasType canvasType, TableInfo tableInfo) {
        this(canvasType);
        this.tableInfo = tableInfo;
    }

    public CanvasItem(CanvasType canvasType, ImageInfo imageInfo) {
        this(canvasType);
        this.imageInfo = imageInfo;
    }

    /**
     * verticalSpace is a length in the same units as the page layout.
     */
    public CanvasItem(CanvasType canvasType, float verticalSpace) {
        this(canvasType);
        this.verticalSpace = verticalSpace;
    }
}
