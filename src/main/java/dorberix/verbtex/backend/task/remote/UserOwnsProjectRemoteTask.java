package dorberix.verbtex.backend.task.remote;

import dorberix.verbtex.backend.IRemote;
import dorberix.verbtex.backend.Result;
import dorberix.verbtex.backend.model.StatusResult;
import dorberix.verbtex.backend.model.UserOwnsProjectData;
import dorberix.verbtex.backend.task.BaseAsyncTask;
import dorberix.verbtex.common.exception.ApplicationException;
import dorberix.verbtex.common.exception.ConnectException;

/**
 * Asks whether the user owns one cloud project: STATUS_OK if so, otherwise
 * STATUS_PROJECT_USER_DOESNT_OWN_PROJECT. The server's result is returned unchanged.
 */
public class UserOwnsProjectRemoteTask extends BaseAsyncTask<UserOwnsProjectData, StatusResult> {

    private final IRemote remote;

    public UserOwnsProjectRemoteTask(IRemote remote) {
        this.remote = remote;
    }

    @Override
    protected Result<StatusResult> doAsync(UserOwnsProjectData[] data) throws ApplicationException,
            ConnectException {
        if (data.length != 1) {
            throw new ApplicationException("[doAsync] Please provide exactly 1 project.");
        }
        return new Result<>(remote.userOwnsProject(data[0]));
    }
}
