package dorberix.verbtex.backend.task.remote;

import dorberix.verbtex.backend.IRemote;
import dorberix.verbtex.backend.Result;
import dorberix.verbtex.backend.model.RemoveOwnedShareData;
import dorberix.verbtex.backend.model.StatusResult;
import dorberix.verbtex.backend.task.BaseAsyncTask;
import dorberix.verbtex.common.exception.ApplicationException;
import dorberix.verbtex.common.exception.ConnectException;

/**
 * Removes one collaborator from a project the user owns. The server's result is returned
 * unchanged.
 */
public class RemoveOwnedShareRemoteTask extends BaseAsyncTask<RemoveOwnedShareData, StatusResult> {

    private final IRemote remote;

    public RemoveOwnedShareRemoteTask(IRemote remote) {
        this.remote = remote;
    }

    @Override
    protected Result<StatusResult> doAsync(RemoveOwnedShareData[] data) throws ApplicationException,
            ConnectException {
        if (data.length != 1) {
            throw new ApplicationException("[doAsync] Please provide exactly 1 share to remove.");
        }
        return new Result<>(remote.removeOwnedShare(data[0]));
    }
}
