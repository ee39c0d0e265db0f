/*
 * Dialog that lets the user choose a subfolder before the editor fragment in flRoot opens the
 * system file chooser. The field is prefilled from the "prefManageFilesFolder" preference. On
 * Choose File, the entered text is normalised and validated, saved back to that preference, and
 * only then is showSystemFileDialog called. An invalid name shows a toast instead.
 */
package dorberix.verbtex.frontend.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import dorberix.verbtex.R;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.StringUtility;
import dorberix.verbtex.common.utility.Validator;
import dorberix.verbtex.frontend.fragment.EditorFragment;

public class DialogManageFileFolder extends DialogFragmentBase {

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        var view = inflater.inflate(R.layout.dialog_manage_file_folder, container);
        // Looked up once when the view is created, so the click handler acts on the editor that
        // was present when the dialog opened.
        var editorFragment = getEditorFragment();

        var etSubfolder = view.<EditText>findViewById(R.id.etSubfolder);

        var sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        var subfolder = sharedPref.getString("prefManageFilesFolder", null);
        // A stored value equal to the separator alone leaves the field empty instead of showing
        // that separator.
        if(subfolder != null && !subfolder.equals(Constant.CHARACTER_SEPARATOR)) {
            etSubfolder.setText(subfolder);
        }

        var btnChooseFile = view.findViewById(R.id.btnChooseFile);
        btnChooseFile.setOnClickListener(v -> {
            if(editorFragment == null) {
                dismiss();
                return;
            }

            // Subfolder
            var newSubfolder = etSubfolder.getText().toString().trim()
                            .replace(Constant.CHARACTER_BACKSLASH, Constant.CHARACTER_SEPARATOR);

            newSubfolder = StringUtility.trimSlash(newSubfolder.trim());
            // After trimming, a separator is appended if missing, so the value that is validated
            // and saved always ends with one.
            if(!newSubfolder.endsWith(Constant.CHARACTER_SEPARATOR)) {
                newSubfolder += Constant.CHARACTER_SEPARATOR;
            }

            // The dialog is dismissed before validation, so both the toast and the file chooser
            // appear after it has started closing.
            dismiss();

            if(Validator.isValidFolderName(newSubfolder)) {
                // Save prefManageFilesFolder
                var editor = sharedPref.edit();
                editor.putString("prefManageFilesFolder", newSubfolder);
                // apply updates the in-memory preferences at once and writes them to disk in the
                // background.
                editor.apply();

                editorFragment.showSystemFileDialog();
            } else {
                Toast.makeText(getActivity(), getString(R.string.invalidSubfolderName), Toast.LENGTH_LONG).show();
            }
        });

        var btnCancel = view.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(v -> dismiss());

        return view;
    }

    private EditorFragment getEditorFragment() {
        var fragment = getParentFragmentManager().findFragmentById(R.id.flRoot);
        if(fragment == null || !(fragment instanceof EditorFragment)) {
            return null;
        }
        return (EditorFragment)fragment;
    }

}
