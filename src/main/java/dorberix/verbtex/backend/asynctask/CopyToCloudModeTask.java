/*
 * Zips the local-mode copy of a project and uploads the archive to the server with an
 * import-project command, wrapping the server's answer in a Result. The archive is written next to
 * the project folder, handed to an UploadFileTask as its single upload entry, and executed against
 * the stored place. If the app directory is missing, the result is STATUS_NOK. A null upload
 * result or any exception gives STATUS_NO_INTERNET_CONNECTION. Once the archive path has been set,
 * deletion of the archive is attempted on every exit path.
 */
package dorberix.verbtex.backend.asynctask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import dorberix.verbtex.VelaraApplication;
import dorberix.verbtex.backend.IRemote;
import dorberix.verbtex.backend.Result;
import dorberix.verbtex.backend.model.StatusResult;
import dorberix.verbtex.backend.model.VelaraUploadFileResult;
import dorberix.verbtex.backend.task.BaseAsyncTask;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.AppFile;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.Filesystem;
import dorberix.verbtex.common.utility.VelaraUtility;
import dorberix.verbtex.common.utility.Zipper;
import dorberix.verbtex.domain.UploadFileInformation;
import dorberix.verbtex.synctask.UploadFileTask;

/**
 * Task that copies the local project into the cloud mode by uploading a zip.
 */
public class CopyToCloudModeTask extends BaseAsyncTask<Void, StatusResult>
{
    private static final ILogger logger = LogManager.getLogger();

    private final IRemote remote;
    private final String projectName;
    private final String place;
    /**
     * Each task instance builds its own Zipper in the constructor and uses it once, in doAsync.
     */
    private final Zipper zipper;
    
    /**
     * Constructs a new {@link CopyToCloudModeTask}.
     *
     * @param remote {@link IRemote}.
     * @param projectName The name of the project.
     * @param place The place of the project.
     */
    public CopyToCloudModeTask(IRemote remote, String projectName, String place)
    {
        this.zipper = new Zipper();
        this.remote = remote;
        this.projectName = projectName;
        this.place = place;
    }

    @Override
    protected Result<StatusResult> doAsync(Void[] params)
    {
        // Declared outside the try so the finally block can see it; it stays null when the method
        // returns early for a missing app dir, so finally then skips deletion.
        File zippedProjectFile = null;
        try
        {
            logger.info("[doAsync] Import Local Mode project: " + projectName);

            final File appDir = AppFile.getAppDir(VelaraApplication.getAppContext());
            if (appDir == null)
            {
                logger.error("[doAsync] No app dir found.");
                final StatusResult status = new StatusResult();
                status.status = Constant.STATUS_NOK;
                return new Result<StatusResult>(status);
            }

            // For projectName "thesis" the folder is <appDir>/<PLACE_LOCAL>/thesis and the archive
            // is <appDir>/<PLACE_LOCAL>/thesis plus SUFFIX_ZIP, a sibling of the folder, so the
            // archive is not written inside the tree being zipped.
            File projectFile = new File(appDir.getAbsolutePath() + File.separator + Constant.PLACE_LOCAL + File.separator + projectName);
            zippedProjectFile = new File(projectFile.getParent() + File.separator + projectFile.getName() + Constant.SUFFIX_ZIP);
            // Folders listed in Filesystem.IGNORE_FOLDERS are left out of the archive.
            zipper.createZipFile(projectFile, zippedProjectFile, Filesystem.IGNORE_FOLDERS);

            // Upload the ZIP.
            final String command = VelaraUtility.isVelara() ? Constant.SERVER_CMD_VELARA_IMPORTPROJECT : Constant.SERVER_CMD_IMPORTPROJECT;
            // The command chosen above depends on VelaraUtility.isVelara(); the upload list holds
            // exactly one entry, the archive with an empty path, and is turned into the array
            // UploadFileTask takes.
            final List<UploadFileInformation> uploadFileInformations = new ArrayList<>();
            UploadFileInformation information = new UploadFileInformation();
            information.file = zippedProjectFile;
            information.path = "";
            uploadFileInformations.add(information);
            final UploadFileTask uploadFileTask = new UploadFileTask(uploadFileInformations.toArray(new UploadFileInformation[0]), command, remote);
            // A null upload result is reported to the caller as no internet connection rather than
            // as a generic failure.
            final VelaraUploadFileResult result = uploadFileTask.execute(place);
            if (result == null)
            {
                final StatusResult status = new StatusResult();
                status.status = Constant.STATUS_NO_INTERNET_CONNECTION;
                return new Result<>(status);
            }
            return new Result<>(result);
        }
        catch (Exception e)
        {
            // Zipping errors land here too, so every exception, not only network ones, is reported
            // as STATUS_NO_INTERNET_CONNECTION.
            logger.error(String.format("[doAsync] Could not upload file: %s", e.getMessage()));
            final StatusResult status = new StatusResult();
            status.status = Constant.STATUS_NO_INTERNET_CONNECTION;
            return new Result<>(status);
        }
        finally
        {
            // Runs after both the normal return and the exception return, so the temporary archive
            // is removed whether the upload worked or not.
            if (zippedProjectFile != null && zippedProjectFile.exists())
            {
                zippedProjectFile.delete();
            }
        }
    }
}
