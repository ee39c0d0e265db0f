/*
 * Rename dialog for a document of the EditorFragment in R.id.flRoot. createInstance stores the
 * file id and the current name in the arguments. The view fills the text field from that name
 * through DocumentUtility.getFileName. On Rename it sends the id, the old name and the entered
 * text as a SelectedRenameFileInfo to renameFile.
 */
package dorberix.verbtex.frontend.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import java.io.File;

import dorberix.verbtex.R;
import dorberix.verbtex.VelaraApplication;
import dorberix.verbtex.common.utility.AppFile;
import dorberix.verbtex.common.utility.DocumentUtility;
import dorberix.verbtex.domain.SelectedRenameFileInfo;
import dorberix.verbtex.frontend.fragment.EditorFragment;

/**
 * Dialog for renaming a document.
 */
public class DialogRenameDocument extends DialogFragmentBase {
    public static DialogRenameDocument createInstance(long fromFileId, String fromFileName) {
        Bundle args = new Bundle();
        args.putLong("fromFileId", fromFileId);
        args.putString("fromFileName", fromFileName);
        DialogRenameDocument dialog = new DialogRenameDocument();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_rename_document, container);

        EditorFragment editorFragment = getEditorFragment();

        view.findViewById(R.id.btnCancel).setOnClickListener((v)-> {
            dismiss();
        });

        // Without an app directory the view is returned early. Only Cancel is wired then, the text
        // field stays empty, and pressing Rename does nothing.
        File appDirectory = AppFile.getAppDir(VelaraApplication.getAppContext());
        if (appDirectory == null)
            return view;

        // Defaults for a dialog created without arguments: id -1 and an empty name.
        long fileId = -1;
        String fileName = "";

        Bundle args = getArguments();
        if (args != null) {
            fileId = args.getLong("fromFileId");
            fileName = args.getString("fromFileName");
        }

        // Copied into final locals because the Rename lambda can only capture effectively final
        // variables.
        final long finalFileId = fileId;
        final String finalFileName = fileName;

        EditText etNewFileName = view.findViewById(R.id.etNewFileName);
        etNewFileName.setText(DocumentUtility.getFileName(finalFileName));

        view.findViewById(R.id.btnRename).setOnClickListener((v)-> {
            if (editorFragment != null) {
                // The new name is passed exactly as typed, with no trimming or checks in this
                // dialog. The old full name goes along with it.
                editorFragment.renameFile(new SelectedRenameFileInfo(finalFileId, finalFileName, etNewFileName.getText().toString()));
            }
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
