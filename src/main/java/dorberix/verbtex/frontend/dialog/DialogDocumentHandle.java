/*
 * Offers rename, move and, when allowed, remove actions for one document, and opens the dialog for
 * the chosen action. createInstance packs the deletable flag, the document id, the short name and
 * the folder info as JSON into the arguments. onCreateDialog reads them back and builds the item
 * list. On a tap it dismisses itself and shows the matching follow-up dialog through the parent
 * fragment manager.
 */
package dorberix.verbtex.frontend.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.google.gson.Gson;

import dorberix.verbtex.R;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.DocumentUtility;
import dorberix.verbtex.common.utility.FolderInfo;
import dorberix.verbtex.domain.Document;
import dorberix.verbtex.domain.ProjectBase;

public class DialogDocumentHandle extends DialogFragmentBase {

    private static final ILogger logger = LogManager.getLogger();

    /**
     * The folder info travels as a Gson JSON string, and the name stored is the short form
     * computed against the project.
     */
    public static DialogDocumentHandle createInstance(boolean deletable, Document document, ProjectBase project, FolderInfo folderInfo) {
        Bundle args = new Bundle();
        args.putBoolean("isDeletable", deletable);
        args.putLong("fromFileId", document.getId());
        args.putString("fromFileName", DocumentUtility.getDocumentNameShort(document, project));
        args.putString("folderInfo", new Gson().toJson(folderInfo));

        DialogDocumentHandle dialogDocumentHandle = new DialogDocumentHandle();
        dialogDocumentHandle.setArguments(args);
        return dialogDocumentHandle;
    }

    /**
     * The remove entry is appended last, so the rename and move entries keep positions 0 and 1 in
     * both lists.
     */
    private String[] getItems(boolean isDeletable) {
        if (isDeletable)
            return new String[]
                    {getString(R.string.renameFile),
                            getString(R.string.moveFile),
                            getString(R.string.removeFile)
                    };
        else
            return new String[]
                    {getString(R.string.renameFile),
                            getString(R.string.moveFile)
                    };
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        // These defaults apply when no arguments are set: not deletable, id -1, and empty name and
        // folder info.
        boolean isDeletable = false;
        long fromFileId = -1;
        String fromFileName = "";
        String folderInfoJson = "";

        if (arguments != null) {
            isDeletable = arguments.getBoolean("isDeletable");
            fromFileId = arguments.getLong("fromFileId");
            fromFileName = arguments.getString("fromFileName");
            folderInfoJson = arguments.getString("folderInfo");
        }

        final String[] items = getItems(isDeletable);

        // Effectively final copies let the click lambda capture the values.
        final String finalFromFileName = fromFileName;
        final long finalFromFileId = fromFileId;
        final String finalFolderInfoJson = folderInfoJson;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(items, (dialog, which) -> {
            // This dialog is dismissed first; the parent fragment manager then shows the next
            // dialog in its place.
            dismiss();
            FragmentManager fm = getParentFragmentManager();
            DialogFragmentBase dfb;
            /* Remove file */
            if (items[which].equals(getString(R.string.removeFile))) {
                // Removal needs only the name, moving also needs the id and the folder JSON, and
                // renaming takes the id and the name.
                dfb = DialogRemoveDocument.createInstance(finalFromFileName);
                dfb.show(fm, DialogRemoveDocument.class.getSimpleName());
            }
            /* Move file */
            else if (items[which].equals(getString(R.string.moveFile))) {
                dfb = DialogMoveDocument.createInstance(finalFromFileId, finalFromFileName, finalFolderInfoJson);
                dfb.show(fm, DialogMoveDocument.class.getSimpleName());
            }
            /* Rename file */
            else if (items[which].equals(getString(R.string.renameFile))) {
                dfb = DialogRenameDocument.createInstance(finalFromFileId, finalFromFileName);
                dfb.show(fm, DialogRenameDocument.class.getSimpleName());
            }
        });
        return builder.create();
    }
}
