/*
 * Static builders that set up DisplayItem objects for each kind of content, so a caller fills the
 * type-specific fields in one call. Text items default to size 10, the default face, and no bold
 * or italic. Math text items are marked as math, are never followed by whitespace, and are shrunk
 * when mathPosition is non-zero. Image items are passed to ImageGenerator as they are built.
 */
package dorberix.verbnox.generator;

import java.io.File;
import java.util.List;

import dorberix.verbnox.generator.figure.ImageGenerator;
import dorberix.verbnox.generator.math.MathGenerator;
import dorberix.verbnox.generator.tabular.ColumnDef;
import dorberix.verbnox.generator.tabular.DisplayRow;

public class DisplayItemFactory {
    // Create a text display element
    public static DisplayItem createText(String value, boolean isNextWhitespace){
        return createText(
                value,
                10.0f,
                DisplayItem.FontFace.Default,
                false,
                false,isNextWhitespace
        );
    }

    public static DisplayItem createText(String value, float fontSize, DisplayItem.FontFace fontFace, boolean isBold, boolean isItalic, boolean isNextWhitespace){
        DisplayItem itm = new DisplayItem(DisplayItem.Type.Text, value, fontSize, fontFace, isBold, isItalic);
        itm.isNextWhitespace = isNextWhitespace;
        return itm;
    }

    public static DisplayItem createContainer(){
        return new DisplayItem(DisplayItem.Type.Container);
    }

    public static DisplayItem createTextMath(String value, MathGenerator.MathTokenType subType, DisplayItem.CustomType customType, boolean hasSqrtLine, boolean isSplittable, int mathPosition){
        DisplayItem itm = new DisplayItem(DisplayItem.Type.Text, value);
        itm.isMath = true;
        itm.mathPosition = mathPosition;
        // Non-zero positions are drawn at half size: the constructor leaves fontSize at 10.0, so
        // it becomes 5.0 and sizeFactor becomes 0.5.
        if(mathPosition != 0){
            itm.sizeFactor = 0.5f;
            itm.fontSize = itm.fontSize * 0.5f;
        }
        itm.subType = subType;
        // Math pieces sit directly next to each other, so no space follows them; createMath does
        // the same.
        itm.isNextWhitespace = false;
        itm.isSplittable = isSplittable;
        itm.customType = customType;
        itm.hasSqrtLine = hasSqrtLine;
        return itm;
    }

    // Create a math display element
    public static DisplayItem createMath(){
        DisplayItem itm = new DisplayItem(DisplayItem.Type.Math);
        itm.isNextWhitespace = false;
        return itm;
    }

    // Create a graphic display element
    public static DisplayItem createImage(String value, File file, String keyvalue, boolean isNextWhitespace, boolean isInline){
        DisplayItem itm = new DisplayItem(DisplayItem.Type.Graphic, value);
        itm.isNextWhitespace = isNextWhitespace;
        itm.isInline = isInline;
        // Called last, with the item itself as the final argument, after isNextWhitespace and
        // isInline are set.
        ImageGenerator.calculateImageInfo(value, file, keyvalue, itm);
        return itm;
    }

    // Create a tabular display element
    public static DisplayItem createTabular(List<DisplayRow> rows, List<ColumnDef> columnDefs, boolean isNextWhitespace, boolean isInline){
        DisplayItem itm = new DisplayItem(DisplayItem.Type.Tabular);
        // The lists are stored as given, so later changes by the caller show in this item.
        itm.rows = rows;
        itm.columnDefs = columnDefs;
        itm.isNextWhitespace = isNextWhitespace;
        itm.isInline = isInline;
        return itm;
    }

    // Create format item
    public static DisplayItem createFormat(DisplayItem.FormatType formatType){
        // Format items carry no value; formatType alone tells them apart, and toString prints only
        // that.
        DisplayItem itm = new DisplayItem(DisplayItem.Type.Format);
        itm.formatType = formatType;
        return itm;
    }

    public static DisplayItem createLabel(String value) {
        return new DisplayItem(DisplayItem.Type.Label, value);
    }
}
