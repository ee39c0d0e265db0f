/*
 * Records a commit with a message, author name and email entered by the user, through GitService.
 * Author and email are prefilled from the default shared preferences and written back on each
 * valid Commit click before the commit runs, so the next dialog starts with them. The commit runs
 * on the dialog's single background thread. Its status becomes a toast on the UI thread, and the
 * caller is notified and the dialog closed whatever the outcome.
 */
package dorberix.verbtex.frontend.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import dorberix.verbnox.utility.Injector;
import dorberix.verbtex.R;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.service.GitAction;
import dorberix.verbtex.service.GitService;
import dorberix.verbtex.service.GitStatus;

public class DialogGitCommit extends DialogFragmentBase {
    private static final ILogger logger = LogManager.getLogger();
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        View view = inflater.inflate(R.layout.dialog_git_commit, container);
        EditText etMessage = view.findViewById(R.id.etMessage);
        EditText etAuthorName = view.findViewById(R.id.etAuthor);
        EditText etAuthorEmail = view.findViewById(R.id.etEmail);
        Context context = getContext();

        // getContext is null when the fragment is not attached; then the fields start empty and
        // the values are not saved later either.
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // The null default leaves the field empty until a commit has stored a name.
            etAuthorName.setText(prefs.getString("prefGitAuthor", null));
            etAuthorEmail.setText(prefs.getString("prefGitEmail", null));
        }

        try {

            view.findViewById(R.id.btnCancel).setOnClickListener(view2 -> {
                // Close.
                dismiss();
            });

            view.findViewById(R.id.btnCommit).setOnClickListener(view2 -> {
                // Commit.
                String message = etMessage.getText().toString();
                String author = etAuthorName.getText().toString();
                String email = etAuthorEmail.getText().toString();

                // All three fields are required; if any is blank, the click only logs and the
                // dialog stays open.
                if (message.length() == 0 || author.length() == 0 || email.length() == 0) {
                    logger.info("No message, author, email given.");
                    return;
                }

                if (context != null) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

                    // apply writes asynchronously, so the stored values can reach disk after the
                    // commit has started; each of the two edits stores one key.
                    prefs.edit()
                            .putString("prefGitAuthor", author)
                            .apply();
                    prefs.edit()
                            .putString("prefGitEmail", email)
                            .apply();
                }

                executorService.execute(() -> {
                    GitService gitService = Injector.inject(GitService.class);
                    GitStatus status = gitService.commit(message, author, email);

                    // With no activity, for example after the dialog was detached, no toast is
                    // shown and the caller is not notified.
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(() -> {

                            if (status == GitStatus.Ok) {
                                Toast.makeText(activity, R.string.git_commit_success, Toast.LENGTH_SHORT).show();
                            } else if (status == GitStatus.Conflict) {
                                Toast.makeText(activity, R.string.git_error_commit_conflict, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(activity, R.string.git_error_commit_failed, Toast.LENGTH_SHORT).show();
                            }

                            // This dialog closes on failure too, after the error toast, unlike the
                            // add-branch dialog, which stays open.
                            DialogHelper.notifyCaller(context, GitAction.Default);
                            dismiss();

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
        // Stops the worker from taking new tasks; a commit that is already queued still runs.
        executorService.shutdown();
        super.onDestroy();
    }
}
