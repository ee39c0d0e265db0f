/*
 * Sends one move-file request to the server on a single background thread and reports the result
 * to the handler on the UI thread. Any exception becomes a result with not-OK status, so the
 * handler receives a result whenever the activity is still alive. The executor is shut down right
 * after the job is queued, so moveFile works once per instance.
 */
package dorberix.verbtex.backend.task.remote;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import dorberix.verbtex.backend.IRemote;
import dorberix.verbtex.backend.Remote;
import dorberix.verbtex.backend.model.MoveFileData;
import dorberix.verbtex.backend.model.MoveFileResult;
import dorberix.verbtex.backend.task.IMoveFileHandler;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.Constant;

public class MoveFileRemoteTask {

    private static final ILogger logger = LogManager.getLogger();
    private final WeakReference<Activity> contextWeak;
    private final IRemote remote;
    private final ExecutorService executorService;
    /**
     * Fixed at construction; each call sends this same request.
     */
    private final MoveFileData moveFileData;

    public MoveFileRemoteTask(Activity context, MoveFileData moveFileData) {
        this.contextWeak = new WeakReference<>(context);
        this.remote = Remote.getInstance(context);
        this.executorService = Executors.newSingleThreadExecutor();
        this.moveFileData = moveFileData;
    }

    public void moveFile(IMoveFileHandler completeHandler) {
        Activity context = contextWeak.get();
        if (context == null) {
            // A collected activity means nothing is queued and the handler is never called.
            return;
        }

        executorService.execute(() -> {
            try {
                MoveFileResult result = remote.moveFile(moveFileData);

                context.runOnUiThread(() -> completeHandler.moveFileComplete(result));
            } catch (Exception e) {
                MoveFileResult result = new MoveFileResult();
                result.status = Constant.STATUS_NOK;
                context.runOnUiThread(() -> completeHandler.moveFileComplete(result));
            }
        });
        // Lets the queued move finish but makes any later moveFile call on this instance throw
        // RejectedExecutionException.
        executorService.shutdown();
    }
}
