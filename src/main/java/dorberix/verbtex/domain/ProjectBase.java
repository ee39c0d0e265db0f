/*
 * Serializable base for projects that keeps an id, a name, a share state and permission, a
 * name-sorted document list, two lists of meta entries and git and validity flags. Adding a
 * document re-sorts the whole list and reports where the new entry landed. Lookups by name or id
 * scan the list in its sorted order and return the first match. The public constructor creates all
 * three lists, while the protected no-arg one leaves them null, so only the null-guarded lookups
 * work on such an instance.
 */
package dorberix.verbtex.domain;

import java.io.Serializable;
import java.util.LinkedList;

import dorberix.verbtex.common.utility.DocumentNameComparator;

public abstract class ProjectBase implements Serializable {
    private static final long serialVersionUID = 5980898919420292882L;
    /**
     * Stays -1 when the no-arg constructor is used, because only the two-argument constructor sets
     * it.
     */
    protected long _id = -1;
    protected String _name;
    protected ProjectState _state = ProjectState.NotShared;
    protected ProjectPermission _permission = ProjectPermission.Writable;
    protected LinkedList<Document> documents;
    protected LinkedList<String> metaDocuments;
    protected LinkedList<String> metaResources;
    protected boolean isGit = false;
    protected boolean isValid = true;

    protected ProjectBase() {
    }

    public ProjectBase(long id, String name) {
        this._id = id;
        this._name = name;
        this.documents = new LinkedList<>();
        this.metaDocuments = new LinkedList<>();
        this.metaResources = new LinkedList<>();
    }

    public long getId() {
        return _id;
    }

    public ProjectState getProjectState() {
        return _state;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        this._name = name;
    }

    public int addDocument(Document document) {
        return this.addDocument(document, true);
    }

    /**
     * Sorting after every insert keeps the list in DocumentNameComparator order, and the returned
     * index is the position after sorting. For example, a document the comparator places between
     * two existing ones returns 1. The private overload's flag allows an insert that skips
     * sorting.
     */
    private int addDocument(Document document, boolean sort) {
        this.documents.add(document);

        if (sort)
            this.documents.sort(new DocumentNameComparator());

        // indexOf returns the first element equal to document, so if an equal document was already
        // in the list the earlier one's index may be returned.
        return this.documents.indexOf(document);
    }

    public void removeDocument(Document document) {
        // Removes only the first element equal to document, and the list stays sorted.
        this.documents.remove(document);
    }

    /**
     * Empties only the document list, and the meta documents and meta resources stay as they were.
     */
    public void clear() {
        this.documents.clear();
    }

    /**
     * Returns the live list, so additions made through it change the project and skip the sorting
     * done by addDocument.
     */
    public LinkedList<Document> getDocuments() {
        return this.documents;
    }

    /**
     * Returns null when no name matches, and also when the list is empty or null.
     */
    public Document getDocumentByName(String name) {
        if (this.documents != null && this.documents.size() > 0) {
            for (Document document : this.documents) {
                if (document.getName().equals(name)) {
                    return document;
                }
            }
        }

        return null;
    }

    /**
     * Matches on the numeric id and returns null when nothing matches.
     */
    public Document getDocumentById(long documentId) {
        if (this.documents != null && this.documents.size() > 0) {
            for (Document document : this.documents) {
                if (document.getId() == documentId) {
                    return document;
                }
            }
        }

        return null;
    }

    /**
     * Gives the same answer as testing getDocumentByName(name) for non-null.
     */
    public boolean hasDocumentByName(String name) {
        if (this.documents != null && this.documents.size() > 0) {
            for (Document document : this.documents) {
                if (document.getName().equals(name)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Appends without sorting or checking for duplicates. addMetaResource works the same way.
     */
    public void addMetaDocument(String document) {
        this.metaDocuments.add(document);
    }

    public void addMetaResource(String resource) {
        this.metaResources.add(resource);
    }

    public LinkedList<String> getMetaDocuments() {
        return this.metaDocuments;
    }

    public LinkedList<String> getMetaResources() {
        return this.metaResources;
    }

    public void setGit(boolean isGit) {
        this.isGit = isGit;
    }

    public boolean isGit() {
        return isGit;
    }

    public void setValid(boolean isValid) {
        this.isValid = isValid;
    }

    public boolean isValid() {
        return isValid;
    }

    @Override
    public String toString() {
        return _name;
    }
}
