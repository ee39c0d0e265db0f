/*
 * Implemented by the screen that receives the StatusResult of registering.
 */
package dorberix.verbtex.frontend.handler;

import dorberix.verbtex.backend.model.StatusResult;

public interface IRegisterHandler {
    void handleRegister(StatusResult result);
}
