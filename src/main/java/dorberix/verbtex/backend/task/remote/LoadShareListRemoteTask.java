/*
 * Wraps IRemote.loadShareList as a background step: one ShareListData goes in, and the server's
 * ShareListResult comes back in a Result.
 */
package dorberix.verbtex.backend.task.remote;

import dorberix.verbtex.backend.IRemote;
import dorberix.verbtex.backend.Result;
import dorberix.verbtex.backend.model.ShareListData;
import dorberix.verbtex.backend.model.ShareListResult;
import dorberix.verbtex.backend.task.BaseAsyncTask;
import dorberix.verbtex.common.exception.ApplicationException;
import dorberix.verbtex.common.exception.ConnectException;

/**
 * Loads the collaborators of one cloud project. The server's result is returned unchanged.
 */
public class LoadShareListRemoteTask extends BaseAsyncTask<ShareListData, ShareListResult> {

    private final IRemote remote;

    public LoadShareListRemoteTask(IRemote remote) {
        this.remote = remote;
    }

    @Override
    protected Result<ShareListResult> doAsync(ShareListData[] data) throws ApplicationException, ConnectException {
        // An empty or longer array fails before the server is contacted.
        if (data.length != 1) {
            throw new ApplicationException("[doAsync] Please provide exactly 1 project.");
        }
        // The status is not checked here, so callers must test it before reading the resources.
        return new Result<>(remote.loadShareList(data[0]));
    }
}
