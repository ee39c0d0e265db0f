package dorberix.verbtex.backend.task.remote;

import dorberix.verbtex.backend.IRemote;
import dorberix.verbtex.backend.Result;
import dorberix.verbtex.backend.model.RemoveCollaboratedShareData;
import dorberix.verbtex.backend.model.StatusResult;
import dorberix.verbtex.backend.task.BaseAsyncTask;
import dorberix.verbtex.common.exception.ApplicationException;
import dorberix.verbtex.common.exception.ConnectException;

/**
 * Ends the user's collaboration on another user's project. The server's result is returned
 * unchanged.
 */
public class RemoveCollaboratedShareRemoteTask extends BaseAsyncTask<RemoveCollaboratedShareData, StatusResult> {

    private final IRemote remote;

    public RemoveCollaboratedShareRemoteTask(IRemote remote) {
        this.remote = remote;
    }

    @Override
    protected Result<StatusResult> doAsync(RemoveCollaboratedShareData[] data) throws ApplicationException,
            ConnectException {
        if (data.length != 1) {
            throw new ApplicationException("[doAsync] Please provide exactly 1 share to remove.");
        }
        return new Result<>(remote.removeCollaboratedShare(data[0]));
    }
}
