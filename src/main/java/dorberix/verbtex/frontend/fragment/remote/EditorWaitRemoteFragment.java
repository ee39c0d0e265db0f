/*
 * Gives EditorWaitFragment the cloud parts: a content task built on the Remote instance for this
 * fragment's context, and a new remote editor fragment.
 */
package dorberix.verbtex.frontend.fragment.remote;

import dorberix.verbtex.backend.Remote;
import dorberix.verbtex.backend.task.BaseAsyncTask;
import dorberix.verbtex.backend.task.remote.GetProjectContentRemoteTask;
import dorberix.verbtex.domain.ProjectBase;
import dorberix.verbtex.frontend.fragment.EditorFragment;
import dorberix.verbtex.frontend.fragment.EditorWaitFragment;

/**
 * Loads a cloud project's documents from the server, then shows the cloud editor.
 */
public class EditorWaitRemoteFragment extends EditorWaitFragment {

    public static EditorWaitRemoteFragment createInstance() {
        return new EditorWaitRemoteFragment();
    }

    @Override
    protected BaseAsyncTask<ProjectBase, Void> getProjectContentTask() {
        // Call only while attached, since getContext() returns null otherwise.
        return new GetProjectContentRemoteTask(Remote.getInstance(getContext()));
    }

    @Override
    protected EditorFragment getEditorFragment() {
        return EditorRemoteFragment.createInstance();
    }
}
