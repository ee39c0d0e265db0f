/*
 * Reads a project name and, if it validates, asks the hosting ProjectListActivity to create it;
 * otherwise it shows a short toast. The dialog is capped at 350dp wide through the base class
 * width hook.
 */
package dorberix.verbtex.frontend.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import dorberix.verbtex.R;
import dorberix.verbtex.common.utility.Validator;
import dorberix.verbtex.frontend.ProjectListActivity;

public class DialogAddProject extends DialogFragmentBase {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_add_project, container);
        // The host is resolved once; when the dialog is hosted by another activity, Add only
        // dismisses.
        ProjectListActivity projectListActivity = getProjectListActivity();

        view.findViewById(R.id.btnAdd).setOnClickListener(v -> {
            View v2 = getView();
            if (v2 == null) {
                dismiss();
                return;
            }
            if (projectListActivity == null) {
                dismiss();
                return;
            }
            EditText etAddDocument = v2.findViewById(R.id.etAddProject);
            String projectName = etAddDocument.getText().toString().trim();
            // The dialog is dismissed before validation, so a rejected name is not kept for
            // editing.
            dismiss();

            // The value 2 is passed into the error message as the minimum length.
            if (Validator.isValidProjectName(projectName))
                projectListActivity.handleProjectNewClick(projectName);
            else
                Toast.makeText(getActivity(),
                        getString(R.string.invalidProjectNameTheProjectMustBeAtLeastCharactersLong, 2),
                        Toast.LENGTH_SHORT).show();
        });

        view.findViewById(R.id.btnCancel).setOnClickListener(v -> dismiss());

        return view;
    }

    /**
     * Returns null when the dialog is detached or hosted by any other activity type.
     */
    private ProjectListActivity getProjectListActivity() {
        FragmentActivity activity = getActivity();
        if (activity instanceof ProjectListActivity)
            return (ProjectListActivity) activity;
        return null;
    }

    @Override
    protected int getMaxWidthInDp() {
        return 350;
    }
}
