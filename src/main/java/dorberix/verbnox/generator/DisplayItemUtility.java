/*
 * Measures laid-out display items and breaks a run of them into lines whose total height it sums.
 * getWidth and getHeight read the size already stored on each item, chosen by its type.
 * getBlockHeight places the items greedily into Lines against PdfState.textWidth, and
 * getLineHeight then gives each line's height. The FracInfo and list overloads recurse through
 * nested fractions and square roots to size their contents. The only shared state is the
 * PaintUtility given to the constructor and the static PdfState values it reads.
 */
package dorberix.verbnox.generator;

import android.graphics.Paint;

import java.util.List;

import dorberix.verbnox.generator.figure.ImageInfo;
import dorberix.verbnox.generator.math.FracInfo;
import dorberix.verbnox.generator.math.MathInfo;
import dorberix.verbnox.generator.math.SqrtInfo;
import dorberix.verbnox.pdf.Line;
import dorberix.verbnox.pdf.LineHeightInfo;
import dorberix.verbnox.pdf.Lines;
import dorberix.verbnox.pdf.PaintUtility;
import dorberix.verbnox.pdf.PdfState;
import dorberix.verbnox.pdf.Word;

public class DisplayItemUtility {

    private final PaintUtility paintUtility;

    public DisplayItemUtility(PaintUtility paintUtility) {
        this.paintUtility = paintUtility;
    }

    public float getWidth(DisplayItem item) {
        return getWidth(item, false);
    }

    /**
     * The base width comes from the stored size for the item's type, and items of any other type
     * count as 0. Unless skipSuperSub is set, the wider of the superscript and subscript is added,
     * since both sit in the same column after the item. For example, width 20 with superWidth 6
     * and subWidth 4 gives 26.
     */
    public float getWidth(DisplayItem item, boolean skipSuperSub) {
        DisplayItem.Type type = item.type;

        float width = 0;
        if (type == DisplayItem.Type.Container) {
            if (item.sqrt != null) {
                width = item.sqrt.width;
            } else if (item.frac != null) {
                width = item.frac.width;
            }
        } else if (type == DisplayItem.Type.Text) {
            width = item.width;
        }

        if (type == DisplayItem.Type.Math) {
            width = item.math.width;
        }

        if (type == DisplayItem.Type.Graphic) {
            // A graphic whose image was never loaded returns 0 at once, so its superscript and
            // subscript widths are not added either.
            if (item.image == null) {
                return 0;
            } else {
                width = item.image.width;
            }
        }

        if (type == DisplayItem.Type.Tabular) {
            width = item.table.width;
        }

        if (skipSuperSub) {
            return width;
        }

        var superWidth = item.superWidth;
        var subWidth = item.subWidth;

        return width + (superWidth > subWidth ? superWidth : subWidth);
    }

    /**
     * Unlike getWidth, superscripts and subscripts never add to the height.
     */
    public float getHeight(DisplayItem item) {
        DisplayItem.Type type = item.type;

        float height = 0;
        if (type == DisplayItem.Type.Container) {
            if (item.sqrt != null) {
                height = item.sqrt.height;
            } else if (item.frac != null) {
                height = item.frac.height;
            }
        } else if (type == DisplayItem.Type.Text) {
            height = item.height;
        } else if (type == DisplayItem.Type.Math) {
            height = item.math.height;
        }

        if (type == DisplayItem.Type.Graphic) {
            if (item.image == null) {
                return 0;
            } else {
                height = item.image.height;
            }
        }

        if (type == DisplayItem.Type.Tabular) {
            height = item.table.height;
        }

        return height;
    }

