/*
 * Collects a document name and a subfolder, then hands them to the editor fragment that occupies
 * the parent fragment manager's flRoot container. The Add button normalizes the subfolder, closes
 * the dialog, validates both values, and then either shows an error toast or calls addDocument
 * with the fixed-up name.
 */
package dorberix.verbtex.frontend.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import dorberix.verbtex.R;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.StringUtility;
import dorberix.verbtex.common.utility.Validator;
import dorberix.verbtex.common.utility.VelaraUtility;
import dorberix.verbtex.frontend.fragment.EditorFragment;

public class DialogAddDocument extends DialogFragmentBase {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_add_document, container);
        // The editor fragment is looked up once, when the view is created; if it is null, every
        // Add tap simply dismisses the dialog.
        EditorFragment editorFragment = getEditorFragment();

        view.findViewById(R.id.btnAdd).setOnClickListener(v -> {
            // The fragment's view is fetched again at click time rather than reusing the inflated
            // view, and a null view also just dismisses.
            View v2 = getView();
            if (v2 == null) {
                dismiss();
                return;
            }
            if (editorFragment == null) {
                dismiss();
                return;
            }

            EditText etAddDocument = v2.findViewById(R.id.etAddDocument);
            String documentName = etAddDocument.getText().toString().trim();

            EditText etAddSubfolder = v2.findViewById(R.id.etAddSubfolder);
            String subfolder = etAddSubfolder.getText().toString().trim();

            // Backslash constants become separator constants, a separator is appended if missing,
            // and trimSlash runs last. An empty subfolder therefore reaches trimSlash as a lone
            // separator.
            subfolder = subfolder.replace(Constant.CHARACTER_BACKSLASH, Constant.CHARACTER_SEPARATOR).trim();
            if (!subfolder.endsWith(Constant.CHARACTER_SEPARATOR))
                subfolder += Constant.CHARACTER_SEPARATOR;
            subfolder = StringUtility.trimSlash(subfolder);

            // The dialog closes before validation, so input that fails validation is discarded and
            // the user must reopen the dialog.
            dismiss();

            // The value 2 is formatted into the message as the minimum length.
            if (!Validator.isFileNameOnlyValid(documentName))
                Toast.makeText(getActivity(), getString(R.string.invalidDocumentNameTheProjectMustBeAtLeastCharactersLong, 2), Toast.LENGTH_LONG).show();
            else if (!Validator.isValidFolderName(subfolder))
                Toast.makeText(getActivity(), R.string.invalidSubfolderName, Toast.LENGTH_LONG).show();
            else
                editorFragment.addDocument(VelaraUtility.fixNewDocumentName(documentName), subfolder);
        });
        view.findViewById(R.id.btnCancel).setOnClickListener(v -> dismiss());

        return view;
    }

    /**
     * Returns null when the flRoot container holds no fragment or holds a fragment of another
     * type.
     */
    private EditorFragment getEditorFragment() {
        FragmentManager fm = getParentFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.flRoot);
        if (fragment instanceof EditorFragment)
            return (EditorFragment) fragment;
        return null;
    }
}
