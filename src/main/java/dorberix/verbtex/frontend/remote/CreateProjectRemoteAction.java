/*
 * Carries one remote project creation from the list screen to the task that runs it. The
 * constructor stores the activity as both the context and the result handler, along with the
 * progress message and the project data. The task reads these through the getters and calls
 * createProject, which asks Remote to add the project.
 */
package dorberix.verbtex.frontend.remote;

import android.content.Context;

import dorberix.verbtex.backend.Remote;
import dorberix.verbtex.backend.model.CreateProjectData;
import dorberix.verbtex.backend.model.CreateProjectResult;
import dorberix.verbtex.common.exception.ConnectException;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.frontend.handler.ICreateProjectRemoteHandler;

/**
 * Wraps one remote project creation and carries the handler, context and progress message for the
 * task that runs it.
 */
public class CreateProjectRemoteAction {

    private static final ILogger logger = LogManager.getLogger();

    private ICreateProjectRemoteHandler handler;
    private Context context;
    private String message;
    private CreateProjectData createProjectData;

    public CreateProjectRemoteAction(RemoteProjectListActivity context, String message, CreateProjectData createProjectData) {
        // The same activity is stored twice: once here as the context for Remote, and once below
        // as the handler, which its type must implement.
        this.context = context;
        this.handler = context;
        this.message = message;
        this.createProjectData = createProjectData;
    }

    public ICreateProjectRemoteHandler getHandler() {
        return handler;
    }

    public String getMessage() {
        return message;
    }

    public Context getContext() {
        return context;
    }

    /**
     * A ConnectException becomes a result with STATUS_NO_INTERNET_CONNECTION instead of
     * propagating.
     */
    public CreateProjectResult createProject() {
        CreateProjectResult result;
        try {
            // Uses the activity's context, whereas the login and register actions use the
            // application context.
            result = Remote.getInstance(context).addProject(createProjectData);
        } catch (ConnectException e) {
            logger.info("Could not create project: " + e.getMessage());
            // Only status is set on this fallback result.
            result = new CreateProjectResult();
            result.status = Constant.STATUS_NO_INTERNET_CONNECTION;
        }
        return result;
    }
}
