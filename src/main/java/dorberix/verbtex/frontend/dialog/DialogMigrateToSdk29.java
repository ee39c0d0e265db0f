/*
 * Shows a dialog whose button copies the app folder from the external storage location saved in
 * preferences into the app's own external files directory. The copy runs on a background thread,
 * which then removes the saved location and dismisses the dialog on the UI thread.
 */
package dorberix.verbtex.frontend.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import java.io.File;

import dorberix.verbtex.R;
import dorberix.verbtex.VelaraApplication;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.FileUtility;

public class DialogMigrateToSdk29 extends DialogFragment {

    private final String TAG = "DialogToSdk29";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View viewDialog = inflater.inflate(R.layout.dialog_migrate_sdk_29, container);
        final View btnMigrate = viewDialog.findViewById(R.id.btnMigrate);

        btnMigrate.setOnClickListener(view -> {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VelaraApplication.getAppContext());
            final String invalidLocationOnSdk29 = prefs.getString("prefExternalStorageLocation", null);
            final Context ctx = getContext();
            // With no attached context or no saved location there is nothing to copy, so the
            // dialog just closes.
            if (ctx == null || invalidLocationOnSdk29 == null) {
                dismiss();
                return;
            }

            String baseLocation = invalidLocationOnSdk29;
            // Adds a separator so that, for example, "/storage/x" joins as "/storage/x/" plus the
            // app name rather than being fused into one folder name.
            if (!baseLocation.endsWith(File.separator)) {
                baseLocation += File.separator;
            }

            final File sourceDir = new File(baseLocation + Constant.APP_NAME);
            final File targetFolder = ctx.getExternalFilesDir(null);
            // getExternalFilesDir returns null when shared storage is unavailable.
            if (targetFolder == null) {
                dismiss();
                return;
            }

            Log.i(TAG, "Move from: " + sourceDir.getAbsolutePath() + " to: " + targetFolder.getAbsolutePath());

            // Swapping the button for the progress bar keeps the user from starting a second copy
            // while one runs.
            viewDialog.findViewById(R.id.btnMigrate).setVisibility(View.GONE);
            viewDialog.findViewById(R.id.pbMigrate).setVisibility(View.VISIBLE);

            new Thread(() -> {
                FileUtility.copyFiles(sourceDir, targetFolder);
                // The key is removed only after the copy returns; a later click then reads null
                // and simply dismisses.
                prefs.edit().remove("prefExternalStorageLocation").apply();
                // go back to front end when done
                Activity act = getActivity();
                // The fragment may have been detached during the copy, and dismiss must run on the
                // UI thread.
                if (act != null) {
                    act.runOnUiThread(this::dismiss);
                }
            }).start();
        });

        return viewDialog;
    }

}
