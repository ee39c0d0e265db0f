package dorberix.verbtex.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.preference.PreferenceManager;

import java.nio.charset.StandardCharsets;

import dorberix.verbtex.common.encryption.Encryption;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;

/**
 * Keeps the tokens of the cloud services in the default preferences, Keystore-encrypted and
 * Base64'd as GitUtility keeps the git password.
 */
public class CloudTokenUtility {
    private final static ILogger logger = LogManager.getLogger();

    public static boolean hasToken(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).contains(key);
    }

    /**
     * Returns null when no token is stored or it cannot be decrypted.
     */
    public static String getToken(Context context, String key) {
        String coded = PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
        if (coded == null) {
            return null;
        }
        try {
            Encryption encryption = new Encryption(context);
            return new String(encryption.decrypt(Base64.decode(coded, Base64.DEFAULT)), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            logger.warn(ex, "[getToken] Could not decrypt token.");
            return null;
        }
    }

    /**
     * A null token removes the stored one.
     */
    public static void setToken(Context context, String key, String token) throws Exception {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.remove(key);
        if (token != null) {
            Encryption encryption = new Encryption(context);
            editor.putString(key, Base64.encodeToString(encryption.encrypt(token.getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT));
        }
        editor.apply();
    }
}
