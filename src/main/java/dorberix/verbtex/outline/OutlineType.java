package dorberix.verbtex.outline;

/**
 * Heading types of the outline, valued from Part (1) to Subparagraph (7). None marks a document
 * node.
 */
public enum OutlineType
{
    None(0),
    Part(1),
    Chapter(2),
    Section(3),
    Subsection(4),
    Subsubsection(5),
    Paragraph(6),
    Subparagraph(7);

    private final int value;

    OutlineType(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
