/*
 * Deletes a document's file by treating the document's name as a file path, and reports STATUS_OK
 * only when the delete succeeds.
 */
package dorberix.verbtex.backend.task.local;

import java.io.File;

import dorberix.verbtex.backend.Result;
import dorberix.verbtex.backend.model.StatusResult;
import dorberix.verbtex.backend.task.BaseAsyncTask;
import dorberix.verbtex.common.exception.ApplicationException;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.domain.Document;

/**
 * Deletes the file of one local document. Local document names are absolute paths.
 */
public class RemoveDocumentLocalTask extends BaseAsyncTask<Document, StatusResult> {

    @Override
    protected Result<StatusResult> doAsync(Document[] data) throws ApplicationException {
        // No file is touched unless exactly one document is given.
        if (data.length != 1) {
            throw new ApplicationException("[doAsync] Please provide exactly 1 document to remove.");
        }

        File file = new File(data[0].getName());
        // File.delete returns false instead of throwing when the file is missing or cannot be
        // removed. That case is turned into an ApplicationException naming the absolute path.
        if (!file.delete()) {
            throw new ApplicationException("[doAsync] Could not remove " + file.getAbsolutePath() + ".");
        }

        StatusResult result = new StatusResult();
        result.status = Constant.STATUS_OK;
        return new Result<>(result);
    }
}
