/*
 * Holds the error items reported for one named file after generation.
 */
package dorberix.verbtex.backend.model;

import java.util.List;

public class GenerateError {
    private final String file;
    private final List<GenerateErrorItem> items;

    public GenerateError(String file, List<GenerateErrorItem> items) {
        this.file = file;
        this.items = items;
    }

    public String getFile() {
        return file;
    }

    public List<GenerateErrorItem> getItems() {
        return items;
    }
}
