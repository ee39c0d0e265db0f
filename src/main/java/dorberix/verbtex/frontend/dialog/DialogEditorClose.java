/*
 * Confirms closing the editor: Yes dismisses the dialog and finishes the host activity, while No
 * only dismisses.
 */
package dorberix.verbtex.frontend.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dorberix.verbtex.R;

public class DialogEditorClose extends DialogFragmentBase {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_editor_close, container);
        view.findViewById(R.id.btnYes).setOnClickListener(v -> {
            // The activity is null when the fragment is detached, and in that case only the dialog
            // closes.
            dismiss();
            Activity a = getActivity();
            if (a != null)
                a.finish();
        });
        view.findViewById(R.id.btnNo).setOnClickListener(v -> dismiss());
        return view;
    }
}
