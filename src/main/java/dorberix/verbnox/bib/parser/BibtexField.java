package dorberix.verbnox.bib.parser;

import java.util.List;

/**
 * A "name = value" pair of an entry; the value is kept as its tokens, spaces included.
 */
public class BibtexField {
    private final String name;
    private final List<ParseItemBib> values;

    public BibtexField(String name, List<ParseItemBib> values) {
        this.name = name;
        this.values = values;
    }

    public String getName() {
        return name;
    }

    public List<ParseItemBib> getValues() {
        return values;
    }
}
