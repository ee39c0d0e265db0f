/*
 * Fetches each document's text with one remote call per document and writes the text and timestamp
 * back into that Document. Callers therefore read the results from the objects they passed in.
 */
package dorberix.verbtex.backend.task.remote;

import dorberix.verbtex.backend.IRemote;
import dorberix.verbtex.backend.Result;
import dorberix.verbtex.backend.model.TexTextData;
import dorberix.verbtex.backend.model.TextResult;
import dorberix.verbtex.backend.task.BaseAsyncTask;
import dorberix.verbtex.common.exception.ApplicationException;
import dorberix.verbtex.common.exception.ConnectException;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.domain.Document;

/**
 * Loads text and timestamp of the given documents of the current cloud project into them.
 */
public class GetDocumentContentRemoteTask extends BaseAsyncTask<Document, Void> {

    private final IRemote remote;

    public GetDocumentContentRemoteTask(IRemote remote) {
        this.remote = remote;
    }

    @Override
    protected Result<Void> doAsync(Document[] documents) throws ApplicationException, ConnectException {
        // An empty array makes no calls and succeeds. A failure stops the loop, leaving earlier
        // documents updated and later ones unchanged.
        for (Document document : documents) {
            TexTextData textData = new TexTextData();
            // The numeric id is sent as a string, so id 42 becomes "42".
            textData.document = "" + document.getId();
            TextResult textResult = remote.loadText(textData);

            // The missing status is tested first so that equals below is never called on null.
            if (textResult.status == null) {
                throw new ApplicationException("[doAsync] Could not load text.");
            }
            if (!textResult.status.equals(Constant.STATUS_OK)) {
                // The non-OK status code is passed along with the exception.
                throw new ApplicationException("[doAsync] Could not load text.", textResult.status);
            }

            // Text and timestamp are set together so the timestamp matches the text that was
            // loaded.
            document.setText(textResult.text);
            document.setTimestamp(textResult.timestamp);
        }

        // The results are written into the passed documents; nothing is returned.
        return new Result<>((Void) null);
    }
}
