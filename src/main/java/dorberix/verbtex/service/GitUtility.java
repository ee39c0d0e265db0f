/*
 * Stores and loads git credentials in the default shared preferences, under the keys
 * prefGitUsernameEnc and prefGitPasswordEnc. The username is stored as given, and the password is
 * encrypted with Encryption and then Base64-encoded. setCredentials writes both entries, and
 * getCredentials reads them back and reverses the encoding. getCredentials returns null when
 * either entry is missing or decoding fails.
 */
package dorberix.verbtex.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.preference.PreferenceManager;

import dorberix.verbtex.common.encryption.Encryption;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;

public class GitUtility {
    private final static ILogger logger = LogManager.getLogger();

    public static GitCredentials getCredentials(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String codedUsername = sharedPreferences.getString("prefGitUsernameEnc", null);
        String codedPassword = sharedPreferences.getString("prefGitPasswordEnc", null);
        // Both keys must be present; a username without a password, or the reverse, counts as no
        // credentials.
        if (codedUsername == null || codedPassword == null) {
            logger.info("[getCredentials] No credentials set.");
            return null;
        }
        try {
            Encryption encryption = new Encryption(context);
            // Reverses setCredentials step by step: Base64 decode with the same DEFAULT flag, then
            // decrypt. Any exception here is logged and turned into a null result instead of being
            // thrown.
            byte[] encryptedPwdStored = Base64.decode(codedPassword, Base64.DEFAULT);
            byte[] decryptedBytes = encryption.decrypt(encryptedPwdStored);
            // Uses the platform default charset, which matches the plain getBytes() call in
            // setCredentials.
            String password = new String(decryptedBytes);
            return new GitCredentials(codedUsername, password);
        } catch (Exception ex) {
            logger.warn("[getCredentials] Could not decrypt credentials.");
            return null;
        }
    }

    public static void setCredentials(GitCredentials credentials, Context context) {
        try {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove("prefGitUsernameEnc");
            editor.remove("prefGitPasswordEnc");

            Encryption encryption = new Encryption(context);
            String pwdToBeStored = Base64.encodeToString(encryption.encrypt(credentials.getPassword().getBytes()), Base64.DEFAULT);

            editor.putString("prefGitUsernameEnc", credentials.getUsername());
            editor.putString("prefGitPasswordEnc", pwdToBeStored);
            // Nothing reaches the preferences until apply, so if encryption throws above, the
            // stored entries stay as they were; apply saves in the background.
            editor.apply();
            logger.info("[setCredentials] Successfully stored password in secure storage.");
        } catch (Exception err) {
            // Failures are only logged, and the caller gets no signal that nothing was stored.
            logger.error(err, "[setCredentials] Could not encrypt password. Use fallback.");
        }
    }
}
