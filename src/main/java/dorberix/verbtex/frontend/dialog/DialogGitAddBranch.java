/*
 * Asks for a name and creates a local Git branch through the injected GitService. The Add click
 * reads the field, ignores empty input and runs the branch creation on a single background thread
 * owned by the dialog. The resulting status is handled on the UI thread, where only success
 * notifies the caller and closes the dialog. The executor is shut down when the fragment is
 * destroyed.
 */
package dorberix.verbtex.frontend.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import dorberix.verbnox.utility.Injector;
import dorberix.verbtex.R;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.service.GitAction;
import dorberix.verbtex.service.GitService;
import dorberix.verbtex.service.GitStatus;

public class DialogGitAddBranch extends DialogFragmentBase {
    private static final ILogger logger = LogManager.getLogger();
    /**
     * One worker per dialog, so repeated Add clicks queue and run one after another rather than in
     * parallel.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        View view = inflater.inflate(R.layout.dialog_git_add_branch, container);
        EditText etNewBranch = view.findViewById(R.id.etNewBranch);

        try {

            view.findViewById(R.id.btnCancel).setOnClickListener(view2 -> {
                // Close.
                dismiss();
            });

            view.findViewById(R.id.btnAdd).setOnClickListener(view2 -> {
                // Add new branch.
                String branch = etNewBranch.getText().toString();

                // An empty name only produces a log entry; the dialog stays open.
                if (branch.length() == 0) {
                    logger.info("No branch information given.");
                    return;
                }

                executorService.execute(() -> {
                    GitService gitService = Injector.inject(GitService.class);
                    GitStatus status = gitService.addLocalBranch(branch);

                    // The fragment may have been detached while the branch was being created; with
                    // no activity the result is dropped, since there is no UI to update.
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(() -> {
                            // On any status other than Ok the dialog stays open with a toast, so
                            // the user can change the name and try again.
                            if (status == GitStatus.Ok) {
                                DialogHelper.notifyCaller(getContext(), GitAction.Default);
                                dismiss();
                            } else if (status == GitStatus.AlreadyExists) {
                                Toast.makeText(getContext(), R.string.git_error_add_local_branch_exists, Toast.LENGTH_LONG).show();
                            } else if (status == GitStatus.HeadNotFound) {
                                Toast.makeText(getContext(), R.string.git_error_add_local_branch_no_head, Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getContext(), R.string.git_error_add_local_branch, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });
            });
        } catch (Exception e) {
            logger.error(e, "Could not handle dialog.");
        }

        return view;
    }

    @Override
    public void onDestroy() {
        // shutdown lets an already queued branch creation finish but accepts no new tasks.
        executorService.shutdown();
        super.onDestroy();
    }
}
