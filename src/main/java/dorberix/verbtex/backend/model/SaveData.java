/*
 * The text files to save; the list is null until set.
 */
package dorberix.verbtex.backend.model;

import java.util.List;

public class SaveData {
    public List<TextData> files = null;
}
