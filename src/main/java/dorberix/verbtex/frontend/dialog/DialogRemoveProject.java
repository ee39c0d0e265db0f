package dorberix.verbtex.frontend.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dorberix.verbtex.R;
import dorberix.verbtex.frontend.ProjectListActivity;

/**
 * Confirmation before the hosting ProjectListActivity removes the project at
 * Global.projectlist_position.
 */
public class DialogRemoveProject extends DialogFragmentBase {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_remove_project, container);

        view.findViewById(R.id.btnYes).setOnClickListener((v) -> {
            dismiss();
            if (getActivity() instanceof ProjectListActivity) {
                ((ProjectListActivity) getActivity()).removeCurrentProject();
            }
        });

        view.findViewById(R.id.btnNo).setOnClickListener((v) -> dismiss());

        return view;
    }
}
