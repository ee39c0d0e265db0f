package dorberix.verbtex.domain;

/**
 * Sharing state of a cloud project: not shared, shared by its owner, or shared with the user.
 */
public enum ProjectState {
    NotShared,
    Shared,
    Collaborated
}
