/*
 * Holds one node of an outline tree: either a whole project document (type None, labelled with its
 * slash-trimmed name) or a heading found at a given line of a file. Children are appended by the
 * outline builder, and the level is set afterwards, once the whole tree exists.
 */
package dorberix.verbtex.outline;

import java.util.ArrayList;

import dorberix.verbtex.common.utility.StringUtility;
import dorberix.verbtex.domain.Document;

public class OutlineElement
{
    private int level;

    private final OutlineType type;
    private final String file;
    private final String text;
    /**
     * Returned as is by getChildren, so callers see and can change the live list.
     */
    private final ArrayList<OutlineElement> children;

    private Document document;

    private boolean isModified;

    private int lineNumber;

    public OutlineElement(Document document)
    {
        type = OutlineType.None;
        this.document = document;
        file = document.getName();
        text = StringUtility.trimSlash(document.getName());
        children = new ArrayList<>();
        // A snapshot of the document's modified flag taken at construction; this class never
        // updates it afterwards.
        isModified = document.isModified();
    }

    public OutlineElement(OutlineType type, String file, int lineNumber, String text)
    {
        this.type = type;
        this.file = file;
        // One-based line of the heading in its file; document nodes keep 0 unless setLineNumber is
        // called.
        this.lineNumber = lineNumber;
        this.text = text;
        children = new ArrayList<>();
    }

    // region Getter

    public String getText()
    {
        return text;
    }

    public ArrayList<OutlineElement> getChildren()
    {
        return children;
    }

    public void addChild(OutlineElement child)
    {
        children.add(child);
    }

    public OutlineType getType()
    {
        return type;
    }

    public String getFile() {return file;}

    public int getLevel() { return level; }

    public void setLevel(int value)
    {
        level = value;
    }

    public int getLineNumber()
    {
        return lineNumber;
    }

    public void setLineNumber(int value)
    {
        lineNumber = value;
    }

    public Document getDocument()
    {
        return document;
    }

    public boolean isModified()
    {
        return isModified;
    }

    // endregion
}
