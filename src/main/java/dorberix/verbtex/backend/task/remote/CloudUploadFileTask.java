/*
 * Uploads a set of files to the server on a single background thread, keeping a dialog's progress
 * bar up to date and reporting the outcome to a handler on the UI thread. execute picks the upload
 * command, prepares the dialog's text and bar, and sums the file sizes. It then queues one job
 * that registers a byte-count observer on UploadFileTask and runs the upload. The executor is shut
 * down right after that job is queued, so each instance runs execute once. An upload that
 * completes but takes more than three minutes is reported with its own status.
 */
package dorberix.verbtex.backend.task.remote;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import dorberix.verbtex.R;
import dorberix.verbtex.backend.IRemote;
import dorberix.verbtex.backend.Remote;
import dorberix.verbtex.backend.model.VelaraUploadFileResult;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.VelaraUtility;
import dorberix.verbtex.domain.UploadFileInformation;
import dorberix.verbtex.synctask.UploadFileTask;

public class CloudUploadFileTask {

    /**
     * Receives the result together with the exception that ended the upload, or null when none was
     * thrown; every call is posted to the UI thread.
     */
    public interface ICloudUploadLocalHandler {
        void uploadComplete(VelaraUploadFileResult result, Exception e);
    }

    private static final ILogger logger = LogManager.getLogger();

    private final WeakReference<Activity> contextWeak;
    private final IRemote remote;
    private final Dialog dialog;
    private final UploadFileInformation[] files;
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    private final String place;
    /**
     * Running total of bytes reported by the observer, used as the progress numerator.
     */
    private int uploadedBytes = 0;

    public CloudUploadFileTask(Activity context, Dialog dialog, UploadFileInformation[] files, String place) {
        contextWeak = new WeakReference<>(context);
        this.dialog = dialog;
        this.files = files;
        remote = Remote.getInstance(context);
        this.place = place;
    }

    public void execute(ICloudUploadLocalHandler completeHandler) {
        Activity context = contextWeak.get();
        // If the activity has been collected, the method returns without calling the handler.
        if (context == null) {
            return;
        }

        String uploadCommand = Constant.SERVER_CMD_UPLOAD;
        if (VelaraUtility.isVelara()) {
            uploadCommand = Constant.SERVER_CMD_VELARA_UPLOAD;
        }

        UploadFileTask task = new UploadFileTask(files, uploadCommand, remote);
        TextView text = dialog.findViewById(R.id.tvProgress);
        ProgressBar progress = dialog.findViewById(R.id.pbProgress);
        progress.setIndeterminate(false);
        text.setText(context.getString(R.string.uploadingFilesPleaseWait));

        // Total bytes of all files; serves as the progress denominator and decides whether any
        // upload happens at all.
        long fileSize = Arrays.stream(files).mapToLong(p -> p.file.length()).sum();

        executorService.execute(() -> {

            task.addObserver((o, arg) -> {

                // Each notification carries a byte count whose string form is parsed as an int and
                // added to the total.
                uploadedBytes += Integer.parseInt(arg.toString());

                if (fileSize > 0) {
                    // The division is done in double so partial progress is not truncated to zero:
                    // 512 of 2048 bytes gives 0.25 * 100 = 25.
                    context.runOnUiThread(() -> progress.setProgress((int) (uploadedBytes / (double) fileSize * 100)));
                }
            });
            // A total of zero, from no files or only empty ones, skips the upload and reports OK
            // straight away.
            if (fileSize > 0) {
                try {
                    // start timer
                    long start = System.nanoTime();
                    VelaraUploadFileResult result = task.execute(place);
                    // end timer
                    long end = System.nanoTime();

                    context.runOnUiThread(() -> {
                        // Nanoseconds are converted to seconds and compared against 180 seconds; a
                        // slower upload keeps its result but gets the took-too-long status.
                        double sec = (end - start) / (1000 * 1000 * 1000d);
                        if (sec > 60 * 3) {
                            result.status = Constant.STATUS_VELARA_UPLOAD_TOOK_TOO_LONG;
                        }

                        completeHandler.uploadComplete(result, null);
                    });
                } catch (Exception e) {
                    VelaraUploadFileResult result = new VelaraUploadFileResult();
                    result.status = Constant.STATUS_NOK;
                    context.runOnUiThread(() -> completeHandler.uploadComplete(result, e));
                }
            } else {
                VelaraUploadFileResult result = new VelaraUploadFileResult();
                result.status = Constant.STATUS_OK;

                context.runOnUiThread(() -> completeHandler.uploadComplete(result, null));
            }
        });
        // Shutdown lets the queued job finish but rejects further submissions, so a second execute
        // on this instance throws RejectedExecutionException.
        executorService.shutdown();
    }
}
