/*
 * Uploads a local project's files and then requests a PDF build from the server, all in one
 * background run. `doAsync` calls `publishProgress(0)` before uploading and `publishProgress(1)`
 * before generating. Each progress step replaces the wait dialog with a new one for that phase.
 * The task also observes its own upload task, turning byte counts into a percentage on the current
 * dialog. The dialog is dismissed and cleared when the task finishes or is cancelled.
 */
package dorberix.verbtex.backend.task.local;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import dorberix.verbtex.R;
import dorberix.verbtex.backend.IRemote;
import dorberix.verbtex.backend.Remote;
import dorberix.verbtex.backend.model.GeneratePdfData;
import dorberix.verbtex.backend.model.GeneratePdfResult;
import dorberix.verbtex.backend.model.StatusResult;
import dorberix.verbtex.backend.task.BaseAsyncTask;
import dorberix.verbtex.common.exception.ApplicationException;
import dorberix.verbtex.common.exception.ConnectException;
import dorberix.verbtex.common.exception.FileTooLargeException;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.IObserver;
import dorberix.verbtex.common.utility.Observable;
import dorberix.verbtex.common.utility.Validator;
import dorberix.verbtex.common.utility.VelaraUtility;
import dorberix.verbtex.domain.UploadFileInformation;
import dorberix.verbtex.synctask.UploadFileTask;

public class GeneratePdfLocalTask extends BaseAsyncTask<GeneratePdfData, GeneratePdfResult> implements IObserver {
    /**
     * Total size of all upload files, fixed in the constructor; it is the denominator for upload
     * progress.
     */
    private long overallFileSize;
    /**
     * Running sum of bytes reported by the upload observer.
     */
    private int uploadedBytes;
    private static final ILogger logger = LogManager.getLogger();

    /**
     * The currently shown wait dialog, or null before the first progress step and after the task
     * finishes or is cancelled.
     */
    private Dialog dialog;
    private WeakReference<Context> contextWeak;
    private IRemote remote;
    private UploadFileTask uploadFileTask;

    public GeneratePdfLocalTask(Context context, UploadFileInformation[] files) {
        this.overallFileSize = 0;
        this.uploadedBytes = 0;
        this.dialog = null;
        this.contextWeak = new WeakReference<>(context);
        this.remote = Remote.getInstance(context);
        this.uploadFileTask = new UploadFileTask(files, Constant.SERVER_CMD_UPLOADSTATELESS, this.remote);
        // Registering here means every chunk reported by the upload reaches `update` below.
        this.uploadFileTask.addObserver(this);

        // For example, files of 2048 and 1024 bytes give an `overallFileSize` of 3072.
        for(UploadFileInformation file : files) {
            this.overallFileSize += file.file.length();
        }
    }

    @Override
    protected dorberix.verbtex.backend.Result<GeneratePdfResult> doAsync(GeneratePdfData[] generatePdfDatas) throws ApplicationException {
        if (generatePdfDatas.length != 1) {
            throw new ApplicationException("[doAsync] Please provide exactly 1 data to generate.");
        }

        // The upload runs only when `overallFileSize` is above 0; otherwise the task goes straight
        // to the cancellation check.
        GeneratePdfData data = generatePdfDatas[0];

        // Do we have files to upload?
        if (overallFileSize > 0) {
            // Progress state 0: upload
            publishProgress(0);

            // Upload files
            try {
                StatusResult uploadResult = this.uploadFileTask.execute(Constant.PLACE_LOCAL);

                // Any non-OK upload status is passed through unchanged and generation is skipped.
                if (!uploadResult.status.equals(Constant.STATUS_OK)) {
                    GeneratePdfResult result = new GeneratePdfResult();
                    result.status = uploadResult.status;
                    return new dorberix.verbtex.backend.Result<>(result);
                }
            } catch (FileTooLargeException ftle) {
                GeneratePdfResult result = new GeneratePdfResult();
                result.status = Constant.STATUS_RESOURCE_FILE_TOO_BIG;
                result.file = ftle.getMessage();
                return new dorberix.verbtex.backend.Result<>(result);
            }
        }

        // Checked once, between upload and generation, so a cancel during the upload stops the
        // server build request.
        if (isCancelled()) {
            GeneratePdfResult result = new GeneratePdfResult();
            result.status = Constant.STATUS_TASK_CANCELED;
            return new dorberix.verbtex.backend.Result<>(result);
        }

        // Generate task (progress state 1)
        publishProgress(1);

        // The limit counts tex plus bib files; for example, 200 + 60 = 260 exceeds the pro cap of
        // 250. Non-pro users get the local limit from `getLimitFiles`.
        try {
            // Check limit
            if ((Validator.isProVersion() && data.tex.size() + data.bib.size() > 250) ||
                    (!Validator.isProVersion() && data.tex.size() + data.bib.size() > VelaraUtility.getLimitFiles(Constant.PLACE_LOCAL))) {
                GeneratePdfResult result = new GeneratePdfResult();
                result.status = Constant.STATUS_LOCAL_DOCUMENT_LIMIT;
                return new dorberix.verbtex.backend.Result<>(result);
            }

            // The server response is returned as is, whatever its status.
            GeneratePdfResult result = remote.generatePdfStateless(data);
            return new dorberix.verbtex.backend.Result<>(result);
        } catch (ConnectException ce) {
            GeneratePdfResult result = new GeneratePdfResult();
            result.status = Constant.STATUS_NO_INTERNET_CONNECTION;
            return new dorberix.verbtex.backend.Result<>(result);
        }
    }

