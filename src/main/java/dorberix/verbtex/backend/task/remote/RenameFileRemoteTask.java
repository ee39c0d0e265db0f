/*
 * Sends one rename-file request to the server on a single background thread and hands the result
 * to the handler on the UI thread. Any exception is turned into a result with not-OK status, so
 * the handler hears back whenever the activity is still alive. The executor is shut down as soon
 * as the job is queued, so renameFile works once per instance.
 */
package dorberix.verbtex.backend.task.remote;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import dorberix.verbtex.backend.IRemote;
import dorberix.verbtex.backend.Remote;
import dorberix.verbtex.backend.model.RenameFileData;
import dorberix.verbtex.backend.model.RenameFileResult;
import dorberix.verbtex.backend.task.IRenameFileHandler;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.Constant;

public class RenameFileRemoteTask {

    private static final ILogger logger = LogManager.getLogger();
    private final WeakReference<Activity> contextWeak;
    private final IRemote remote;
    private final ExecutorService executorService;
    /**
     * Fixed at construction; each call sends this same request.
     */
    private final RenameFileData renameFileData;

    public RenameFileRemoteTask(Activity context, RenameFileData renameFileData) {
        this.contextWeak = new WeakReference<>(context);
        this.remote = Remote.getInstance(context);
        this.executorService = Executors.newSingleThreadExecutor();
        this.renameFileData = renameFileData;
    }

    public void renameFile(IRenameFileHandler completeHandler) {
        Activity context = contextWeak.get();
        if (context == null) {
            // A collected activity means nothing is queued and the handler is never called.
            return;
        }


        executorService.execute(() -> {
            try {
                RenameFileResult result = remote.renameFile(renameFileData);

                context.runOnUiThread(() -> completeHandler.renameFileComplete(result));
            } catch (Exception e) {
                RenameFileResult result = new RenameFileResult();
                result.status = Constant.STATUS_NOK;
                context.runOnUiThread(() -> completeHandler.renameFileComplete(result));
            }
        });
        // Lets the queued rename finish but makes any later renameFile call on this instance throw
        // RejectedExecutionException.
        executorService.shutdown();
    }
}
