/*
 * Confirmation dialog that turns on upstream tracking for a local branch, reading "local-branch"
 * and "remote-branch" from the arguments and showing both in the description. The git work runs on
 * a single-thread executor owned by the fragment. When it finishes, the caller is notified with
 * GitAction.Default and the dialog is closed on the UI thread. onDestroy shuts the executor down.
 */
package dorberix.verbtex.frontend.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import dorberix.verbnox.utility.Injector;
import dorberix.verbtex.R;
import dorberix.verbtex.VelaraApplication;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.service.GitAction;
import dorberix.verbtex.service.GitService;
import dorberix.verbtex.service.GitUtility;

public class DialogGitTrackBranch extends DialogFragmentBase {
    private static final ILogger logger = LogManager.getLogger();
    /**
     * One worker per dialog instance, so repeated Yes taps queue their tracking calls one after
     * another instead of running them at the same time.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        var view = inflater.inflate(R.layout.dialog_git_track_branch, container);
        var context = VelaraApplication.getAppContext();
        var arguments = getArguments();

        var localBranch = (arguments != null) ? arguments.getString("local-branch") : null;
        var remoteBranch = (arguments != null) ? arguments.getString("remote-branch") : null;
        // Both branch names are required to show the dialog, but remote-branch is used only in the
        // description; enableTracking receives just the local branch name and the credentials.
        if(context == null || localBranch == null || remoteBranch == null) {
            dismiss();
            return view;
        }

        var tvDesc = (TextView)view.findViewById(R.id.tvDesc);
        tvDesc.setText(getString(R.string.git_track_branch_desc, localBranch, remoteBranch));

        var btnNo = view.findViewById(R.id.btnNo);
        btnNo.setOnClickListener(v -> dismiss());

        var btnYes = view.findViewById(R.id.btnYes);
        btnYes.setOnClickListener(v -> {
            // Fetching credentials and calling enableTracking happen on the worker thread, keeping
            // git work off the main thread.
            executorService.execute(() -> {
                var gitService = Injector.inject(GitService.class);
                var credentials = GitUtility.getCredentials(context);
                gitService.enableTracking(arguments.getString("local-branch"), credentials);
                var activity = getActivity();
                // If the fragment has lost its activity by the time the work ends, the caller is
                // not notified and dismiss is not called.
                if(activity == null) return;
                activity.runOnUiThread(() -> {
                    DialogHelper.notifyCaller(context, GitAction.Default);
                    dismiss();
                });
            });
        });

        return view;
    }

    @Override
    public void onDestroy() {
        // shutdown refuses new tasks but lets a tracking call that is already queued or running
        // complete.
        executorService.shutdown();
        super.onDestroy();
    }

}
