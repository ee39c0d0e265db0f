package dorberix.verbtex.common.utility;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.util.UUID;

import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;

/**
 * App-wide setup that every activity runs on creation; only the first call does the work.
 */
public class Initializer {

    private static final ILogger logger = LogManager.getLogger();
    private static final String PREF_CLIENT_ID = "prefClientId";
    private static boolean isInitialized = false;

    public static synchronized void initialize(Context context) {
        // The system property "serverAddress" points the app at another server; without it the
        // address in Constant stays.
        Constant.SERVER_ADDRESS = System.getProperty("serverAddress", Constant.SERVER_ADDRESS);
        if (isInitialized) {
            return;
        }

        // The id is generated once per install and sent with every server request.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String clientId = preferences.getString(PREF_CLIENT_ID, null);
        if (clientId == null) {
            clientId = UUID.randomUUID().toString();
            preferences.edit().putString(PREF_CLIENT_ID, clientId).apply();
        }
        Global.clientId = clientId;

        // The local project list reads this folder.
        File appDir = AppFile.getAppDir(context);
        if (appDir == null) {
            logger.error("[initialize] App folder not available.");
            return;
        }
        File localFolder = new File(appDir, Constant.PLACE_LOCAL);
        if (!localFolder.isDirectory() && !localFolder.mkdirs()) {
            logger.error("[initialize] Could not create " + localFolder.getAbsolutePath());
            return;
        }
        isInitialized = true;
    }
}
