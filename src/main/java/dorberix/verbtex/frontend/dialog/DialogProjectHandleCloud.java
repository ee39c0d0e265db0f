package dorberix.verbtex.frontend.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

import dorberix.verbtex.R;
import dorberix.verbtex.backend.Remote;
import dorberix.verbtex.backend.model.ShareListData;
import dorberix.verbtex.backend.model.ShareListResult;
import dorberix.verbtex.backend.task.BaseAsyncCallback;
import dorberix.verbtex.backend.task.remote.LoadShareListRemoteTask;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.VelaraUtility;
import dorberix.verbtex.domain.ProjectBase;
import dorberix.verbtex.frontend.remote.RemoteProjectListActivity;

/**
 * Handling of a pressed project from cloud.
 */
public class DialogProjectHandleCloud extends DialogFragmentBase {

    /**
     * Strings to display in this dialog. The content depends on if the user is project owner or not.
     * @param userIsOwner Is the project owned by the user?
     * @return The options.
     */
    private String[] getItems(boolean userIsOwner) {
        // In the Velara build only rename and remove are offered, whatever the ownership, so no
        // sharing entry ever appears there.
        if (VelaraUtility.isVelara()) {
            return new String[] {
                    getString(R.string.renameProject),
                    getString(R.string.removeProject)
            };
        }
        // Owners manage collaborators. Non-owners get "remove share" instead, which only detaches
        // the project from their own account.
        if (userIsOwner) {
            return new String[] {
                    getString(R.string.addCollaborator),
                    getString(R.string.removeCollaborator),
                    getString(R.string.renameProject),
                    getString(R.string.removeProject)
            };
        } else {
            return new String[] {
                    getString(R.string.removeShare),
                    getString(R.string.renameProject),
                    getString(R.string.removeProject)
            };
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // With no arguments at all, the owner menu is shown. A bundle without "isUserOwner" reads
        // as false and gives the non-owner menu.
        final String[] items = getItems(getArguments() == null || getArguments().getBoolean("isUserOwner"));
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(items,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        FragmentActivity activity = getActivity();
                        if (activity == null) return;

                        // If the fragment is no longer attached, the click is ignored and the
                        // dialog stays open.
                        FragmentManager fm = getFragmentManager();
                        if (fm == null) return;

                        // This dialog must only be hosted by RemoteProjectListActivity; any other
                        // host makes this cast throw ClassCastException.
                        RemoteProjectListActivity projectListActivity = (RemoteProjectListActivity) activity;

                        // Choices are matched by their displayed text, not by index, because the
                        // list length and order differ between the three menu variants. Two items
                        // with the same text would both go to the first matching branch.
                        if (items[which].equals(getString(R.string.addCollaborator)))
                        {
                            // Add the collaboration for a certain user.
                            dismiss();
                            showAddOwnedProjectDialog(fm);
                        }
                        else if (items[which].equals(getString(R.string.removeCollaborator)))
                        {
                            // Show information about who the owner is collaborating with.
                            final ProjectBase project = projectListActivity.getSelectedProject();
                            // With no project selected, close without contacting the server.
                            if (project == null) {
                                dismiss();
                                return;
                            }
                            // Unlike the other branches, the dialog stays open while the share
                            // list loads and is dismissed only in the callback.
                            ShareListData data = new ShareListData();
                            data.project = project.getId();
                            new LoadShareListRemoteTask(Remote.getInstance(getContext())).start(new ShareListData[]{
                                    data}, new BaseAsyncCallback<ShareListResult>() {
                                @Override
                                public void onResult(ShareListResult result, Exception exception) {
                                    // Dismissed first on every outcome, including errors. The
                                    // menu has closed by now, so messages go through the activity.
                                    dismiss();
                                    if (exception != null) {
                                        Toast.makeText(projectListActivity, R.string.errorNoInternetConnection, Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    final String status = result.status;
                                    // A reply without a status is reported like a missing
                                    // connection.
                                    if (status == null) {
                                        Toast.makeText(projectListActivity, R.string.errorNoInternetConnection, Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    // Any status other than OK closes silently without a message.
                                    if (status.equals(Constant.STATUS_OK)) {
                                        // The collaborators are stored on the activity as a copy
                                        // of the result. The removal dialog opens only when that
                                        // list is non-empty, so an unshared project just closes.
                                        projectListActivity.setCollaborators(new ArrayList<>(result.resources));
                                        if (!projectListActivity.getCollaborators().isEmpty()) {
                                            // Uses the fragment manager captured when the item was
                                            // clicked.
                                            showRemoveOwnedProjectDialog(fm);
                                        }
                                    }
                                }
                            });
                        }
                        else if (items[which].equals(getString(R.string.removeShare)))
                        {
                            // Remove this project from being shared to the current user.
                            dismiss();
                            showRemoveCollaboratedProjectDialog(fm);
                        }
                        else if (items[which].equals(getString(R.string.renameProject)))
                        {
                            // Rename this project.
                            dismiss();
                            showRenameProjectDialog(fm);
                        }
                        else if (items[which].equals(getString(R.string.removeProject)))
                        {
                            // Remove this project.
                            dismiss();
                            showRemoveProjectDialog(fm);
                        }
                        else
                        {
                            // Any unmatched item only closes the menu.
                            dismiss();
                        }
                    }});
        return builder.create();
    }

    /**
     * Display a dialog for adding a user to the collaboration.
     * @param fm The fragment manager used for this dialog.
     */
    private void showAddOwnedProjectDialog(FragmentManager fm) {
        DialogShareAddOwnedProject progressDialogFragment = new DialogShareAddOwnedProject();
        // The tag names the fragment inside fm; every helper here uses the class name as its tag.
        progressDialogFragment.show(fm, "DialogShareAddOwnedProject");
    }

    /**
     * Remove the project from the collaboration for a certain user.
     * @param fm The fragment manager used for this dialog.
     */
    private void showRemoveOwnedProjectDialog(FragmentManager fm) {
        DialogShareRemoveOwnedProject progressDialogFragment = new DialogShareRemoveOwnedProject();
        progressDialogFragment.show(fm, "DialogShareRemoveOwnedProject");
    }

    /**
     * Remove a project that is shared to the current user.
     * @param fm The fragment manager used for this dialog.
     */
    private void showRemoveCollaboratedProjectDialog(FragmentManager fm) {
        DialogShareRemoveCollaboratedProject progressDialogFragment = new DialogShareRemoveCollaboratedProject();
        progressDialogFragment.show(fm, "DialogShareRemoveCollaboratedProject");
    }

    /**
     * Display a dialog for renaming this project.
     * @param fm The fragment manager used for this dialog.
     */
    private void showRenameProjectDialog(FragmentManager fm) {
        DialogRenameProject rdd = new DialogRenameProject();
        rdd.show(fm, "DialogRenameProject");
    }

    /**
     * Display a dialog for removing this project.
     * @param fm The fragment manager used for this dialog.
     */
    private void showRemoveProjectDialog(FragmentManager fm) {
        DialogRemoveProject rdd = new DialogRemoveProject();
        rdd.show(fm, "DialogRemoveProject");
    }
}
