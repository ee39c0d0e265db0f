package dorberix.verbtex.common.utility;

import android.content.Context;

import java.util.Locale;

import dorberix.verbtex.service.CloudSyncerError;

/**
 * App-wide state shared between screens and tasks.
 */
public class Global {

    /** Per-install id sent with every server request; set by Initializer. */
    public static String clientId;

    /** Position of the project the project list last acted on. */
    public static int projectlist_position;

    /** The two addends of the registration check sum. */
    public static int number1;
    public static int number2;

    /** Last error of the cloud synchronizer, null when the last run had none. */
    public static CloudSyncerError lastCloudSyncerError;

    /**
     * Returns the language code sent to the server: the device language if supported, else English.
     */
    public static String getLanguage(Context context) {
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        String language = locale.getLanguage();
        if (Constant.LANGUAGE_DE.equals(language) || Constant.LANGUAGE_FR.equals(language)) {
            return language;
        }
        return Constant.LANGUAGE_EN;
    }
}
