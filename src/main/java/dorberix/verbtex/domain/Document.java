package dorberix.verbtex.domain;

import java.io.Serializable;

/**
 * A file of a project. Local documents have id -1 and their absolute path as name; cloud documents
 * have the server id and the name relative to the project.
 */
public class Document implements Serializable {
    private static final long serialVersionUID = 1L;

    private long id;
    private String name;
    private DocumentType documentType;
    private String text;
    private long timestamp;
    private boolean modified;
    // Stored negated, so a document restored by Gson without a constructor counts as valid.
    private boolean invalidUtf8;

    public Document(long id, String name, DocumentType documentType) {
        this.id = id;
        this.name = name;
        this.documentType = documentType;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DocumentType getDocumentType() {
        return documentType;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public boolean isValidUtf8() {
        return !invalidUtf8;
    }

    public void setValidUtf8(boolean validUtf8) {
        this.invalidUtf8 = !validUtf8;
    }
}
