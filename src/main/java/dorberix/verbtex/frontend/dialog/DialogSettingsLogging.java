/*
 * Settings dialog for file logging. A checkbox mirrors the "prefIsFileLogEnabled" preference.
 * Delete calls logger.reset, and View opens the logger's latest file in a text viewer through a
 * FileProvider URI. OK saves the checkbox state and gives LogManager a matching config. A change
 * to the checkbox takes effect only on OK; closing the dialog any other way leaves both the
 * preference and the log config unchanged.
 */
package dorberix.verbtex.frontend.dialog;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import java.io.File;

import dorberix.verbtex.R;
import dorberix.verbtex.VelaraApplication;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogConfig;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.AppFile;
import dorberix.verbtex.common.utility.Constant;

public class DialogSettingsLogging extends DialogFragmentBase {
    private final static ILogger logger = LogManager.getLogger();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_settings_logging, container);
        final Context context = getContext();

        // Without a context the preferences can't be read, so the dialog closes at once and
        // returns a view with no listeners.
        if (context == null) {
            dismiss();
            return view;
        }
        final CheckBox cbLogging = view.findViewById(R.id.cbLogging);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The box starts unchecked when the preference was never written.
        cbLogging.setChecked(prefs.getBoolean("prefIsFileLogEnabled", false));

        // This try guards only the wiring of the listeners. Exceptions thrown later inside the
        // click handlers are not caught here; only View has its own catch.
        try {
            view.findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logger.reset();
                }
            });

            view.findViewById(R.id.btnView).setOnClickListener((v) -> {
                try {
                    File file = logger.getLastFile();
                    // A missing or deleted log file shows a toast and closes the dialog instead of
                    // opening a viewer.
                    if (file == null || !file.exists()) {
                        Toast.makeText(context, R.string.settings_log_no_file, Toast.LENGTH_SHORT).show();
                        dismiss();
                        return;
                    }
                    Uri logFileUri = FileProvider.getUriForFile(context, "dorberix.verbtex.provider", file);

                    Intent intent = new Intent();
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(logFileUri, Constant.MIME_TYPE_TXT);
                    context.startActivity(intent);
                } catch (Exception e) {
                    logger.error(e, "Could not get file path.");
                    Toast.makeText(context, R.string.errorPathNotAvailable, Toast.LENGTH_SHORT).show();
                }
            });

            view.findViewById(R.id.btnOk).setOnClickListener((v) -> {
                boolean isEnabled = cbLogging.isChecked();
                prefs.edit().putBoolean("prefIsFileLogEnabled", isEnabled).apply();
                if (isEnabled) {
                    // When enabled, logs are written to the app directory using the name pattern
                    // "log_%s.txt", with 1000000 and 3 passed as the remaining LogConfig
                    // arguments.
                    LogManager.setConfig(new LogConfig(true, AppFile.getAppDir(VelaraApplication.getAppContext()), "log_%s.txt", 1000000, 3));
                } else {
                    LogManager.setConfig(new LogConfig(false));
                }
                dismiss();
            });
        } catch (Exception e) {
            logger.error(e, "Could not handle dialog.");
        }

        return view;
    }
}
