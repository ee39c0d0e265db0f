/*
 * Confirmation dialog that removes a document, by name, from the EditorFragment shown in the
 * R.id.flRoot container. createInstance stores the name under "name" in the arguments. Yes passes
 * that name to removeDocument, and both buttons dismiss the dialog.
 */
package dorberix.verbtex.frontend.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import dorberix.verbtex.R;
import dorberix.verbtex.frontend.fragment.EditorFragment;

public class DialogRemoveDocument extends DialogFragmentBase {
    public static DialogRemoveDocument createInstance(String documentName) {
        Bundle args = new Bundle();
        args.putString("name", documentName);
        DialogRemoveDocument dialog = new DialogRemoveDocument();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_remove_document, container);

        // The editor is looked up once, when the view is built. If the container holds some other
        // fragment, the result is null and Yes only closes the dialog.
        EditorFragment editorFragment = getEditorFragment();

        view.findViewById(R.id.btnYes).setOnClickListener((v)-> {
            if (editorFragment != null) {
                Bundle args = getArguments();
                if (args != null) {
                    // A dialog created without createInstance has no arguments, and then nothing
                    // is removed.
                    editorFragment.removeDocument(args.getString("name", null));
                }
            }
            dismiss();
        });

        view.findViewById(R.id.btnNo).setOnClickListener((v)-> {
            dismiss();
        });

        return view;
    }

    private EditorFragment getEditorFragment() {
        Fragment fragment = getParentFragmentManager().findFragmentById(R.id.flRoot);
        if (fragment instanceof EditorFragment) {
            return (EditorFragment)fragment;
        }
        return null;
    }
}
