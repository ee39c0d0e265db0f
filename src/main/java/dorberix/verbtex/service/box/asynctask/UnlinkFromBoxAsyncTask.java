/*
 * Runs the syncer's unlink on a background thread behind a non-cancelable progress dialog, then
 * passes the stored preference back to the activity. The background step first calls
 * publishProgress, so the dialog is built and shown on the UI thread. Completion dismisses that
 * shared dialog and then calls the activity's handler.
 */
package dorberix.verbtex.service.box.asynctask;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import androidx.preference.Preference;

import dorberix.verbtex.frontend.preferences.AppPreferencesActivity;
import dorberix.verbtex.service.ISyncer;

/**
 * Asynctask for unlinking the account
 */
public class UnlinkFromBoxAsyncTask extends AsyncTask<Void, Void, Preference> {

    // Debug
    private final String TAG = "UnlinkFromBoxAsyncTask";

    private String message;

    private ProgressDialog dialog = null;
    private Preference preference;
    private ISyncer syncer;
    private AppPreferencesActivity handler;

    public UnlinkFromBoxAsyncTask(String message, AppPreferencesActivity handler, ISyncer syncer, Preference preference) {
        this.message = message;
        this.handler = handler;
        this.syncer = syncer;
        this.preference = preference;
    }

    @Override
    protected Preference doInBackground(Void... voids) {
        // Requests the dialog through a progress update, because the dialog must be created on the
        // UI thread, not here.
        publishProgress();
        syncer.unlink();
        return preference;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        // Dismisses any earlier dialog before replacing the reference, so a repeated update leaves
        // only one showing.
        if (dialog != null) {
            dialog.dismiss();
        }

        dialog = new ProgressDialog(handler);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    protected void onPostExecute(Preference preference) {
        if (dialog != null) {
            dialog.dismiss();
        }
        // Runs after the dialog is gone, with the preference returned by doInBackground.
        handler.handleUnlinkFromBox(preference);
    }
}
