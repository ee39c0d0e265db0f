package dorberix.verbtex.frontend.widget;

/**
 * This class describes the type of the element.
 */
public enum EditorOutlineSectionType {
    /**
     * Lowercase names are used exactly as written by name() and valueOf().
     */
    folder, alert, searchInFiles
}
