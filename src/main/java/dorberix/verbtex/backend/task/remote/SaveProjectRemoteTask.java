/*
 * Sends the text of each document file in one project to the server as a single save request and
 * returns the server's SaveResult unchanged. Only documents accepted by isDocumentFile are
 * included, each with its id as a string, its text and its timestamp. ConnectException and other
 * failures from remote.save are not caught here and leave doAsync.
 */
package dorberix.verbtex.backend.task.remote;

import java.util.ArrayList;

import dorberix.verbtex.backend.IRemote;
import dorberix.verbtex.backend.model.SaveData;
import dorberix.verbtex.backend.model.SaveResult;
import dorberix.verbtex.backend.model.TextData;
import dorberix.verbtex.backend.task.BaseAsyncTask;
import dorberix.verbtex.common.exception.ApplicationException;
import dorberix.verbtex.common.exception.ConnectException;
import dorberix.verbtex.common.utility.VelaraUtility;
import dorberix.verbtex.domain.Document;
import dorberix.verbtex.domain.ProjectBase;

public class SaveProjectRemoteTask extends BaseAsyncTask<ProjectBase, SaveResult> {

    private final IRemote remote;

    public SaveProjectRemoteTask(IRemote remote) {
        super();
        this.remote = remote;
    }

    @Override
    protected dorberix.verbtex.backend.Result<SaveResult> doAsync(ProjectBase[] data) throws ApplicationException,
            ConnectException {
        if (data.length != 1) {
            throw new ApplicationException("[doAsync] Please provide exactly 1 project to save.");
        }

        ProjectBase projectBase = data[0];

        SaveData saveData = new SaveData();
        // Starts empty; if the project has no document files, the request is still sent with an
        // empty list.
        saveData.files = new ArrayList<>();

        for (Document document : projectBase.getDocuments()) {
            if (VelaraUtility.isDocumentFile(document)) {
                TextData textData = new TextData();
                textData.id = "" + document.getId();
                textData.text = document.getText();
                // This is the timestamp set when GetProjectContentRemoteTask loaded the text,
                // returned to the server along with the edited text.
                textData.timestamp = document.getTimestamp();
                saveData.files.add(textData);
            }

        }
        // A single call carries every file, so all documents are saved in one request rather than
        // one call per file.
        SaveResult saveResult = remote.save(saveData);

        return new dorberix.verbtex.backend.Result<>(saveResult);
    }
}
