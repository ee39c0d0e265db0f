/*
 * Wraps IRemote.addDocument as a background step: one CreateDocumentData goes in, and the server's
 * CreateDocumentResult comes back in a Result.
 */
package dorberix.verbtex.backend.task.remote;

import dorberix.verbtex.backend.IRemote;
import dorberix.verbtex.backend.Result;
import dorberix.verbtex.backend.model.CreateDocumentData;
import dorberix.verbtex.backend.model.CreateDocumentResult;
import dorberix.verbtex.backend.task.BaseAsyncTask;
import dorberix.verbtex.common.exception.ApplicationException;
import dorberix.verbtex.common.exception.ConnectException;

/**
 * Creates one document in the current cloud project. The server's result is returned unchanged.
 */
public class AddDocumentRemoteTask extends BaseAsyncTask<CreateDocumentData, CreateDocumentResult> {

    private final IRemote remote;

    public AddDocumentRemoteTask(IRemote remote) {
        this.remote = remote;
    }

    @Override
    protected Result<CreateDocumentResult> doAsync(CreateDocumentData[] data) throws ApplicationException,
            ConnectException {
        // An empty or longer array fails before the server is contacted.
        if (data.length != 1) {
            throw new ApplicationException("[doAsync] Please provide exactly 1 document to add.");
        }
        // The result's status, new id and name are passed on unchecked, so callers must test
        // status themselves.
        return new Result<>(remote.addDocument(data[0]));
    }
}
