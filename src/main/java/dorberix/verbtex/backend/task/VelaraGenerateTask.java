/*
 * Drives a two-step remote job from an activity: `upload` sends the given files to the server, and
 * `generate` asks the server to build output from `generateData`. Both steps change the progress
 * bar and message in the caller's dialog on the calling thread. They then do their network work on
 * one single-threaded executor, so an `upload` followed by `generate` runs in that order. Every
 * outcome, including failures, reaches the caller as a result object delivered through
 * `runOnUiThread`, not as a thrown exception.
 */
package dorberix.verbtex.backend.task;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import dorberix.verbtex.R;
import dorberix.verbtex.backend.IRemote;
import dorberix.verbtex.backend.Remote;
import dorberix.verbtex.backend.model.VelaraGenerateData;
import dorberix.verbtex.backend.model.VelaraGenerateResult;
import dorberix.verbtex.backend.model.VelaraGenerateStateType;
import dorberix.verbtex.backend.model.VelaraUploadFileResult;
import dorberix.verbtex.common.exception.ConnectException;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.Validator;
import dorberix.verbtex.common.utility.VelaraUtility;
import dorberix.verbtex.domain.UploadFileInformation;
import dorberix.verbtex.synctask.UploadFileTask;

public class VelaraGenerateTask {
    /**
     * Core size 0, at most 1 thread and an unbounded queue: submitted jobs queue up and run one at
     * a time, in order. With a keep-alive of 0 the worker thread ends once the queue is empty.
     */
    private final ExecutorService executorService = new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
    private static final ILogger logger = LogManager.getLogger();
    private final UploadFileInformation[] files;
    private final VelaraGenerateData generateData;
    /**
     * Held weakly so a queued task does not keep a finished activity alive; both public methods do
     * nothing if it has been collected.
     */
    private final WeakReference<Activity> contextWeak;
    private final String place;

    private final IRemote remote;
    private final Dialog dialog;

    public interface IVelaraUploadLocalHandler {
        void uploadComplete(VelaraUploadFileResult result, Exception e);
    }

    public interface IVelaraGenerateLocalHandler {
        void generateComplete(VelaraGenerateResult result);
    }

    public VelaraGenerateTask(Activity activity, Dialog dialog, UploadFileInformation[] files, VelaraGenerateData generateData, String place) {
        contextWeak = new WeakReference<>(activity);
        this.dialog = dialog;
        remote = Remote.getInstance(activity);
        this.generateData = generateData;
        this.files = files;
        this.place = place;
    }

    public void upload(IVelaraUploadLocalHandler handler) {
        Activity activity = contextWeak.get();
        if (activity == null) return;

        // A new upload task is built on each call, so each call uploads the whole `files` array
        // again.
        UploadFileTask uploadFileTask = new UploadFileTask(files, Constant.SERVER_CMD_VELARA_UPLOAD_STATELESS, remote);
        TextView messageText = dialog.findViewById(R.id.tvProgress);
        ProgressBar progressBar = dialog.findViewById(R.id.pbProgress);
        progressBar.setIndeterminate(false);
        messageText.setText(activity.getString(R.string.uploadingFilesPleaseWait));

        // Total bytes to send, used as the denominator for the percentage; for example, files of
        // 1000 and 3000 bytes give 4000.
        long overallFileSize = Arrays
                .stream(files)
                .mapToLong(file -> file.file.length())
                .sum();

        executorService.execute(() -> {
            // The observer reports each chunk's byte count as its argument; the counts add up into
            // the `uploadedBytes` field.
            uploadFileTask.addObserver((observable, arg) -> {
                uploadedBytes += Integer.parseInt(arg.toString());

                if (overallFileSize > 0) {
                    // Percentage of the total so far; for example, 1000 of 4000 bytes gives 25.
                    // The guard prevents division by zero.
                    activity.runOnUiThread(() -> progressBar.setProgress((int) (uploadedBytes / (double) overallFileSize * 100)));
                }
            });

            // When the total size is 0 (no files, or only empty ones), nothing is sent and success
            // is reported at once.
            if(overallFileSize > 0) {
                try {
                    long timeBefore = System.nanoTime();
                    VelaraUploadFileResult result = uploadFileTask.execute(place);
                    long timeAfter = System.nanoTime();

                    // Converts nanoseconds to seconds for the duration check below.
                    double diffInSec = (double)(timeAfter-timeBefore) / 1_000_000_000.0;

                    activity.runOnUiThread(() -> {
                        // Uploads taking longer than three minutes are reported as timed out
                        if(diffInSec > 3 * 60) result.status = Constant.STATUS_VELARA_UPLOAD_TOOK_TOO_LONG;
                        handler.uploadComplete(result, null);
                    });
                } catch (Exception exc) {
                    // Any failure during the upload becomes a not-OK result, and the exception is
                    // passed along to the handler.
                    VelaraUploadFileResult result = new VelaraUploadFileResult();
                    result.status = Constant.STATUS_NOK;
                    activity.runOnUiThread(() -> handler.uploadComplete(result, exc));
                }
            } else {
                VelaraUploadFileResult result = new VelaraUploadFileResult();
                result.status = Constant.STATUS_OK;
                activity.runOnUiThread(() -> handler.uploadComplete(result, null));
            }
        });
    }

    /**
     * Shared with the upload observer above; it is only ever added to.
     */
    private int uploadedBytes = 0;

    public void generate(IVelaraGenerateLocalHandler handler) {
        Activity activity = contextWeak.get();
        if (activity == null) return;

        TextView messageText = dialog.findViewById(R.id.tvProgress);
        ProgressBar progressBar = dialog.findViewById(R.id.pbProgress);
        // Generation gives no byte-level progress, so the bar switches to indeterminate mode.
        progressBar.setIndeterminate(true);
        messageText.setText(activity.getString(R.string.generatePleaseWait));

        executorService.execute(() -> {
            try {
                // File-count limit: pro users are capped at 250, and others at `getLimitFiles` for
                // the local or remote place chosen by `stateType`. Exceeding the cap skips the
                // server call.
                if ((Validator.isProVersion() && generateData.files.size() > 250) ||
                        (!Validator.isProVersion() && generateData.files.size() > VelaraUtility.getLimitFiles(generateData.stateType == VelaraGenerateStateType.local ? Constant.PLACE_LOCAL : Constant.PLACE_REMOTE))) {
                    VelaraGenerateResult result = new VelaraGenerateResult();
                    // A fixed status code is returned to the handler in place of a server
                    // response.
                    result.status = "20003";
                    activity.runOnUiThread(() -> handler.generateComplete(result));
                    return;
                }

                VelaraGenerateResult result = remote.velaraGenerate(generateData);
                activity.runOnUiThread(() -> handler.generateComplete(result));
            } catch (ConnectException ce) {
                VelaraGenerateResult result = new VelaraGenerateResult();
                result.status = Constant.STATUS_NO_INTERNET_CONNECTION;
                activity.runOnUiThread(() -> handler.generateComplete(result));
            } catch (Exception e) {
                VelaraGenerateResult result = new VelaraGenerateResult();
                result.status = Constant.STATUS_NOK;
                activity.runOnUiThread(() -> handler.generateComplete(result));
            }
        });
    }
}
