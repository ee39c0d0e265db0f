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

    public static boolean hasToken(Context context, String encKey, String plainKey) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.contains(encKey) || (plainKey != null && sharedPreferences.contains(plainKey));
    }

    /**
     * Returns the token stored under encKey, else the unencrypted one under plainKey, else null
     * (also when it cannot be decrypted).
     */
    public static String getToken(Context context, String encKey, String plainKey) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String coded = sharedPreferences.getString(encKey, null);
        if (coded == null) {
            return plainKey != null ? sharedPreferences.getString(plainKey, null) : null;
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
     * Stores the token under encKey and drops the unencrypted one; a null token removes both.
     */
    public static void setToken(Context context, String encKey, String plainKey, String token) throws Exception {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.remove(encKey);
        if (plainKey != null) {
            editor.remove(plainKey);
        }
        if (token != null) {
            Encryption encryption = new Encryption(context);
            editor.putString(encKey, Base64.encodeToString(encryption.encrypt(token.getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT));
        }
        editor.apply();
    }
}
