/*
 * Callback that receives the result of a file rename.
 */
package dorberix.verbtex.backend.task;

import dorberix.verbtex.backend.model.RenameFileResult;

public interface IRenameFileHandler {
    void renameFileComplete(RenameFileResult result);
}
