/*
 * Shows a fixed notice from a layout with an OK button that dismisses it, titling the hosting
 * dialog as a notification when one exists.
 */
package dorberix.verbtex.frontend.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dorberix.verbtex.R;

public class DialogVerbnoxWarning extends DialogFragmentBase {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_verbnox_warning, container);
        // getDialog returns null when the fragment is not shown as a dialog, so the title is set
        // only when a dialog exists.
        Dialog dialog = getDialog();
        if(dialog != null) {
            dialog.setTitle(R.string.notification);
        }
        view.findViewById(R.id.btnOk).setOnClickListener(v -> dismiss());
        return view;
    }

}
