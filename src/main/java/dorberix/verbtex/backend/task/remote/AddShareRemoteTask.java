/*
 * Wraps IRemote.addShare as a background step: one AddShareData goes in, and the server's
 * AddShareResult comes back in a Result.
 */
package dorberix.verbtex.backend.task.remote;

import dorberix.verbtex.backend.IRemote;
import dorberix.verbtex.backend.Result;
import dorberix.verbtex.backend.model.AddShareData;
import dorberix.verbtex.backend.model.AddShareResult;
import dorberix.verbtex.backend.task.BaseAsyncTask;
import dorberix.verbtex.common.exception.ApplicationException;
import dorberix.verbtex.common.exception.ConnectException;

/**
 * Shares one cloud project with another user. The server's result is returned unchanged.
 */
public class AddShareRemoteTask extends BaseAsyncTask<AddShareData, AddShareResult> {

    private final IRemote remote;

    public AddShareRemoteTask(IRemote remote) {
        this.remote = remote;
    }

    @Override
    protected Result<AddShareResult> doAsync(AddShareData[] data) throws ApplicationException, ConnectException {
        if (data.length != 1) {
            // An empty or longer array fails before the server is contacted.
            throw new ApplicationException("[doAsync] Please provide exactly 1 share to add.");
        }
        // The status is not checked here, so a refused share still arrives as a normal result.
        return new Result<>(remote.addShare(data[0]));
    }
}
