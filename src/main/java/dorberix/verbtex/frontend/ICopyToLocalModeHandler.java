/*
 * Implemented by the screen that receives the StatusResult of copy-to-local mode.
 */
package dorberix.verbtex.frontend;

import dorberix.verbtex.backend.model.StatusResult;

public interface ICopyToLocalModeHandler {
    void handleCopyToLocalMode(StatusResult result);
}
