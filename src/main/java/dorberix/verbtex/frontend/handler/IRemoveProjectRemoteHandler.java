/*
 * Implemented by the screen that receives the StatusResult of removing a remote project.
 */
package dorberix.verbtex.frontend.handler;

import dorberix.verbtex.backend.model.StatusResult;

public interface IRemoveProjectRemoteHandler {
    void handleRemoveRemoteProject(StatusResult result);
}
