/*
 * Asks a fixed question in the shared yes/no layout; Yes closes the dialog and tells the host to
 * remove its current project, No only closes it.
 */
package dorberix.verbtex.frontend.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dorberix.verbtex.R;
import dorberix.verbtex.frontend.ProjectListActivity;

/**
 * Confirmation before the hosting ProjectListActivity removes the project at
 * Global.projectlist_position.
 */
public class DialogRemoveProject extends DialogFragmentBase {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_git_are_you_sure, container);
        ((TextView) view.findViewById(R.id.tvDesc)).setText(R.string.removeProjectQuestion);

        // The host must be a ProjectListActivity or the cast throws; which project goes is decided
        // there, not here.
        view.findViewById(R.id.btnYes).setOnClickListener((v) -> {
            dismiss();
            ((ProjectListActivity) requireActivity()).removeCurrentProject();
        });

        view.findViewById(R.id.btnNo).setOnClickListener((v) -> dismiss());

        return view;
    }
}
