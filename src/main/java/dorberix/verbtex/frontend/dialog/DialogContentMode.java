/*
 * Shows a warning built from a message template and the "newProjectName" argument; OK closes the
 * dialog.
 */
package dorberix.verbtex.frontend.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import dorberix.verbtex.R;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;

public class DialogContentMode extends DialogFragment {

    private static final ILogger logger = LogManager.getLogger();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_content_mode, container);

        String appname = getString(R.string.app_name);
        // The app name is used only when there are no arguments at all; a bundle without the key
        // yields null from getString.
        String newId = getArguments() != null ? getArguments().getString("newProjectName") : appname;

        TextView tv = view.findViewById(R.id.tvMessage);
        tv.setText(getString(R.string.warningContentModeTemplate, newId));

        view.findViewById(R.id.btnOk).setOnClickListener(v -> {
            // dismiss can throw IllegalStateException when the fragment state forbids it, so the
            // error is logged instead of crashing the app.
            try {
                dismiss();
            } catch (IllegalStateException e) {
                logger.error("[onClick] Could not close dialog due to invalid state.");
            }
        });
        return view;
    }
}
