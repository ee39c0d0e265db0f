/*
 * Remote project that adds an owner and three display format strings, and builds its list label
 * from the share state and permission. Only Shared and Collaborated projects get a suffix, and any
 * other state shows just the name.
 */
package dorberix.verbtex.domain.remote;

import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.domain.ProjectBase;
import dorberix.verbtex.domain.ProjectPermission;
import dorberix.verbtex.domain.ProjectState;

public class RemoteProject extends ProjectBase {
    private static final long serialVersionUID = -5898941308918378791L;
    /**
     * Starts as the empty-string constant until setOwner is called, and it is formatted into the
     * collaborated labels.
     */
    private String _owner = Constant.CHARACTER_EMPTY;
    private String sharedInBraces;
    private String byReadOnlyInBraces;
    private String byInBraces;

    public RemoteProject() {
    }

    public RemoteProject(long id, String name, ProjectState state, ProjectPermission permission) {
        super(id, name);
        this._state = state;
        this._permission = permission;
    }

    public void setProjectState(ProjectState state) {
        this._state = state;
    }

    public void setOwner(String owner) {
        this._owner = owner;
    }

    /**
     * Must be called before toString runs on a Shared or Collaborated project. Otherwise "null" is
     * appended for Shared, or String.format gets a null format and throws.
     */
    public void setStrings(String sharedInBraces, String byReadOnlyInBraces, String byInBraces) {
        this.sharedInBraces = sharedInBraces;
        this.byReadOnlyInBraces = byReadOnlyInBraces;
        this.byInBraces = byInBraces;
    }

    @Override
    public String toString() {
        String str = Constant.CHARACTER_EMPTY;

        // Shared appends a space and sharedInBraces unchanged, with no owner formatted in.
        if (_state == ProjectState.Shared) {
            str = Constant.CHARACTER_WHITESPACE + sharedInBraces;
        } else if (_state == ProjectState.Collaborated) {
            if (_permission == ProjectPermission.ReadOnly) {
                // The owner fills the format's placeholder. For example, a format "(by %s)" with
                // owner "owner1" yields name + " (by owner1)". A writable collaborator uses
                // byInBraces the same way.
                str = Constant.CHARACTER_WHITESPACE + String.format(byReadOnlyInBraces, _owner);
            } else {
                str = Constant.CHARACTER_WHITESPACE + String.format(byInBraces, _owner);
            }
        }

        return _name + str;
    }
}
