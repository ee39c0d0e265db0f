/*
 * Form dialog for sharing the selected remote project with another user. On Add it reads the user
 * name and the read-only flag and passes both to RemoteProjectListActivity.shareSelectedProjectTo.
 * Both buttons close the dialog.
 */
package dorberix.verbtex.frontend.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import dorberix.verbtex.R;
import dorberix.verbtex.frontend.remote.RemoteProjectListActivity;

public class DialogShareAddOwnedProject extends DialogFragmentBase
{
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.dialog_share_add_owned_project, container);
        view.findViewById(R.id.btnAdd).setOnClickListener((v) ->
        {
            // Get user name of the person to collaborate with.
            final String userName = ((EditText)view.findViewById(R.id.etShareToUser)).getText().toString().trim();
            boolean readOnly = ((CheckBox)view.findViewById(R.id.cbReadOnly)).isChecked();

            // Share the selected project with this user.
            FragmentActivity activity = getActivity();
            // The name is trimmed but may be empty, and no check happens here. In any other host
            // activity the input is dropped and the dialog simply closes.
            if (activity instanceof RemoteProjectListActivity)
                ((RemoteProjectListActivity) activity).shareSelectedProjectTo(userName, readOnly);

            dismiss();
        });

        view.findViewById(R.id.btnCancel).setOnClickListener((v) -> dismiss());

        return view;
    }
}
