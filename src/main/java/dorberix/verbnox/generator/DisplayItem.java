package dorberix.verbnox.generator;

import java.util.ArrayList;
import java.util.List;

import dorberix.verbnox.generator.figure.ImageInfo;
import dorberix.verbnox.generator.math.FracInfo;
import dorberix.verbnox.generator.math.MathGenerator;
import dorberix.verbnox.generator.math.MathInfo;
import dorberix.verbnox.generator.math.SqrtInfo;
import dorberix.verbnox.generator.tabular.ColumnDef;
import dorberix.verbnox.generator.tabular.DisplayRow;
import dorberix.verbnox.generator.tabular.TableInfo;

/**
 * One unit of layout output. Which fields apply depends on type: formatType for Format items,
 * image for Graphic, rows and columnDefs for Tabular.
 */
public class DisplayItem {
    public enum Type{
        Container,
        Text,
        Format,
        Graphic,
        Tabular,
        Minipage,
        Label,
        Math
    }
    public enum FontFace{
            Default,
            Typewriter
    }
    public enum FlushType{
        Justified,
        Left,
        Right
    }

    /**
     * Format items carry no text. They mark breaks, vertical spacing, alignment changes and the
     * boundaries of environments, and most block kinds have a Start and a Stop value.
     */
    public enum FormatType{
        None,
        /// Insert a line break
        NewLine,
        IndentLine,
        /// Insert a page break
        PageBreak,
        /// \smallskip
        SmallSkip,
        /// \medskip
        MedSkip,
        /// \bigskip
        BigSkip,
        /// \vspace{}
        /// Insert vertical whitespace
        VSpace,
        FlushNone,
        FlushLeft,
        FlushRight,
        /// start a center environment
        CenterBlockStart,
        /// end a center environment
        CenterBlockStop,
        CenterScopeStart,
        LeaveEnvironment,
        // \begin/\end -  begin/end environment blocks
        BlockStart,
        BlockStop,
        CenteredBlockStart,
        CenteredBlockStop,
        QuoteBlockStart,
        QuoteBlockStop,
        AbstractStart,
        AbstractTitleStart,
        AbstractTitleStop,
        AbstractStop,
        CaptionStart,
        CaptionStop,
        BeforeHeader,
        AfterHeader,
        ListStart,
        ListStop,
        ListDescriptionStart,
        ListDescriptionStop,
        ListItem,
        ListItemSkip,
        BibtexStart,
        BibtexStop,
        BibtexItem
    }

    public enum CustomType{
        None,
        Sqrt,
        SqrtRoot,
        ListItem
    }
    /// The type of the display item
    public Type type;
    /// The main data string as is.
    public String value;
    /// The font size of the text in this item, does not apply to items which are not text
    public float fontSize = 10.0f;
    /// Whether the text of this item is bold
    public boolean isBold = false;
    /// Whether the text of this item is italic
    public boolean isItalic = false;
    /// The font face of this item (default - serif, typewriter) , does not apply to items which are not text
    public FontFace fontFace = FontFace.Default;
    /// if the item is part of a math formula display
    public boolean isMath = false;
    /// the type of format of the display item
    public FormatType formatType = FormatType.None;
    /**
     * Whether whitespace follows this item. It defaults to true, and the factory sets it to false
     * for all math items.
     */
    public boolean isNextWhitespace = true;
    /// the environment of the display item
    public String environment = null;

    /// if the display item is a reference item
    public boolean isRef = false;
    /// if the display item is a bibliography item
    public boolean isBibliography = false;
    /// if the display item is a citation item
    public boolean isCite = false;
    /// if the display item is a footnote item
    public boolean isFootnoteNumber = false;
    /**
     * Starts at 1. footNote is a nested list of display items.
     */
    public int footNoteNumber = 1;
    public List<DisplayItem> footNote = new ArrayList<DisplayItem>();

    /// padding of the item
    public float padding = 0.0f;
    /// The width of this items value string
    public float width;
    /// The width of the top superscript (if item has super script)
    public float superWidth;
    /// The width of the bottom subscript (if item has sub script)
    public float subWidth;
    /// The height of this item
    public float height;
    /// The Superscript elements this display item has, applies typically to mathematical elements
    public List<DisplayItem> superScript = new ArrayList<DisplayItem>();
    /// The SubScript elements this display item has, applies typically to mathematical elements
    public List<DisplayItem> subScript = new ArrayList<DisplayItem>();
    /// position of the item within the math scope, non-zero items are drawn at half size
    public int mathPosition = 0;
    /// the size factor to modify the item
    public float sizeFactor = 1;
    /// the math token type of the item
    public MathGenerator.MathTokenType subType = MathGenerator.MathTokenType.OTHER;
    /**
     * A second classification next to subType. It is None for ordinary items.
     */
    public CustomType customType = CustomType.None;
    /// Used to draw a line above the value of the item e.g. for sqrt sign this draws the straight line
    public boolean hasSqrtLine = false;
    /// Draws a line under the text
    public boolean hasUnderline = false;
    /// if the item can be split
    public boolean isSplittable = false;
    /// Image statistics
    public ImageInfo image = null;
    /**
     * createTabular sets rows and columnDefs. They stay null for items built any other way.
     */
    public List<DisplayRow> rows;
    public List<ColumnDef> columnDefs;
    /**
     * All four stay null unless assigned after construction.
     */
    public SqrtInfo sqrt;
    public FracInfo frac;
    public MathInfo math;
    public TableInfo table;
    public boolean isInline = false; // whether the item is placed inline
    /**
     * Unless given, an item is 10 pt, default face, neither bold nor italic.
     */
    public DisplayItem(Type type) {
        this.type = type;
    }
    public DisplayItem(Type type, String value){
        this.value = value;
        this.type = type;
    }
    public DisplayItem(Type type, String value, float fontSize, FontFace fontFace, boolean isBold, boolean isItalic){
        this.type = type;
        this.value = value;
        this.fontSize = fontSize;
        this.fontFace = fontFace;
        this.isBold = isBold;
        this.isItalic = isItalic;
    }
    


    /**
     * Debug form. Format items print only their formatType, while others print value, size, bold,
     * isNextWhitespace and mathPosition.
     */
    @Override
    public String toString(){
        if(this.type == Type.Format) {
            return "<" +this.type + "- type: " + this.formatType + ">";
        }
        return "<" + this.type + "-" + this.value +"-size: "+ this.fontSize + " -isbold: " + this.isBold + " -inws: " + this.isNextWhitespace +  " -mp: " + this.mathPosition + ">";
    }
}
