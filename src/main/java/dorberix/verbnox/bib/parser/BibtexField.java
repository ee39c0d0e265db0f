package dorberix.verbnox.bib.parser;

import java.util.List;

/**
 * A "name = value" pair of an entry; the value is kept as its tokens, spaces included. Only the
 * values are printed, so the name is not kept.
 */
public class BibtexField {
    private final List<ParseItemBib> values;

    public BibtexField(String name, List<ParseItemBib> values) {
        this.values = values;
    }

    public List<ParseItemBib> getValues() {
        return values;
    }
}
