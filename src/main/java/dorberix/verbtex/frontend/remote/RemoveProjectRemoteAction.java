/*
 * Bundles a project removal request with the project list screen that issued it, exposing that
 * screen as both a Context and an IRemoveProjectRemoteHandler, along with a progress message.
 */
package dorberix.verbtex.frontend.remote;

import android.content.Context;

import dorberix.verbtex.backend.Remote;
import dorberix.verbtex.backend.model.RemoveProjectData;
import dorberix.verbtex.backend.model.StatusResult;
import dorberix.verbtex.common.exception.ConnectException;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.frontend.handler.IRemoveProjectRemoteHandler;

public class RemoveProjectRemoteAction {

    private static final ILogger logger = LogManager.getLogger();

    private IRemoveProjectRemoteHandler handler;
    private Context context;
    private String message;
    private RemoveProjectData removeProjectData;

    /**
     * The single RemoteProjectListActivity argument fills both the context field and the handler
     * field.
     */
    public RemoveProjectRemoteAction(RemoteProjectListActivity context, String message, RemoveProjectData removeProjectData) {
        this.context = context;
        this.handler = context;
        this.message = message;
        this.removeProjectData = removeProjectData;
    }

    public IRemoveProjectRemoteHandler getHandler() {
        return handler;
    }

    public String getMessage() {
        return message;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Returns the status from the shared Remote instance. A ConnectException is logged and
     * replaced by a result carrying the no-internet status, so callers get a StatusResult in that
     * case too; other exceptions are not caught here.
     */
    public StatusResult removeProject() {
        StatusResult result;
        try {
            result = Remote.getInstance(context).removeProject(removeProjectData);
        } catch (ConnectException e) {
            logger.info("Could not remove project: " + e.getMessage());
            result = new StatusResult();
            result.status = Constant.STATUS_NO_INTERNET_CONNECTION;
        }
        return result;
    }
}
