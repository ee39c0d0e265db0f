/*
 * Implemented by the screen that receives the LoginResult of a login.
 */
package dorberix.verbtex.frontend.handler;

import dorberix.verbtex.backend.model.LoginResult;

public interface ILoginHandler {
    void handleLogin(LoginResult result);
}
