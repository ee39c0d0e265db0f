/*
 * Holds a list of editor locations, created empty so items can be appended without a null check.
 */
package dorberix.verbtex.frontend.fragment;

import java.util.ArrayList;
import java.util.List;

public class EditorLocationContainer {
    public List<EditorLocationInfo> items = new ArrayList<>();
}
