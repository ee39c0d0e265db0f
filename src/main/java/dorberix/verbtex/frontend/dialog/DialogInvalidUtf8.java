/*
 * Dialog that lists documents containing invalid UTF-8, taken from the "invalidUtf8DocumentNames"
 * argument and joined with commas into the message. Convert asks the editor fragment hosted in
 * flRoot to convert the text, and Cancel asks it to ignore the problem. Both actions look the
 * editor up at click time, log any exception and then always dismiss.
 */
package dorberix.verbtex.frontend.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import dorberix.verbtex.R;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.frontend.fragment.EditorFragment;

public class DialogInvalidUtf8 extends DialogFragmentBase {
    private static final ILogger logger = LogManager.getLogger();

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        var view = inflater.inflate(R.layout.dialog_invalid_utf8, container);
        var arguments = getArguments();

        ArrayList<String> invalidUtf8DocumentNames = null;
        if(arguments != null) {
            invalidUtf8DocumentNames = arguments.getStringArrayList("invalidUtf8DocumentNames");
        }

        // A missing bundle or list falls back to an empty list, so the message still renders, with
        // an empty name part.
        if(invalidUtf8DocumentNames == null) {
            invalidUtf8DocumentNames = new ArrayList<>();
        }

        TextView tvMessage = view.findViewById(R.id.tvMessage);
        // Example: the names "a.tex" and "b.tex" become "a.tex, b.tex" in the template.
        String documentNames = TextUtils.join(", ", invalidUtf8DocumentNames);
        tvMessage.setText(this.getString(R.string.invalidUtf8Template, documentNames));

        var btnConvert = view.findViewById(R.id.btnConvert);
        btnConvert.setOnClickListener(v -> {
            try {
                var editorFragment = getEditorFragment();
                // If flRoot holds no editor, there is nothing to convert and the dialog still
                // closes.
                if(editorFragment != null) editorFragment.convertInvalidUtf8();
            } catch(Exception ex) {
                logger.error("Could not convert invalid UTF-8 characters: " + ex.getMessage());
            }
            dismiss();
        });

        var btnCancel = view.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(v -> {
            try {
                // As with Convert, an absent editor skips the call, and any exception is caught so
                // that dismiss always runs.
                var editorFragment = getEditorFragment();
                if(editorFragment != null) editorFragment.ignoreInvalidUtf8();
            } catch(Exception ex) {
                logger.error("Could not ignore invalid UTF-8 characters: " + ex.getMessage());
            }
            dismiss();
        });

        return view;
    }

    /**
     * Returns the fragment in the parent manager's flRoot container only when it is an
     * EditorFragment, otherwise null.
     */
    private EditorFragment getEditorFragment() {
        var fragment = getParentFragmentManager().findFragmentById(R.id.flRoot);
        if(fragment == null || !(fragment instanceof EditorFragment)) {
            return null;
        }
        return (EditorFragment) fragment;
    }

}
