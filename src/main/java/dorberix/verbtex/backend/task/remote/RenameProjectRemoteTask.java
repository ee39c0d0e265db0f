package dorberix.verbtex.backend.task.remote;

import dorberix.verbtex.backend.IRemote;
import dorberix.verbtex.backend.Result;
import dorberix.verbtex.backend.model.RenameProjectData;
import dorberix.verbtex.backend.model.StatusResult;
import dorberix.verbtex.backend.task.BaseAsyncTask;
import dorberix.verbtex.common.exception.ApplicationException;
import dorberix.verbtex.common.exception.ConnectException;

/**
 * Renames one cloud project. The server's result is returned unchanged.
 */
public class RenameProjectRemoteTask extends BaseAsyncTask<RenameProjectData, StatusResult> {

    private final IRemote remote;

    public RenameProjectRemoteTask(IRemote remote) {
        this.remote = remote;
    }

    @Override
    protected Result<StatusResult> doAsync(RenameProjectData[] data) throws ApplicationException, ConnectException {
        if (data.length != 1) {
            throw new ApplicationException("[doAsync] Please provide exactly 1 project to rename.");
        }
        return new Result<>(remote.renameProject(data[0]));
    }
}
