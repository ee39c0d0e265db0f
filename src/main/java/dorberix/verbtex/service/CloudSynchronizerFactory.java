package dorberix.verbtex.service;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import dorberix.verbtex.common.utility.Constant;

/**
 * Hands out the syncer of the service chosen in the settings, one shared instance per service, so
 * that the screens see the state of the run the SynchronizerService started.
 */
public class CloudSynchronizerFactory {
    private static DropboxV2Syncer dropboxSyncer;
    private static BoxSyncer boxSyncer;

    /**
     * Returns null when no service is chosen.
     */
    public static synchronized ISyncer getSynchronizer(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPreferences.getBoolean(Constant.PREF_LINK_TO_DROPBOX, false)) {
            if (dropboxSyncer == null) {
                dropboxSyncer = new DropboxV2Syncer(context.getApplicationContext());
            }
            return dropboxSyncer;
        }
        if (sharedPreferences.getBoolean(Constant.PREF_LINK_TO_BOX, false)) {
            if (boxSyncer == null) {
                boxSyncer = new BoxSyncer(context.getApplicationContext());
            }
            return boxSyncer;
        }
        return null;
    }
}
