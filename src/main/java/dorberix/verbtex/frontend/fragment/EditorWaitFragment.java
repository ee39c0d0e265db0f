/*
 * Shows a loading screen while the project loads, then replaces itself with the editor fragment
 * from getEditorFragment. When the arguments set tryOpenFromDatabase it first tries a database
 * load and falls back to loadProject on failure; otherwise it runs the subclass's content task on
 * the project already held by the host. A login error redirects, other failures show a toast and
 * the retry state or close the activity, and a failed fragment swap shows a paused state whose
 * button reruns the whole load.
 */
package dorberix.verbtex.frontend.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.concurrent.Semaphore;

import dorberix.verbtex.R;
import dorberix.verbtex.backend.task.BaseAsyncTask;
import dorberix.verbtex.backend.task.GetProjectFromDatabaseTask;
import dorberix.verbtex.common.exception.ApplicationException;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.domain.ProjectBase;
import dorberix.verbtex.frontend.fragment.local.EditorWaitLocalFragment;

/**
 * Fragment for loading a project and handling status of project workspace result.
 */
public abstract class EditorWaitFragment extends BaseEditorFragment {

    private static final ILogger logger = LogManager.getLogger();
    /**
     * Static, so the lock is shared by every instance of every subclass; it serializes choosing
     * and starting a load, not the asynchronous work itself.
     */
    private static final Object syncObject = new Object();
    /**
     * One permit, handed out in request order; it is taken before a content task starts and
     * released in that task's callback, so a second load waits in acquire until the earlier task
     * finishes.
     */
    private final Semaphore semGetProjectContentTask = new Semaphore(1, true);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.info("[onCreateView]");
        return inflater.inflate(R.layout.fragment_editor_wait, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        logger.info("[onViewCreated]");
        super.onViewCreated(view, savedInstanceState);

        Button buttonRetry = view.findViewById(R.id.btnRetry);
        // Retry and Continue share this button; both reset the view to loading and rerun the full
        // load, including the database attempt when the flag is set.
        buttonRetry.setOnClickListener((v) -> {
            showLoading();
            this.executeGetProjectContentTask();
        });

        executeGetProjectContentTask();
    }

    private void executeGetProjectContentTask() {
        synchronized (syncObject) {
            // Missing arguments mean loading from source.
            boolean openFromDatabase = getArguments() != null && getArguments().getBoolean("tryOpenFromDatabase", false);

            if (!openFromDatabase) {
                logger.debug("[executeGetProjectContentTask] Open project from source.");
                loadProject();
            } else {
                logger.debug("[executeGetProjectContentTask] Open project from database.");

                // The subclass type decides whether the database task runs in local context.
                boolean localContext = this instanceof EditorWaitLocalFragment;

                GetProjectFromDatabaseTask task = new GetProjectFromDatabaseTask(this.getContext(), localContext);
                task.start(new Void[]{}, (project, exception) -> {
                    // An exception or a null project both count as failure; the fallback loads
                    // from the project already held by the host.
                    if (exception != null || project == null) {
                        logger.error("[onResult] Could not load project from database. Fallback to load from source.");
                        loadProject();
                        return;
                    }

                    // Stores the loaded project on the host before the editor fragment is created,
                    // so the editor can read it through getCurrentProject.
                    this.setCurrentProject(project);

                    try {
                        this.showFragment(getEditorFragment(), this.getArguments(), "EditorFragment");
                    } catch (IllegalStateException ex) {
                        EditorWaitFragment.this.showPaused();
                    }
                });
            }
        }
    }

    private void loadProject() {
        boolean acquired = false;
        try {
            BaseAsyncTask<ProjectBase, Void> projectContentTask = getProjectContentTask();

            // A missing task or project is treated as fatal: the activity closes with no retry.
            if (projectContentTask == null) {
                logger.error("[setupDocuments] The task getProjectContentTask is not set.");
                this.closeActivity();
                return;
            }

            ProjectBase currentProject = this.getCurrentProject();
            if (currentProject == null) {
                logger.error("[setupDocuments] Can't load current project.");
                this.closeActivity();
                return;
            }

            // acquire can throw InterruptedException, caught below; the acquired flag tells that
            // handler whether a permit must be returned.
            this.semGetProjectContentTask.acquire();
            acquired = true;

            projectContentTask.start(new ProjectBase[]{currentProject}, (project, exception) -> {
                try {
                    if (exception != null) {
                        // Only the not-logged-in status redirects to login.
                        if (exception instanceof ApplicationException && ((ApplicationException) exception).getStatus().equals(Constant.STATUS_ERROR_USER_NOT_LOGGED_IN)) {
                            this.redirectToLogin();
                        } else {
                            this.showToast(R.string.errorCouldntLoadProject);
                            this.showRetry();
                            this.closeActivity();
                        }
                    } else {
                        try {
                            this.showFragment(getEditorFragment(), this.getArguments(), "EditorFragment");
                        } catch (IllegalStateException ex) {
                            EditorWaitFragment.this.showPaused();
                        }
                    }
                } finally {
                    // Releases the permit on every outcome of the task, including the redirect and
                    // error paths.
                    this.semGetProjectContentTask.release();
                }
            });
        } catch (Exception e) {
            // Releases only if the permit was taken before the failure, so an exception thrown
            // earlier does not add a permit.
            if (acquired) this.semGetProjectContentTask.release();
            this.showToast(R.string.errorSetupMembers);
            this.showRetry();
            this.closeActivity();
        }
    }

    /**
     * Like showPaused and showLoading, returns early when the fragment's view no longer exists.
     */
    private void showRetry() {
        View view = this.getView();
        if (view == null) return;

        view.findViewById(R.id.pbSpinner).setVisibility(View.INVISIBLE);

        ((TextView) view.findViewById(R.id.tvStatus)).setText(R.string.errorCouldntLoadProject);
        ((Button) view.findViewById(R.id.btnRetry)).setText(R.string.retry);
        view.findViewById(R.id.btnRetry).setVisibility(View.VISIBLE);
    }

    private void showPaused() {
        View view = this.getView();
        if (view == null) return;

        view.findViewById(R.id.pbSpinner).setVisibility(View.INVISIBLE);

        ((TextView) view.findViewById(R.id.tvStatus)).setText(R.string.errorEditorPaused);
        ((Button) view.findViewById(R.id.btnRetry)).setText(R.string.cont);
        view.findViewById(R.id.btnRetry).setVisibility(View.VISIBLE);
    }

    private void showLoading() {
        View view = this.getView();
        if (view == null) return;

        view.findViewById(R.id.pbSpinner).setVisibility(View.VISIBLE);

        ((TextView) view.findViewById(R.id.tvStatus)).setText(R.string.dialogLoadingProject);
        view.findViewById(R.id.btnRetry).setVisibility(View.INVISIBLE);
    }

    /**
     * A null return means no task is available, and loadProject then closes the activity.
     */
    protected abstract BaseAsyncTask<ProjectBase, Void> getProjectContentTask();

    /**
     * The returned fragment replaces this one in flRoot with the tag EditorFragment and receives
     * this fragment's arguments.
     */
    protected abstract EditorFragment getEditorFragment();

}
