/*
 * Downloads one server resource into a local file on a single background thread and reports
 * success or failure to a handler on the UI thread. While the download runs, progress percentages
 * from the downloader's observer update a progress bar, but only for a positive document id. The
 * activity and the progress bar are held weakly. If either is gone when download is called, the
 * handler gets false right away on the calling thread. Each instance downloads once, because its
 * executor is shut down after the job is queued.
 */
package dorberix.verbtex.backend.task;

import android.app.Activity;
import android.widget.ProgressBar;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.VelaraUtility;
import dorberix.verbtex.synctask.FileDownloader;

public class VelaraDownloadTask {
    private static final ILogger logger = LogManager.getLogger();
    /**
     * A single-thread executor per instance keeps the download off the UI thread.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    private final WeakReference<Activity> contextWeak;
    private final WeakReference<ProgressBar> pbProgressWeak;

    public VelaraDownloadTask(Activity context, ProgressBar pbProgress) {
        this.contextWeak = new WeakReference<>(context);
        this.pbProgressWeak = new WeakReference<>(pbProgress);
    }

    public void download(final File fileToStore, String resourceName, String fileName, long documentId, IVelaraDownloadLocalHandler velaraDownloadLocalHandler) {
        Activity activity = contextWeak.get();
        ProgressBar pbProgress = pbProgressWeak.get();
        if (activity == null || pbProgress == null) {
            // This early failure is reported on the caller's thread, not through runOnUiThread.
            velaraDownloadLocalHandler.downloadComplete(false);
            return;
        }

        final FileDownloader fileDownloader = new FileDownloader(activity);
        executorService.execute(() -> {
            // The observer is attached inside the background job, before the download starts, so
            // no progress update is missed.
            fileDownloader.addObserver((o, arg) -> {
                // The observer argument must print as a whole number, or parseInt throws inside
                // the observer.
                int percent = Integer.parseInt(arg.toString());

                // A document id of zero or less suppresses the progress bar updates but does not
                // stop the download.
                if (documentId > 0) {
                    activity.runOnUiThread(() -> {
                        logger.info("[download] Percent: " + percent);
                        pbProgress.setProgress(percent);
                    });
                }
            });

            try {
                // The URL joins the server address, the document path derived from fileName, a
                // separator, and the resource name. For a document path p and a resource r, it is
                // SERVER_ADDRESS + p + "/" + r, since File.separator is "/" on Android.
                String url = Constant.SERVER_ADDRESS + VelaraUtility.getDocumentPath(fileName) + File.separator + resourceName;
                fileDownloader.download(url, fileToStore, documentId);
                // Success is reported only after download returns without throwing.
                activity.runOnUiThread(() -> {
                    velaraDownloadLocalHandler.downloadComplete(true);
                });
            } catch (Exception e) {
                logger.error("[download] Could not download file: " + e.getMessage());
                activity.runOnUiThread(() -> {
                    velaraDownloadLocalHandler.downloadComplete(false);
                });
            }
        });
        // After this shutdown the queued download still runs, but a second download call on the
        // same instance is refused.
        executorService.shutdown();
    }

    public interface IVelaraDownloadLocalHandler {
        void downloadComplete(boolean success);
    }
}
