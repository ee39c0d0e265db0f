package dorberix.verbtex.frontend.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import dorberix.verbtex.R;
import dorberix.verbtex.frontend.ProjectListActivity;

/**
 * Asks for a new name of the project at Global.projectlist_position and passes it to the hosting
 * ProjectListActivity, which checks and applies it.
 */
public class DialogRenameProject extends DialogFragmentBase {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_rename_project, container);
        EditText etNewProjectName = view.findViewById(R.id.etNewProjectName);

        view.findViewById(R.id.btnRename).setOnClickListener((v) -> {
            dismiss();
            ((ProjectListActivity) requireActivity()).renameProject(etNewProjectName.getText().toString());
        });

        view.findViewById(R.id.btnCancel).setOnClickListener((v) -> dismiss());

        return view;
    }
}
