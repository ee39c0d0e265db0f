/*
 * Shows a one-button dialog with an optional title and a message read from the fragment arguments;
 * the OK button closes it.
 */
package dorberix.verbtex.frontend.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dorberix.verbtex.R;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;

public class DialogGenericTextOk extends DialogFragmentBase {
    private static final ILogger logger = LogManager.getLogger();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        View view = inflater.inflate(R.layout.dialog_generic_text_ok, container);
        Bundle args = getArguments();
        String title = null;
        // Fallback text used only when no arguments bundle is set; once a bundle exists, its
        // "message" value replaces this, even when that key is absent.
        String message = "Something happened.";

        if (args != null) {
            title = args.getString("title");
            message = args.getString("message");
        }

        TextView tvTitle = view.findViewById(R.id.tvTitle);
        // A missing title collapses the view with GONE so it takes no space, instead of leaving an
        // empty line.
        if (title == null) {
            tvTitle.setVisibility(View.GONE);
        } else {
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(title);
        }

        TextView tvMessage = view.findViewById(R.id.tvMessage);
        tvMessage.setText(message);

        view.findViewById(R.id.btnOk).setOnClickListener(view2 -> {
            // dismiss can throw IllegalStateException once the fragment state has been saved;
            // catching it keeps a late click from crashing the app.
            try {
                dismiss();
            } catch (IllegalStateException e) {
                logger.error("[onClick] Could not close dialog due to invalid state.");
            }

        });

        return view;
    }
}
