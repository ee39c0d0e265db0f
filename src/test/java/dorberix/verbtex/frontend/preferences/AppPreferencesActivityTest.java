/*
 * Robolectric tests of the app preferences screen: picking the dark theme stores it and recreates
 * the activity in the dark theme, and the upgrade entry appears only for free users. fragment
 * finds the PreferenceFragmentCompat hosted in appSettingsContainer, and both tests reach their
 * preferences by key through it.
 */
package dorberix.verbtex.frontend.preferences;

import static dorberix.verbtex.frontend.local.EditorTesting.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import dorberix.verbtex.R;
import dorberix.verbtex.frontend.VerbTexActivity;
import dorberix.verbtex.frontend.dialog.DialogMaximumReached;

@RunWith(RobolectricTestRunner.class)
public class AppPreferencesActivityTest {

    /**
     * Start menu → Options → settings; picking "Dark" in the theme list stores it and the screen
     * comes back in the dark theme.
     */
    @Test
    public void themeSwitchRecreatesInDarkTheme() {
        VerbTexActivity start = start();
        shadowOf(start).clickMenuItem(R.id.menuItemOptions);
        // The intent that Options fired from the start menu is used to build the activity, so the
        // screen opens the way a user reaches it.
        ActivityController<AppPreferencesActivity> controller =
                Robolectric.buildActivity(AppPreferencesActivity.class, next(start, AppPreferencesActivity.class)).setup();
        AppPreferencesActivity light = controller.get();
        // Before any change the activity uses AppThemeLight.
        assertEquals(R.style.AppThemeLight, (int) shadowOf(light).callGetThemeResId());

        ListPreference theme = fragment(light).findPreference("prefTheme");
        theme.performClick();
        DialogFragment list = dialog(light, "androidx.preference.PreferenceFragment.DIALOG");
        ((AlertDialog) list.getDialog()).getListView().performItemClick(null, 1, 1);
        idle();

        assertEquals("dark", prefs().getString("prefTheme", null));
        // After recreation the controller holds a new instance and the light one is destroyed.
        AppPreferencesActivity dark = controller.get();
        assertNotSame(light, dark);
        assertTrue(light.isDestroyed());
        assertEquals(R.style.AppThemeDark, (int) shadowOf(dark).callGetThemeResId());
    }

    /**
     * Upgrade is offered to a free user only and opens the upgrade dialog with the general text.
     */
    @Test
    public void upgradeRowOnlyForFreeUser() {
        // No pro flag is set at this point, so this activity is built for a free user.
        AppPreferencesActivity free = Robolectric.buildActivity(AppPreferencesActivity.class).setup().get();
        fragment(free).findPreference("prefUpgrade").performClick();
        // The upgrade dialog is tagged with the preference key and shows the general
        // maximum-reached message.
        DialogMaximumReached dialog = (DialogMaximumReached) dialog(free, "prefUpgrade");
        assertEquals(free.getString(R.string.errorMaximumReachedGeneral),
                ((TextView) dialog.requireView().findViewById(R.id.tvMessage)).getText().toString());

        setPro(true);
        AppPreferencesActivity pro = Robolectric.buildActivity(AppPreferencesActivity.class).setup().get();
        // For a pro user the prefUpgrade preference is missing, so findPreference returns null.
        assertNull(fragment(pro).findPreference("prefUpgrade"));
    }

    private static PreferenceFragmentCompat fragment(AppPreferencesActivity activity) {
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.appSettingsContainer);
    }
}
