/*
 * Lists the project names from the "projects" argument in a single-choice dialog and starts a
 * CopyToCloudModeTask for the chosen one with the remote place constant. When the task finishes,
 * its status is mapped to a toast on the UI thread, and on success a hosting
 * RemoteProjectListActivity is refreshed. The dialog dismisses as soon as the task starts. For
 * that reason the callback works through the context and activity captured when the dialog was
 * created, not through the fragment.
 */
package dorberix.verbtex.frontend.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import dorberix.verbtex.R;
import dorberix.verbtex.backend.Remote;
import dorberix.verbtex.backend.asynctask.CopyToCloudModeTask;
import dorberix.verbtex.backend.model.StatusResult;
import dorberix.verbtex.backend.task.BaseAsyncCallback;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.frontend.remote.RemoteProjectListActivity;

public class DialogCopyProjectToCloudMode extends DialogFragment {

    private static final ILogger logger = LogManager.getLogger();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();

        String[] projects = null;

        if (arguments != null) {
            projects = arguments.getStringArray("projects");
        }

        // The first entry is read unconditionally, so the argument must hold at least one project;
        // this matches the preselected index 0 below. The one-element array lets the lambdas
        // update the choice.
        final String[] selected = {projects[0]};
        final String[] finalProjects = projects;

        final Context context = getContext();
        final Activity activity = getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.selectProject);
        // Tapping position 2, for example, stores finalProjects[2] as the project to copy.
        builder.setSingleChoiceItems(projects, 0, (dialog, position) -> selected[0] = finalProjects[position]);
        builder.setPositiveButton(R.string.importProject, (dialog, id) -> {
            if (selected[0] != null) {
                CopyToCloudModeTask task = new CopyToCloudModeTask(Remote.getInstance(context), selected[0], Constant.PLACE_REMOTE);
                // The untyped callback casts the result and forwards it to the typed overload
                // below.
                task.start(new Void[0], new BaseAsyncCallback() {
                    @Override
                    public void onResult(Object result, Exception exception) {
                        onResult((StatusResult) result, exception);
                    }

                    public void onResult(StatusResult result, Exception exception) {
                        // The status is logged before the activity check, so it is recorded even
                        // when no UI feedback can be shown.
                        logger.info("[onResult] Result: " + result.status);
                        if (activity == null)
                            return;
                        // The toasts and the refresh are posted to the UI thread.
                        activity.runOnUiThread(() -> {
                            // Statuses are checked in order; any status not listed here falls
                            // through to the generic copy error toast.
                            if (result.status.equals(Constant.STATUS_OK)) {
                                Toast.makeText(context, R.string.copyToRemoteModeSuccess, Toast.LENGTH_SHORT).show();
                                if (activity instanceof RemoteProjectListActivity) {
                                    RemoteProjectListActivity remoteProjectListActivity = (RemoteProjectListActivity) activity;
                                    remoteProjectListActivity.refresh();
                                }
                            } else if (result.status.equals(Constant.STATUS_NO_INTERNET_CONNECTION)) {
                                Toast.makeText(context, R.string.errorNoInternetConnection, Toast.LENGTH_SHORT).show();
                            } else if (result.status.equals(Constant.STATUS_PROJECT_MAX_EXCEEDED)) {
                                Toast.makeText(context, R.string.youAreAllowedToCreate4Projects, Toast.LENGTH_SHORT).show();
                            } else if (result.status.equals(Constant.STATUS_PROJECT_EXISTS)) {
                                Toast.makeText(context, R.string.copyToRemoteModeProjectAlreadyExists, Toast.LENGTH_SHORT).show();
                            } else if (result.status.equals(Constant.STATUS_LOGIN_INACTIVE)) {
                                Toast.makeText(context, R.string.yourAcountHasBeenDeactivated, Toast.LENGTH_SHORT).show();
                            } else if (result.status.equals(Constant.STATUS_INVALID_STRUCTURE)) {
                                Toast.makeText(context, R.string.invalidProjectStructure, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(context, R.string.copyToRemoteModeError, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
            }

            // Dismissal happens right after the task starts, without waiting for its result.
            dismiss();
        });
        builder.setNegativeButton(R.string.cancel, (dialog, id) -> dismiss());
        return builder.create();
    }
}