    @SuppressLint("InflateParams") @Override
    protected void onProgressUpdate(Integer... values) {
        // 0 means the upload phase and 1 means the generate phase; other values show the dialog
        // without changing its text or bar.
        Integer progress = values[0];

        // The previous phase's dialog is closed first, so one dialog per phase is shown and none
        // pile up.
        if (this.dialog != null) {
            try {
                this.dialog.dismiss();
            } catch (Exception e) {
                logger.error(e, "Could not dismiss dialog.");
            }
        }

        // Without a live context no new dialog is built, even though the old one was dismissed.
        Context c = contextWeak.get();
        if (c == null) return;

        // Inflated with a null parent, as a dialog's content has none.
        View dialogView = LayoutInflater.from(c).inflate(R.layout.dialog_wait, null);
        ProgressBar progressBar = dialogView.findViewById(R.id.pbProgress);
        TextView messageText = dialogView.findViewById(R.id.tvProgress);
        this.dialog = new Dialog(c);
        this.dialog.setContentView(dialogView);
        // Not cancelable, so the user cannot dismiss it while work is running.
        this.dialog.setCancelable(false);

        switch (progress) {
            case 0:
                progressBar.setIndeterminate(false);
                messageText.setText(c.getString(R.string.uploadingFilesPleaseWait));
                break;

            case 1:
                progressBar.setIndeterminate(true);
                messageText.setText(c.getString(R.string.generatePleaseWait));
                break;
        }

        this.dialog.show();
    }

    @Override
    protected void onPostExecute(dorberix.verbtex.backend.Result<GeneratePdfResult> resultResult) {
        // Dismissal errors are only logged; `finally` clears the field so `update` stops touching
        // a closed dialog.
        if (this.dialog != null) {
            try {
                this.dialog.dismiss();
            } catch (Exception e) {
                logger.error(e, "[onPostExecute] Could not close dialog");
            } finally {
                this.dialog = null;
            }
        }

        super.onPostExecute(resultResult);
    }

    @Override
    protected void onCancelled(dorberix.verbtex.backend.Result<GeneratePdfResult> resultResult) {
        if (this.dialog != null) {
            try {
                this.dialog.dismiss();
            } catch (Exception e) {
                logger.error(e, "[onCancelled] Could not close dialog");
            } finally {
                this.dialog = null;
            }
        }

        // Passes the result on to the base class after the dialog is gone, as `onPostExecute`
        // does.
        super.onCancelled(resultResult);
    }

    @Override
    public void update(Observable observable, Object arg) {
        // `arg` carries the byte count of the latest chunk as text.
        this.uploadedBytes += Integer.parseInt(arg.toString());

        if (this.overallFileSize > 0 && this.dialog != null) {
            ProgressBar progressBar = this.dialog.findViewById(R.id.pbProgress);
            // For example, 768 of 3072 bytes gives 25. Updates are skipped while no dialog exists,
            // but the byte count still grows.
            progressBar.setProgress((int) (this.uploadedBytes / (double) this.overallFileSize * 100));
        }
    }
}
