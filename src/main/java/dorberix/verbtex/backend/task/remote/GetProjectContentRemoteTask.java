/*
 * Loads a project's full contents from the server into the given ProjectBase. It switches the
 * server's current project, replaces the project's documents with the server's resource list, then
 * fetches text and timestamp for each document file. getResources and loadText take no project id
 * and are called only after the switch has succeeded. Any failed step throws ApplicationException;
 * the result carries no value, and the loaded data lives in the passed project.
 */
package dorberix.verbtex.backend.task.remote;

import dorberix.verbtex.backend.IRemote;
import dorberix.verbtex.backend.model.ChangeProjectData;
import dorberix.verbtex.backend.model.ResourceData;
import dorberix.verbtex.backend.model.ResourceListResult;
import dorberix.verbtex.backend.model.StatusResult;
import dorberix.verbtex.backend.model.TexTextData;
import dorberix.verbtex.backend.model.TextResult;
import dorberix.verbtex.backend.task.BaseAsyncTask;
import dorberix.verbtex.common.exception.ApplicationException;
import dorberix.verbtex.common.exception.ConnectException;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.VelaraUtility;
import dorberix.verbtex.domain.Document;
import dorberix.verbtex.domain.ProjectBase;

public class GetProjectContentRemoteTask extends BaseAsyncTask<ProjectBase, Void> {

    private final IRemote remote;

    public GetProjectContentRemoteTask(IRemote remote) {
        this.remote = remote;
    }

    @Override
    protected dorberix.verbtex.backend.Result<Void> doAsync(ProjectBase[] data) throws ApplicationException,
            ConnectException {
        if (data.length != 1) {
            throw new ApplicationException("[doAsync] Please provide exactly 1 project to load.");
        }

        ProjectBase projectBase = data[0];

        ChangeProjectData changeData = new ChangeProjectData();
        changeData.project = "" + projectBase.getId();
        StatusResult statusResult = remote.switchProject(changeData);

        // A null switch result is treated as a failed project change.
        if (statusResult == null) {
            throw new ApplicationException("[doAsync] Could not change project.");
        }

        // The "same project" status counts as success, so reloading the current project still goes
        // ahead.
        if (!statusResult.status.equals(Constant.STATUS_OK)
                && !statusResult.status.equals(Constant.STATUS_PROJECT_CHANGE_IS_THE_SAME)) {
            throw new ApplicationException("[doAsync] Could not change project.", statusResult.status);
        }

        // Cleared only after a successful switch, so a failed switch leaves the old documents in
        // place; a later failure leaves the project empty or partly loaded.
        projectBase.clear();

        ResourceListResult result = remote.getResources();

        // Only the status is checked for null here, not the result object itself.
        if (result.status == null) {
            throw new ApplicationException("[doAsync] Could not load documents.");
        }
        if (!result.status.equals(Constant.STATUS_OK)) {
            throw new ApplicationException("[doAsync] Could not load resources.", result.status);
        }

        // Add documents to project object
        for (ResourceData rd : result.resources) {
            projectBase.addDocument(VelaraUtility.createDocument(rd));
        }

        // Read text of all files
        for (Document document : projectBase.getDocuments()) {
            // Resources rejected by isDocumentFile are kept in the project but get no text.
            if (!VelaraUtility.isDocumentFile(document)) {
                continue;
            }

            TexTextData textData = new TexTextData();
            textData.document = "" + document.getId();
            TextResult textResult = remote.loadText(textData);

            if (textResult.status == null) {
                throw new ApplicationException("[doAsync] Could not load text.");
            }
            if (!textResult.status.equals(Constant.STATUS_OK)) {
                throw new ApplicationException("[doAsync] Could not change project.", textResult.status);
            }

            document.setText(textResult.text);
            // The stored timestamp is sent back with the text by SaveProjectRemoteTask when
            // saving.
            document.setTimestamp(textResult.timestamp);
        }

        return new dorberix.verbtex.backend.Result<>(null);
    }
}
