/*
 * Deletes a document or a resource on the server from a single background thread, then reports a
 * StatusResult to a handler on the activity's UI thread. The document decides which remote call is
 * made. Every outcome reaches the handler, including a connection failure or any other exception,
 * except when the activity is already gone at start. Each instance runs once, because its executor
 * is shut down right after the job is queued.
 */
package dorberix.verbtex.backend.task;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import dorberix.verbtex.backend.IRemote;
import dorberix.verbtex.backend.Remote;
import dorberix.verbtex.backend.model.RemoveDocumentData;
import dorberix.verbtex.backend.model.RemoveResourceData;
import dorberix.verbtex.backend.model.StatusResult;
import dorberix.verbtex.common.exception.ConnectException;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.VelaraUtility;
import dorberix.verbtex.domain.Document;

public class RemoveFileRemoteTask {
    private static final ILogger logger = LogManager.getLogger();
    /**
     * Each task owns a one-thread executor, so its single job runs off the UI thread.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    private final WeakReference<Activity> contextWeak;
    private final IRemote remote;
    private final Document document;

    public RemoveFileRemoteTask(Activity context, Document document) {
        this.contextWeak = new WeakReference<>(context);
        // The Remote instance is looked up once, when the task is built.
        this.remote = Remote.getInstance(context);
        this.document = document;
    }

    /**
     * If the activity has already been collected, this returns without running anything and
     * without calling the handler.
     */
    public void start(IRemoveFileRemoteHandler handler) {
        Activity activity = contextWeak.get();
        if (activity == null) {
            return;
        }

        // The lambda captures the activity strongly, so the activity stays reachable until the job
        // ends, and runOnUiThread can post the result back.
        executorService.execute(() -> {
            try {
                StatusResult result;
                // Document files use the remove-document call and everything else uses the
                // remove-resource call. Both send the numeric id as a string, so id 42 becomes
                // "42".
                if (VelaraUtility.isDocumentFile(document)) {
                    RemoveDocumentData removeDocument = new RemoveDocumentData();
                    removeDocument.document = document.getId() + "";
                    result = remote.removeDocument(removeDocument);
                    // The handler always runs on the UI thread, so it may touch views.
                    activity.runOnUiThread(() -> handler.execute(result));
                    return;
                } else {
                    RemoveResourceData removeResource = new RemoveResourceData();
                    removeResource.resource = document.getId() + "";
                    result = remote.removeResource(removeResource);
                    activity.runOnUiThread(() -> handler.execute(result));
                    return;
                }
            } catch (ConnectException e) {
                StatusResult result = new StatusResult();
                result.status = Constant.STATUS_NO_INTERNET_CONNECTION;
                activity.runOnUiThread(() -> handler.execute(result));
            } catch (Exception e) {
                StatusResult result = new StatusResult();
                result.status = Constant.STATUS_NOK;
                activity.runOnUiThread(() -> handler.execute(result));
            }
        });
        // Shutdown lets the job already queued finish but refuses new jobs, so calling start a
        // second time on the same instance cannot run.
        executorService.shutdown();
    }

    public interface IRemoveFileRemoteHandler {
        void execute(StatusResult result);
    }
}
