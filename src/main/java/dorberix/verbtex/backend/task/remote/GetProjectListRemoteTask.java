/*
 * Builds a name-sorted list of every project the user can see on the server: their own from
 * getProjectList and those shared with them from loadSharedProjectList. Each entry becomes a
 * RemoteProject with a state, a permission and three localized label strings read from the
 * context. Own projects are writable; shared-with-me projects take read-only from the server flag
 * and record their owner when one is given. A non-OK status from either call, or a collected
 * context, throws ApplicationException, so no partial list is ever returned.
 */
package dorberix.verbtex.backend.task.remote;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Vector;

import dorberix.verbtex.R;
import dorberix.verbtex.backend.IRemote;
import dorberix.verbtex.backend.Remote;
import dorberix.verbtex.backend.model.ShareableResourceData;
import dorberix.verbtex.backend.model.ShareableResourceListResult;
import dorberix.verbtex.backend.task.BaseAsyncTask;
import dorberix.verbtex.common.exception.ApplicationException;
import dorberix.verbtex.common.exception.ConnectException;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.ProjectNameComparator;
import dorberix.verbtex.domain.ProjectBase;
import dorberix.verbtex.domain.ProjectPermission;
import dorberix.verbtex.domain.ProjectState;
import dorberix.verbtex.domain.remote.RemoteProject;

public class GetProjectListRemoteTask extends BaseAsyncTask<Void, Vector<ProjectBase>> {

    private final IRemote remote;
    private final WeakReference<Context> contextWeak;

    public GetProjectListRemoteTask(Context context) {
        super();
        this.contextWeak = new WeakReference<>(context);
        this.remote = Remote.getInstance(context);
    }

    @Override
    protected dorberix.verbtex.backend.Result<Vector<ProjectBase>> doAsync(Void[] data) throws ApplicationException,
            ConnectException {
        Context context = contextWeak.get();
        if (context == null) {
            // A collected context is an error here rather than an empty list, because the label
            // strings need it.
            throw new ApplicationException("[doAsync] Context is not set.");
        }

        Vector<ProjectBase> remoteProjectList = new Vector<>();

        ShareableResourceListResult result = remote.getProjectList();
        String status = result.status;

        // The own-project status is checked before its resources are read.
        if (!status.equals(Constant.STATUS_OK)) {
            throw new ApplicationException("[doAsync] Could not load projects.", status);
        }

        for (ShareableResourceData p : result.resources) {
            long id = p.getId();

            // own project cannot be owned by someone
            ProjectState state = (p.isShared && p.ownedBy == null) ? ProjectState.Shared : ProjectState.NotShared;
            RemoteProject rp = new RemoteProject(id, p.getName(), state, ProjectPermission.Writable);
            // Every entry gets the same three localized strings from the context.
            rp.setStrings(context.getString(R.string.sharedInBraces), context.getString(R.string.byReadOnlyInBraces), context.getString(R.string.byInBraces));

            remoteProjectList.add(rp);
        }

        ShareableResourceListResult collaborationListResult = remote.loadSharedProjectList();
        status = collaborationListResult.status;
        if (!status.equals(Constant.STATUS_OK)) {
            throw new ApplicationException("[doAsync] Could not load shared projects.", status);
        }

        for (ShareableResourceData s : collaborationListResult.resources) {
            // Read-only comes from the server flag; otherwise the collaborator can write.
            ProjectPermission permission = s.isReadOnly ? ProjectPermission.ReadOnly : ProjectPermission.Writable;
            RemoteProject rp = new RemoteProject(s.getId(), s.getName(), ProjectState.Collaborated, permission);
            rp.setStrings(context.getString(R.string.sharedInBraces), context.getString(R.string.byReadOnlyInBraces), context.getString(R.string.byInBraces));

            // The owner is set only when the server supplies one.
            if (s.ownedBy != null) {
                rp.setOwner(s.ownedBy);
            }

            remoteProjectList.add(rp);
        }

        // Sorting happens after both lists are merged, so own and collaborated projects appear
        // interleaved in the order ProjectNameComparator defines.
        remoteProjectList.sort(new ProjectNameComparator());

        return new dorberix.verbtex.backend.Result<>(remoteProjectList);
    }
}
