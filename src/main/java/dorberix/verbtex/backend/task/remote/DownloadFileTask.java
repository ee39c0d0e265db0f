/*
 * Downloads one server document into a target directory on a background thread and reports success
 * or failure to a handler on the UI thread. download builds the request path from the document id
 * and the current engine type and passes the full address to FileDownloader. The executor has at
 * most one thread and an unbounded queue, so several calls on one instance run one after another.
 */
package dorberix.verbtex.backend.task.remote;

import android.app.Activity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.VelaraUtility;
import dorberix.verbtex.synctask.FileDownloader;

public class DownloadFileTask {

    public interface IDownloadFileHandler {
        void downloadComplete(boolean success);
    }

    private static final ILogger logger = LogManager.getLogger();
    private final WeakReference<Activity> contextWeak;
    private final ExecutorService executorService;

    public DownloadFileTask(Activity context) {
        contextWeak = new WeakReference<>(context);
        // With a core size of 0, a maximum of 1 and zero keep-alive, one worker starts for queued
        // jobs and ends when the queue is empty. The executor is never shut down, so the instance
        // can be reused.
        executorService = new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
    }

    public void download(long document, File targetDir, IDownloadFileHandler downloadCompleteHandler) {
        Activity context = contextWeak.get();
        if (context == null) {
            // A collected activity is reported as a failed download and nothing is queued.
            downloadCompleteHandler.downloadComplete(false);
            return;
        }

        FileDownloader downloader = new FileDownloader(context);

        executorService.execute(() -> {
            try {
                String url = "/downloadFile?id=" + document + "&engineType=" + VelaraUtility.getEngineType().toString();
                downloader.download(Constant.SERVER_ADDRESS + Constant.SERVER_ACTION + url, targetDir, 0L);

                context.runOnUiThread(() -> downloadCompleteHandler.downloadComplete(true));
            } catch (Exception e) {
                // Only the message is logged; the handler is told false on the UI thread.
                logger.error("[download] Could not download file: " + e.getMessage());
                context.runOnUiThread(() -> downloadCompleteHandler.downloadComplete(false));
            }
        });

    }
}
