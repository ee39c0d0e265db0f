/*
 * Runs the remote feedback call in BaseAsyncTask's doAsync and wraps the server's StatusResult in
 * a Result without changing it.
 */
package dorberix.verbtex.backend.task;

import dorberix.verbtex.backend.IRemote;
import dorberix.verbtex.backend.Result;
import dorberix.verbtex.backend.model.SendFeedbackData;
import dorberix.verbtex.backend.model.StatusResult;
import dorberix.verbtex.common.exception.ApplicationException;
import dorberix.verbtex.common.exception.ConnectException;

/**
 * Sends one feedback message to the server.
 */
public class SendFeedbackTask extends BaseAsyncTask<SendFeedbackData, StatusResult> {

    private final IRemote remote;

    public SendFeedbackTask(IRemote remote) {
        this.remote = remote;
    }

    @Override
    protected Result<StatusResult> doAsync(SendFeedbackData[] data) throws ApplicationException, ConnectException {
        // Exactly one item is accepted. An empty or longer array raises ApplicationException
        // before any remote call is made.
        if (data.length != 1) {
            throw new ApplicationException("[doAsync] Please provide exactly 1 feedback.");
        }
        // The status inside is not checked here, so callers must read it.
        return new Result<>(remote.sendFeedback(data[0]));
    }
}
