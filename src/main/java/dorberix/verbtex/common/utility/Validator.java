package dorberix.verbtex.common.utility;

import android.content.Context;

import androidx.preference.PreferenceManager;

import dorberix.verbtex.VelaraApplication;

/**
 * Checks of user input and of the purchase state.
 */
public class Validator {

    private static final String INVALID_NAME_CHARACTERS = "\\/:*?\"<>|";

    /**
     * True if a purchase is active. The flag is written by BillingService only.
     */
    public static boolean isProVersion() {
        Context context = VelaraApplication.getAppContext();
        if (context == null) {
            return false;
        }
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(Constant.PREF_IS_VERBTEX_PRO, false);
    }

    /**
     * A project name is used as folder name: at least MIN_PROJECTNAME_LENGTH characters, no path.
     */
    public static boolean isValidProjectName(String name) {
        return name != null && name.length() >= Constant.MIN_PROJECTNAME_LENGTH && isValidNameSegment(name);
    }

    /**
     * A document name without folder: at least MIN_DOCUMENTNAME_LENGTH characters, no path.
     */
    public static boolean isFileNameOnlyValid(String name) {
        return name != null && name.length() >= Constant.MIN_DOCUMENTNAME_LENGTH && isValidNameSegment(name);
    }

    /**
     * A relative folder path like "", "a" or "a/b/". Empty segments are allowed, "." and ".." not.
     */
    public static boolean isValidFolderName(String folder) {
        if (folder == null) {
            return false;
        }
        for (String segment : folder.split(Constant.CHARACTER_SEPARATOR)) {
            if (!segment.isEmpty() && !isValidNameSegment(segment)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isLetter(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    /**
     * Letters and the curly braces that may follow a command, as in "\begin{itemize}".
     */
    public static boolean isSuffixLetter(char c) {
        return isLetter(c) || c == '{' || c == '}';
    }

    private static boolean isValidNameSegment(String name) {
        if (name.trim().isEmpty() || name.equals(".") || name.equals("..")) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c < ' ' || INVALID_NAME_CHARACTERS.indexOf(c) >= 0) {
                return false;
            }
        }
        return true;
    }
}
