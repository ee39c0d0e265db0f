/*
 * Creates an empty document inside a local project's folder on a background task. It makes the
 * subfolder if it is missing and creates the file only if it does not already exist. It then fills
 * the file with template text and reads it back as a `Document`. Expected problems come back as a
 * status in the result, while a missing context or wrong input count are thrown as
 * `ApplicationException`.
 */
package dorberix.verbtex.backend.task.local;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import dorberix.verbtex.VelaraApplication;
import dorberix.verbtex.backend.model.local.CreateDocumentLocalData;
import dorberix.verbtex.backend.model.local.CreateDocumentLocalResult;
import dorberix.verbtex.backend.task.BaseAsyncTask;
import dorberix.verbtex.common.exception.ApplicationException;
import dorberix.verbtex.common.utility.AppFile;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.Filesystem;
import dorberix.verbtex.common.utility.IFilesystem;
import dorberix.verbtex.common.utility.VelaraUtility;
import dorberix.verbtex.domain.Document;
import dorberix.verbtex.domain.DocumentType;
import dorberix.verbtex.domain.local.LocalProject;

public class AddDocumentLocalTask extends BaseAsyncTask<CreateDocumentLocalData, CreateDocumentLocalResult> {
    private WeakReference<Context> contextWeak;
    private IFilesystem filesystem;

    public AddDocumentLocalTask(Context context) {
        this.contextWeak = new WeakReference<>(context);
        filesystem = new Filesystem(context);
    }

    @Override
    protected dorberix.verbtex.backend.Result<CreateDocumentLocalResult> doAsync(CreateDocumentLocalData[] createDocumentLocalData) throws IOException, ApplicationException {
        Context c = contextWeak.get();

        if (c == null) {
            throw new ApplicationException("[doAsync] Context is not set.");
        }

        // Exactly one creation request is handled per run; zero or several are rejected.
        if (createDocumentLocalData.length != 1) {
            throw new ApplicationException("[doAsync] Please provide exactly 1 document to add.");
        }

        CreateDocumentLocalData document = createDocumentLocalData[0];
        LocalProject project = (LocalProject) document.project;
        String documentName = document.name;
        String folderName = document.subfolder;

        // The subfolder is joined to the project path as a string. For example, project dir `/x/p`
        // with subfolder `chapters` gives `/x/p/chapters`; an empty subfolder resolves to the
        // project dir itself.
        File subfolder = new File(project.getPath().getAbsolutePath() + File.separator + folderName);
        // A plain file already sits where the folder should go, so no document can be placed under
        // it.
        if (subfolder.exists() && !subfolder.isDirectory()) {
            CreateDocumentLocalResult result = new CreateDocumentLocalResult();
            result.status = Constant.STATUS_DOCUMENT_EXISTS;
            return new dorberix.verbtex.backend.Result<>(result);
        } else if (!subfolder.exists()) {
            // `mkdirs` returning false is reported as an invalid name, because the path could not
            // be created.
            if (!subfolder.mkdirs()) {
                CreateDocumentLocalResult result = new CreateDocumentLocalResult();
                result.status = Constant.STATUS_DOCUMENT_INVALID_NAME;
                return new dorberix.verbtex.backend.Result<>(result);
            }
        }

        File file = new File(subfolder.getAbsolutePath() + File.separator + documentName);

        // `createNewFile` returns false if the file already exists, which is reported as
        // document-exists. It is not called at all when the app directory is null.
        if (AppFile.getAppDir(VelaraApplication.getAppContext()) != null && file.createNewFile()) {
            // Write template text to file
            VelaraUtility.writeNewDocumentTemplateText(file, c);

            DocumentType type = VelaraUtility.getDocumentType(file.getName());
            Document newDocument = new Document(-1, file.getAbsolutePath(), type);
            // Reads the freshly written template back through the filesystem helper so the
            // returned document carries its text.
            String text = filesystem.getText(newDocument.getName());

            if (text != null) {
                newDocument.setText(text);

                CreateDocumentLocalResult result = new CreateDocumentLocalResult();
                result.status = Constant.STATUS_OK;
                result.document = newDocument;
                return new dorberix.verbtex.backend.Result<>(result);
            } else {
                CreateDocumentLocalResult result = new CreateDocumentLocalResult();
                result.status = Constant.STATUS_DOCUMENT_INVALID_NAME;
                return new dorberix.verbtex.backend.Result<>(result);
            }
        } else {
            // App directory not available or file could not be created
            CreateDocumentLocalResult result = new CreateDocumentLocalResult();
            result.status = Constant.STATUS_DOCUMENT_EXISTS;
            return new dorberix.verbtex.backend.Result<>(result);
        }
    }
}
