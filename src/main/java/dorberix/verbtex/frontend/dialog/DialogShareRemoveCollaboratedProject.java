/*
 * Yes/No confirmation that asks RemoteProjectListActivity to remove the selected project shared to
 * the current user. Both buttons close the dialog.
 */
package dorberix.verbtex.frontend.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import dorberix.verbtex.R;
import dorberix.verbtex.frontend.remote.RemoteProjectListActivity;

public class DialogShareRemoveCollaboratedProject extends DialogFragmentBase
{
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.dialog_share_remove_collaborated_project, container);

        view.findViewById(R.id.btnYes).setOnClickListener((v) ->
        {
            FragmentActivity activity = getActivity();
            // In any other activity nothing is removed. The selected project is read when Yes is
            // clicked, not when the dialog opens.
            if (activity instanceof RemoteProjectListActivity)
                ((RemoteProjectListActivity) activity).removeCurrentSharedProject(((RemoteProjectListActivity) getActivity()).getSelectedProject());

            dismiss();
        });

        view.findViewById(R.id.btnNo).setOnClickListener((v) -> dismiss());

        return view;
    }
}
