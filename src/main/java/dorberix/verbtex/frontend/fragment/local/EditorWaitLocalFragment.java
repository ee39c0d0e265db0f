/*
 * Plugs local parts into EditorWaitFragment: getProjectContentTask gives the task that loads the
 * project, and getEditorFragment the editor shown once it is done. Each call returns a new
 * instance.
 */
package dorberix.verbtex.frontend.fragment.local;

import dorberix.verbnox.utility.Injector;
import dorberix.verbtex.backend.Result;
import dorberix.verbtex.backend.task.BaseAsyncTask;
import dorberix.verbtex.backend.task.local.LocalProjectManager;
import dorberix.verbtex.common.exception.ApplicationException;
import dorberix.verbtex.domain.ProjectBase;
import dorberix.verbtex.domain.local.LocalProject;
import dorberix.verbtex.frontend.fragment.EditorFragment;
import dorberix.verbtex.frontend.fragment.EditorWaitFragment;

/**
 * Loads a local project's documents from disk, then shows the local editor.
 */
public class EditorWaitLocalFragment extends EditorWaitFragment {

    public static EditorWaitLocalFragment createInstance() {
        return new EditorWaitLocalFragment();
    }

    @Override
    protected BaseAsyncTask<ProjectBase, Void> getProjectContentTask() {
        return new GetProjectContentLocalTask();
    }

    @Override
    protected EditorFragment getEditorFragment() {
        return EditorLocalFragment.createInstance();
    }

    /**
     * Fills the given project in place; nothing is returned.
     */
    private static class GetProjectContentLocalTask extends BaseAsyncTask<ProjectBase, Void> {
        @Override
        protected Result<Void> doAsync(ProjectBase[] data) throws ApplicationException {
            // Only data[0] is used and it must be a LocalProject, or the cast throws; an
            // ApplicationException from filling passes on to BaseAsyncTask.
            Injector.inject(LocalProjectManager.class).fillProject((LocalProject) data[0]);
            // Void has no value, so the Result carries null.
            return new Result<>((Void) null);
        }
    }
}
