/*
 * Loads the stored current project as JSON from the local database and deserializes it with Gson,
 * as either a local or a remote project type. The task runs on BaseAsyncTask, so its result or any
 * thrown exception reaches the callback passed to start. The context is held weakly, and the task
 * fails with an ApplicationException if the context has already been collected by the time the
 * background work runs.
 */
package dorberix.verbtex.backend.task;

import android.content.Context;

import com.google.gson.Gson;

import java.lang.ref.WeakReference;

import dorberix.verbtex.backend.Result;
import dorberix.verbtex.common.exception.ApplicationException;
import dorberix.verbtex.database.DatabaseManager;
import dorberix.verbtex.domain.ProjectBase;
import dorberix.verbtex.domain.local.LocalProject;
import dorberix.verbtex.domain.remote.RemoteProject;

public class GetProjectFromDatabaseTask extends BaseAsyncTask<Void, ProjectBase> {
    private final String TAG = "GetProjectDatabaseTask";
    /**
     * A weak reference lets the context be collected while the task is pending. In that case
     * doAsync throws instead of touching a dead context.
     */
    private WeakReference<Context> contextWeak;
    private boolean isLocal;

    public GetProjectFromDatabaseTask(Context context, boolean isLocal) {
        this.contextWeak = new WeakReference<>(context);
        this.isLocal = isLocal;
    }

    @Override
    protected Result<ProjectBase> doAsync(Void[] params) throws ApplicationException {
        Context context = contextWeak.get();
        if (context == null) {
            // BaseAsyncTask catches this and passes it to the callback as the exception.
            throw new ApplicationException("[doAsync] Context not set.");
        }

        DatabaseManager databaseManager = new DatabaseManager(context);

        Gson gson = new Gson();
        // The JSON string comes from DatabaseManager and is read fresh on every run of the task.
        String json = databaseManager.getCurrentProject();

        ProjectBase result;
        // The constructor flag alone picks the concrete class. The same JSON text read with the
        // wrong flag yields the other project type, with only the fields Gson can match.
        if (isLocal) {
            result = gson.fromJson(json, LocalProject.class);
        } else {
            result = gson.fromJson(json, RemoteProject.class);
        }

        return new Result<>(result);
    }
}
