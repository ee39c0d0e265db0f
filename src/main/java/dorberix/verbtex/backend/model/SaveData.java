package dorberix.verbtex.backend.model;

import java.util.List;

/**
 * The files field starts null, so set it before use.
 */
public class SaveData {
    public List<TextData> files = null;
}
