/*
 * Builds a single-choice dialog listing the host activity's collaborators, adding a read-only
 * label where flagged, and on Remove asks the activity to unshare the selected project from the
 * chosen entry. The selected index is stored in the activity, not the dialog, so the reset, the
 * choice listener and the Remove button all read and write the same value.
 */
package dorberix.verbtex.frontend.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import dorberix.verbtex.R;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.frontend.remote.RemoteProjectListActivity;

public class DialogShareRemoveOwnedProject extends DialogFragmentBase {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
        builder.setTitle(R.string.removeCollaborator);
        RemoteProjectListActivity currentActivity = (RemoteProjectListActivity) getActivity();
        if (currentActivity != null) {
            // Row i is built from collaborator i, so the index passed to unshare matches the list
            // order; a read-only entry becomes its name, a whitespace and the read-only label, and
            // any other entry is just the name.
            CharSequence[] items = new CharSequence[currentActivity.getCollaborators().size()];

            for (int i = 0; i < currentActivity.getCollaborators().size(); i++) {
                String item = currentActivity.getCollaborators().get(i).getName() +
                        (currentActivity.getCollaborators().get(i).isReadOnly ? Constant.CHARACTER_WHITESPACE + getString(R.string.readOnlyInBraces) : Constant.CHARACTER_EMPTY);
                items[i] = item;
            }

            // Resets the stored index to match the preselected row 0, so pressing Remove without
            // touching the list targets the first collaborator rather than an index left by an
            // earlier dialog.
            currentActivity.setCurrentShareIndex(0);
            builder.setSingleChoiceItems(items, 0, (dialog, which) -> currentActivity.setCurrentShareIndex(which));

            builder.setPositiveButton(R.string.remove, (dialog, which) -> {
                RemoteProjectListActivity activity = (RemoteProjectListActivity) getActivity();
                activity.unshareSelectedProjectFrom(currentActivity.getCurrentShareIndex());
            });
        }
        // Cancel is added even when no activity is available, so the dialog then shows only its
        // title and this button.
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dismiss());

        return builder.create();
    }
}
