/*
 * Drives the file-log setting from the settings screen. It turns logging on, opens the start menu
 * again so the app logs, then uses the dialog's View and Delete buttons, and finally turns logging
 * off. setUp builds the settings fragment that openDialog clicks, so setUp must run before any
 * call to openDialog. The log file, the default preferences and the static logger config are all
 * shared across the steps, so each step depends on what the previous one left behind.
 */
package dorberix.verbtex.frontend.dialog;

import static dorberix.verbtex.frontend.local.EditorTesting.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import dorberix.verbtex.R;
import dorberix.verbtex.common.logger.LogConfig;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.frontend.VerbTexActivity;

@RunWith(RobolectricTestRunner.class)
public class DialogSettingsLoggingTest {

    /**
     * log_0.txt in the app's external files folder is the same file that the content URI at the
     * View step names under the provider's files path.
     */
    private final File log = new File(app().getExternalFilesDir(null), "log_0.txt");
    private PreferenceFragmentCompat settings;

    @Before
    public void setUp() {
        // The logger's config is static and outlives the test's application.
        LogManager.setConfig(new LogConfig(false));
        // The start menu is built directly rather than through start(), so the terms of use are
        // never accepted; the logged line checked at 122 depends on this.
        VerbTexActivity start = Robolectric.buildActivity(VerbTexActivity.class).setup().get();
        settings = settings(start);
    }

    /**
     * Settings → file log: on writes the app's log to log_0.txt, View opens it through the
     * FileProvider, Delete removes it, off writes no more.
     */
    @Test
    public void loggingOnWritesLogFileThatCanBeViewedAndDeleted() throws Exception {
        DialogFragment dialog = openDialog();
        ((CheckBox) dialog.requireView().findViewById(R.id.cbLogging)).setChecked(true);
        click(dialog, R.id.btnOk);
        assertTrue(prefs().getBoolean("prefIsFileLogEnabled", false));

        // Starting the menu again with the setting on makes the app log that the terms are still
        // unaccepted, and that line goes into the file.
        Robolectric.buildActivity(VerbTexActivity.class).setup();
        String text = read(log);
        assertTrue(text, text.contains("[INFO]") && text.contains(": The terms of use are not accepted."));

        // The dialog is reopened through the preference before View is tapped.
        dialog = openDialog();
        click(dialog, R.id.btnView);
        Intent view = shadowOf(settings.requireActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // View gives the viewer a content URI from the FileProvider, not the file path, together
        // with a read grant.
        assertEquals(Uri.parse("content://dorberix.verbtex.provider/files/log_0.txt"), view.getData());
        assertEquals("text/plain", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        click(dialog, R.id.btnDelete);
        assertFalse(log.exists());
        // With no file left after Delete, View shows a toast instead of starting an activity.
        click(dialog, R.id.btnView);
        assertEquals(app().getString(R.string.settings_log_no_file), ShadowToast.getTextOfLatestToast());

        dialog = openDialog();
        CheckBox cbLogging = dialog.requireView().findViewById(R.id.cbLogging);
        // The checkbox starts checked because the dialog reads the saved preference when it opens.
        assertTrue(cbLogging.isChecked());
        cbLogging.setChecked(false);
        click(dialog, R.id.btnOk);
        // Removes anything written after Delete, so the check at 144 only sees what the next start
        // writes with logging off.
        log.delete();
        Robolectric.buildActivity(VerbTexActivity.class).setup();
        assertFalse(log.exists());
    }

    /**
     * Clicking the preference shows its dialog under the preference's own key as tag; the result
     * is null if that dialog is not showing.
     */
    private DialogFragment openDialog() {
        settings.findPreference("prefIsFileLogEnabled").performClick();
        return dialog(settings.requireActivity(), "prefIsFileLogEnabled");
    }
}
