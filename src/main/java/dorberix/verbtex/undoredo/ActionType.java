package dorberix.verbtex.undoredo;

/**
 * Kind of a text change, used to decide whether it merges with the previous EditItem.
 */
public enum ActionType {
    NONE,
    INSERT,
    DELETE,
    PASTE
}
