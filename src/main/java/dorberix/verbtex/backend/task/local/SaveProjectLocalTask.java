/*
 * Saves a project's editable documents to local storage on a background task and marks each saved
 * file as modified for cloud synchronization. doAsync takes exactly one project and writes each
 * editable document's text through the Filesystem built from the constructor's context. When both
 * the app directory and a syncer exist, it then passes the syncer the document's path relative to
 * the local place directory. The result starts as not OK and becomes OK only after the loop
 * finishes, so the first failed write returns at once and leaves later documents unsaved.
 */
package dorberix.verbtex.backend.task.local;

import android.content.Context;

import java.io.File;
import java.lang.ref.WeakReference;

import dorberix.verbtex.VelaraApplication;
import dorberix.verbtex.backend.model.SaveResult;
import dorberix.verbtex.backend.task.BaseAsyncTask;
import dorberix.verbtex.common.exception.ApplicationException;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.AppFile;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.Filesystem;
import dorberix.verbtex.common.utility.IFilesystem;
import dorberix.verbtex.common.utility.VelaraUtility;
import dorberix.verbtex.domain.Document;
import dorberix.verbtex.domain.ProjectBase;
import dorberix.verbtex.service.CloudSynchronizerFactory;
import dorberix.verbtex.service.ISyncer;

public class SaveProjectLocalTask extends BaseAsyncTask<ProjectBase, SaveResult> {

    private final static ILogger logger = LogManager.getLogger();
    private final IFilesystem filesystem;
    /**
     * Held weakly; if the context has been collected by the time doAsync runs, the task returns a
     * not-OK result without saving anything.
     */
    private final WeakReference<Context> contextWeak;

    public SaveProjectLocalTask(Context context) {
        super();
        this.filesystem = new Filesystem(context);
        contextWeak = new WeakReference<>(context);
    }

    @Override
    protected dorberix.verbtex.backend.Result<SaveResult> doAsync(ProjectBase[] data) throws ApplicationException {
        if (data.length != 1) {
            throw new ApplicationException("[doAsync] Please provide exactly 1 project to save.");
        }

        ProjectBase projectBase = data[0];

        SaveResult result = new SaveResult();
        // Not OK by default, so every early return below reports failure without setting the
        // status again.
        result.status = Constant.STATUS_NOK;

        Context context = contextWeak.get();
        if (context == null) {
            return new dorberix.verbtex.backend.Result<>(result);
        }

        // May be null; saving still goes ahead, only the cloud marking below is skipped.
        ISyncer syncer = CloudSynchronizerFactory.getSynchronizer(context);

        for (Document document : projectBase.getDocuments()) {
            if (VelaraUtility.isDocumentEditable(document.getName())) {
                if (!this.filesystem.saveText(document.getName(), document.getText())) {
                    result.status = Constant.STATUS_NOK;
                    return new dorberix.verbtex.backend.Result<>(result);
                }

                // Save was OK => update cloud file as modified
                File appDir = AppFile.getAppDir(VelaraApplication.getAppContext());
                // A missing app directory or syncer only skips the cloud marking; the local write
                // already succeeded, so the loop moves on to the next document.
                if (appDir == null || syncer == null) {
                    continue;
                }

                File localPlace = new File(appDir.getAbsolutePath() + File.separator + Constant.PLACE_LOCAL);
                // The prefix length plus one also drops the separator: if the local place
                // directory is /x/p (length 4), a document named /x/p/ch/a.tex is reported as
                // ch/a.tex. Document names are expected to be absolute paths under this directory.
                int localPathLength = localPlace.getAbsolutePath().length();

                // strip the local place directory prefix from the file path
                syncer.setModified(document.getName().substring(localPathLength + 1));
            } else {
                // Non-editable documents are logged and skipped, and do not count as a failure.
                logger.info("[doAsync] Ignore file: " + document.getName() + " for saving");
            }
        }

        result.status = Constant.STATUS_OK;
        return new dorberix.verbtex.backend.Result<>(result);
    }
}
