/*
 * Implemented by the screen that receives the CreateProjectResult of creating a remote project.
 */
package dorberix.verbtex.frontend.handler;

import dorberix.verbtex.backend.model.CreateProjectResult;

public interface ICreateProjectRemoteHandler {
    void handleCreateRemoteProject(CreateProjectResult result);
}
