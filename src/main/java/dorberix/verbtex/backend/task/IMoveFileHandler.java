/*
 * Callback that receives the result of a file move.
 */
package dorberix.verbtex.backend.task;

import dorberix.verbtex.backend.model.MoveFileResult;

public interface IMoveFileHandler {
    void moveFileComplete(MoveFileResult result);
}
