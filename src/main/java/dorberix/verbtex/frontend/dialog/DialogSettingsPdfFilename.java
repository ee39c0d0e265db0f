/*
 * Settings dialog with one checkbox bound to the "prefAppendTimestampToPdf" preference. The
 * preference is read when the dialog opens and is written only when OK is pressed.
 */
package dorberix.verbtex.frontend.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import dorberix.verbtex.R;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;

public class DialogSettingsPdfFilename extends DialogFragmentBase {
    private final static ILogger logger = LogManager.getLogger();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_settings_pdf_filename, container);
        final Context context = getContext();

        // Without a context there are no preferences to read, so the dialog closes and returns a
        // view with no listeners.
        if (context == null) {
            dismiss();
            return view;
        }
        final CheckBox cbAppendTimestamp = view.findViewById(R.id.cbAppendTimestamp);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // An unset preference shows the box ticked, because the default read here is true.
        cbAppendTimestamp.setChecked(prefs.getBoolean("prefAppendTimestampToPdf", true));

        try {
            // Closing the dialog without OK keeps the stored value.
            view.findViewById(R.id.btnOk).setOnClickListener((v) -> {
                boolean isEnabled = cbAppendTimestamp.isChecked();
                prefs.edit().putBoolean("prefAppendTimestampToPdf", isEnabled).apply();
                dismiss();
            });
        } catch (Exception e) {
            logger.error(e, "Could not handle dialog.");
        }

        return view;
    }
}
