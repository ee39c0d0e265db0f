/*
 * Lets the user resolve Git conflict markers in a project file inside an editor view. The file
 * path is built from the app directory, the local place constant and the project and file
 * arguments, and its text is loaded into the editor. Next conflict moves the cursor to a start
 * marker. Yours and Theirs rewrite the conflict block at the cursor through merge. Accept saves
 * the edited text, marks the file resolved in GitService and notifies the caller.
 */
package dorberix.verbtex.frontend.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import java.io.File;

import dorberix.verbnox.utility.Injector;
import dorberix.verbtex.R;
import dorberix.verbtex.VelaraApplication;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.AppFile;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.Filesystem;
import dorberix.verbtex.editor.DorberixEditor;
import dorberix.verbtex.service.GitAction;
import dorberix.verbtex.service.GitService;

public class DialogGitMerge extends DialogFragment {
    private static final ILogger logger = LogManager.getLogger();
    /**
     * Position of the last start marker jumped to; the next search resumes just after it.
     */
    private int currentIndex = 0;
    private String MARKER_START = "<<<<<<< ";
    private String MARKER_SPLIT = "=======";
    private String MARKER_END = ">>>>>>> ";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        View view = inflater.inflate(R.layout.dialog_git_merge, container);
        String file = null;
        String project = null;
        Bundle args = getArguments();

        if (args != null) {
            file = args.getString("file");
            project = args.getString("project");
        }

        Context context = VelaraApplication.getAppContext();
        File dir = AppFile.getAppDir(context);

        // Any missing argument, context or app directory closes the dialog before the editor is
        // set up.
        if (file == null || project == null || context == null || dir == null) {
            dismiss();
            return view;
        }

        Filesystem fs = new Filesystem(context);
        DorberixEditor etMain = view.findViewById(R.id.mainTextArea);
        etMain.setDialogEditor();

        File projectFile = new File(dir.getAbsolutePath() + File.separator + Constant.PLACE_LOCAL + File.separator + project + File.separator + file);
        etMain.setEditorText(fs.getText(projectFile.getAbsolutePath()));

        view.findViewById(R.id.btnYours).setOnClickListener(v -> {
            try {
                merge(etMain, true);
            } catch (Exception e) {
                logger.error(e, "[Yours] Could not take change.");
                dismiss();
            }
        });

        view.findViewById(R.id.btnTheirs).setOnClickListener(v -> {
            try {
                merge(etMain, false);
            } catch (Exception e) {
                logger.error(e, "[Theirs] Could not take change.");
                dismiss();
            }
        });

        view.findViewById(R.id.btnNextConflict).setOnClickListener(v -> {
            Editable textField = etMain.getText();
            if (textField == null) return;
            // Searching from one past the current position lets repeated presses move on to the
            // next block instead of finding the same one again.
            currentIndex = textField.toString().indexOf(MARKER_START, currentIndex + 1);

            // When no later marker exists, the search wraps to the first marker in the text; if
            // there is none at all, the cursor stays where it is.
            if (currentIndex == -1) {
                // Restart search.
                currentIndex = 0;
                currentIndex = textField.toString().indexOf(MARKER_START, currentIndex);

                if (currentIndex == -1) return;
            }

            etMain.setSelection(currentIndex);
        });

        view.findViewById(R.id.btnCancel).setOnClickListener(v -> dismiss());

        view.findViewById(R.id.btnAccept).setOnClickListener(v -> {
            Editable text = etMain.getText();
            if (text == null) return;
            // Only a successful save marks the file resolved and notifies the caller; the dialog
            // closes in either case.
            if (fs.saveText(projectFile.getAbsolutePath(), text.toString())) {
                Injector.inject(GitService.class).markAsResolved(args.getString("file"));
                DialogHelper.notifyCaller(context, GitAction.Default);
            }
            dismiss();
        });

        return view;
    }

    /**
     * startIndex is searched from the cursor and must not lie past it, so the cursor has to sit
     * exactly on a start marker, as Next conflict leaves it; otherwise nothing changes. For yours,
     * the text from the split marker through the end-marker line is removed, then the start-marker
     * line, which keeps the first side. For theirs, the end-marker line is removed, then
     * everything from the start marker through the split line, which keeps the second side.
     */
    private void merge(DorberixEditor editor, boolean yours) {
        Editable textField = editor.getText();
        if (textField == null) return;

        int selectedIndex = editor.getSelectionStart();
        int startIndex = textField.toString().indexOf(MARKER_START, selectedIndex);
        int splitIndex = textField.toString().indexOf(MARKER_SPLIT, selectedIndex);
        int endIndex = textField.toString().indexOf(MARKER_END, selectedIndex);

        if (startIndex == -1 || splitIndex == -1 || endIndex == -1) return;
        if (!(selectedIndex >= startIndex && selectedIndex < splitIndex && splitIndex < endIndex)) return;

        int newLineStart = textField.toString().indexOf("\n", selectedIndex);
        int newLineSplit = textField.toString().indexOf("\n", splitIndex);
        int newLineEnd = textField.toString().indexOf("\n", endIndex);

        // With no newline after the end marker, the removal runs to the end of the text.
        if (newLineEnd == -1) {
            newLineEnd = textField.toString().length() - 1;
        }

        // The later range is always removed first, so the earlier indices still point at the same
        // text.
        if (!yours) {
            textField = editor.getText();
            textField.replace(endIndex, newLineEnd + 1, "");

            textField = editor.getText();
            textField.replace(selectedIndex, newLineSplit + 1, "");
        } else {
            textField = editor.getText();
            textField.replace(splitIndex, newLineEnd + 1, "");

            textField = editor.getText();
            textField.replace(selectedIndex, newLineStart + 1, "");
        }

    }
}
