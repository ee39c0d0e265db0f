package dorberix.verbtex.common.utility;

import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.Window;

import androidx.core.view.WindowInsetsControllerCompat;

import dorberix.verbtex.R;

/**
 * Maps the theme preference ("light" or "dark") to the app styles.
 */
public class ThemeUtility {

    private static final String THEME_DARK = "dark";

    public static int getAppTheme(SharedPreferences preferences) {
        if (THEME_DARK.equals(preferences.getString(Constant.PREF_THEME, "light"))) {
            return R.style.AppThemeDark;
        }
        return R.style.AppThemeLight;
    }

    /**
     * Gives the status bar the background colour of the window's theme and icons readable on it.
     */
    public static void updateStatusBarTheme(SharedPreferences preferences, Window window) {
        boolean isLight = getAppTheme(preferences) == R.style.AppThemeLight;
        TypedValue background = new TypedValue();
        if (window.getContext().getTheme().resolveAttribute(android.R.attr.colorBackground, background, true)) {
            window.setStatusBarColor(background.data);
        }
        new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightStatusBars(isLight);
    }
}
