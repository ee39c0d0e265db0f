/*
 * Shows a two-choice dialog that turns file logging off or on, with the current choice read from a
 * shared-preferences boolean. Picking the other choice shows a toast, stores the new boolean under
 * the same key that isFileLogEnabled reads, and gives LogManager a new LogConfig: file logging
 * into the app directory, or none. Any pick and the cancel button both dismiss the dialog.
 */
package dorberix.verbtex.frontend.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import dorberix.verbtex.R;
import dorberix.verbtex.VelaraApplication;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogConfig;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.AppFile;

public class DialogLog extends DialogFragment {
    private static final ILogger logger = LogManager.getLogger();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        boolean isLogEnabled = isFileLogEnabled();

        // Index 0 is the disabled item and 1 the enabled item, so this mapping must follow the
        // order of items below.
        int initialSelection = isLogEnabled ? 1 : 0;

        String[] items = {
                getString(R.string.log_disabled),
                getString(R.string.log_enabled)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.log_title);

        logger.debug("[onCreateDialog] Current Index: " + initialSelection);

        // Re-picking the already selected item only dismisses the dialog; nothing is stored or
        // reconfigured.
        builder.setSingleChoiceItems(items, initialSelection, (dialog, index) -> {
            logger.debug("[setSingleChoiceItems] New value: " + index + ". Old value: " + initialSelection);

            // Set log file
            if (initialSelection != index) {
                Toast.makeText(VelaraApplication.getAppContext(),
                        getString(R.string.log_set_status, items[index]), Toast.LENGTH_SHORT).show();

                // Store
                boolean isEnabled = (index == 1);
                // apply updates the in-memory preferences at once and writes them to disk in the
                // background, so the next isFileLogEnabled call already sees the new value.
                PreferenceManager.getDefaultSharedPreferences(VelaraApplication.getAppContext())
                        .edit()
                        .putBoolean("prefIsFileLogEnabled", isEnabled)
                        .apply();

                if (isEnabled) {
                    // Log to file
                    final int MAX_FILE_SIZE = 1000000;
                    final int FILE_COUNT = 3;
                    LogManager.setConfig(new LogConfig(true, AppFile.getAppDir(VelaraApplication.getAppContext()),
                            "log_%s.txt", MAX_FILE_SIZE, FILE_COUNT));
                } else {
                    // No log to file
                    LogManager.setConfig(new LogConfig(false));
                }
            }
            dismiss();
        });

        builder.setNegativeButton(R.string.cancel, (dialog, index) -> dismiss());

        return builder.create();
    }


    /**
     * Falls back to false, so file logging counts as off until it has been enabled once.
     */
    private boolean isFileLogEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(
                VelaraApplication.getAppContext()).getBoolean("prefIsFileLogEnabled", false);
    }
}
