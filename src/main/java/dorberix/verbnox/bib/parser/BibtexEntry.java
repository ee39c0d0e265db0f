/*
 * Holds one parsed BibTeX entry: the type and reference key, fixed at construction, and a field
 * list that starts empty.
 */
package dorberix.verbnox.bib.parser;

import java.util.ArrayList;
import java.util.List;

public class BibtexEntry {
    public int number=0;
    private final String type;
    private final String reference;
    /**
     * Left public so BibtexParser can append each field directly.
     */
    public List<BibtexField> fields;

    public BibtexEntry(String type, String reference) {
        this.type = type;
        this.reference = reference;
        this.fields = new ArrayList<BibtexField>();
    }

    public String getType(){
        return this.type;
    }

    public String getReference(){
        return this.reference;
    }

}