    /**
     * Breaks lines greedily: each item joins the current line if it still fits within
     * PdfState.textWidth, and otherwise it starts a new line. The last line is always added, so an
     * empty list yields one empty line.
     */
    public Lines getBlockHeight(List<DisplayItem> displayItems) {
        Lines lines = new Lines();
        Line line = new Line();

        float lineWidth = 0;

        DisplayItem previous = null;
        for (DisplayItem displayItem : displayItems) {
            float elementWidth = getWidth(displayItem);
            float elementHeight = getHeight(displayItem);

            Paint paint = paintUtility.getPaint(displayItem);

            // A gap of 4 is counted only when the previous item is followed by whitespace. For
            // example, with lineWidth 100, a previous item followed by whitespace and an element
            // of width 30, the test is 134 <= PdfState.textWidth.
            boolean fit = lineWidth + elementWidth + (previous != null && previous.isNextWhitespace ? 4 : 0) <= PdfState.textWidth;
            // An item wider than the whole text width still goes onto an empty line rather than
            // looping, so a line always holds at least one word.
            if (!fit && !line.words.isEmpty()) {
                lines.line.add(line);
                line = new Line();

                line.words.add(new Word(displayItem, elementWidth, elementHeight, paint));
                // The new line starts at the element's own width with no leading gap.
                lineWidth = elementWidth;
            } else {
                line.words.add(new Word(displayItem, elementWidth, elementHeight, paint));

                lineWidth += (previous == null || !previous.isNextWhitespace ? 0 : 4) + elementWidth;
            }
            previous = displayItem;
        }
        lines.line.add(line);

        float sum = 0;
        for (Line l : lines.line) {
            var lineHeightInfo = getLineHeight(l);
            sum += lineHeightInfo.full();
        }
        lines.height = sum;

        return lines;
    }

    /**
     * Line height starts at the single spacing of 12, so no line is shorter than that even if it
     * holds only small or container items. Only math items add depth below the baseline, and
     * container items are not measured here.
     */
    public LineHeightInfo getLineHeight(Line line) {
        float maxLineHeight = singleSpacing();
        float maxBelowLineHeight = 0;

        for (Word word : line.words) {
            DisplayItem di = word.displayItem;

            if (di.type == DisplayItem.Type.Text) {
                if (di.height > maxLineHeight) {
                    maxLineHeight = di.height;
                }
            } else if (di.type == DisplayItem.Type.Math) {
                if (di.math.height > maxLineHeight) {
                    maxLineHeight = di.math.height;
                }
                if (di.math.below > maxBelowLineHeight) {
                    maxBelowLineHeight = di.math.below;
                }
            } else if (di.type == DisplayItem.Type.Graphic) {
                if (di.image == null) {
                    continue;
                }
                if (di.image.height > maxLineHeight) {
                    maxLineHeight = di.image.height;
                }
            } else if (di.type == DisplayItem.Type.Tabular) {
                if (di.table.height > maxLineHeight) {
                    maxLineHeight = di.table.height;
                }
            }
        }

        return new LineHeightInfo(maxLineHeight, maxBelowLineHeight);
    }

    /**
     * A container returns its bare width. Any other item followed by whitespace, when not first,
     * returns the running lineWidth plus the gap of 4 plus its own width; otherwise it returns its
     * own width alone.
     */
    public float getWidth(DisplayItem displayItem, float lineWidth, boolean first) {
        float elementWidth = getWidth(displayItem);

        if (displayItem.type == DisplayItem.Type.Container) {
            return elementWidth;
        }

        boolean addSpace = displayItem.isNextWhitespace && !first;

        if (addSpace) {
            return lineWidth + 4 + elementWidth;
        }

        return elementWidth;
    }

    /**
     * Nested fractions are measured recursively, and the result is the wider of the numerator and
     * denominator sums. For example, a top of 10 + 5 and a bottom of 12 give 15.
     */
    public float getWidth(FracInfo fracInfo) {
        float sumTop = 0;
        for (var displayItem : fracInfo.top) {
            sumTop += displayItem.frac == null
                    ? getWidth(displayItem)
                    : getWidth(displayItem.frac);
        }

        float sumBottom = 0;
        for (var displayItem : fracInfo.bottom) {
            sumBottom += displayItem.frac == null
                    ? getWidth(displayItem)
                    : getWidth(displayItem.frac);
        }

        return Math.max(sumTop, sumBottom);
    }

    /**
     * Returns the tallest item in the list. A fraction counts as its top and bottom heights
     * stacked, and a square root counts as the height of its contents, each found by recursion.
     */
    public float getHeight(List<DisplayItem> displayItems) {
        float maxHeight = 0;

        for (var displayItem : displayItems) {
            float height = 0;

            if (displayItem.frac != null) {
                float topHeight = getHeight(displayItem.frac.top);
                float bottomHeight = getHeight(displayItem.frac.bottom);

                height = topHeight + bottomHeight;
            } else if (displayItem.sqrt != null) {
                height = getHeight(displayItem.sqrt.items);
            } else {
                height = getHeight(displayItem);
            }

            if (height > maxHeight)
                maxHeight = height;
        }

        return maxHeight;
    }

    private float lineSpacing() {
        return PdfState.isOneHalfSpacing ? 12 * 1.25F : 12;
    }

    private float singleSpacing() {
        return 12;
    }
}
