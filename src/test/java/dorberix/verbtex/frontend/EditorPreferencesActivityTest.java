/*
 * Opens the editor preferences from a local editor, changes font size, font family and line
 * numbers there, and checks that the editor applies them when it comes back. preferences builds
 * the settings activity from the intent the editor started and returns the fragment in
 * editorSettingsContainer. choose taps a list preference and picks an item from the dialog it
 * opens. While the settings are shown, the editor stays stopped with its state saved, as when one
 * activity covers another.
 */
package dorberix.verbtex.frontend;

import static dorberix.verbtex.frontend.local.EditorTesting.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import dorberix.verbtex.R;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.editor.DorberixEditor;
import dorberix.verbtex.frontend.local.LocalEditorActivity;

@RunWith(RobolectricTestRunner.class)
public class EditorPreferencesActivityTest {

    @After
    public void tearDown() {
        stopEditors();
    }

    private static PreferenceFragmentCompat preferences(Intent intent) {
        EditorPreferencesActivity activity = Robolectric.buildActivity(EditorPreferencesActivity.class, intent).setup().get();
        // Lets the pending fragment transaction finish so that findFragmentById can find the
        // fragment.
        idle();
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.editorSettingsContainer);
    }

    /** Taps the preference and picks an item of the list dialog it opens. */
    private static void choose(PreferenceFragmentCompat fragment, String key, String tag, int item) {
        fragment.findPreference(key).performClick();
        idle();
        DialogFragment dialog = (DialogFragment) fragment.getParentFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) dialog.getDialog()).getListView().performItemClick(null, item, item);
        idle();
    }

    @Test
    public void fontSizeStyleAndSwitchesReachTheEditor() throws Exception {
        ActivityController<LocalEditorActivity> editor = openThesis();
        menu(editor.get(), R.id.menuItemPreferences);
        Intent intent = shadowOf(editor.get()).getNextStartedActivity();
        assertEquals(Constant.PLACE_LOCAL, intent.getStringExtra("place"));
        // The editor pauses, saves its state and stops while the settings are shown, as Android
        // does when another activity covers it.
        editor.pause().saveInstanceState(new Bundle()).stop();

        PreferenceFragmentCompat fragment = preferences(intent);
        assertNotNull(fragment.findPreference("prefEnableCodeCompletion"));
        assertNotNull(fragment.findPreference("prefAutosaveInterval"));
        SharedPreferences prefs = prefs();

        // choosing the size already set changes nothing
        choose(fragment, "prefFontSize", "dialog_font_size", 1);
        assertNull(ShadowToast.getLatestToast());
        assertFalse(prefs.contains("prefFontSize"));
        choose(fragment, "prefFontSize", "dialog_font_size", 2);
        // Item 2 stores 20f, and the toast names the large size.
        assertEquals(20f, prefs.getFloat("prefFontSize", 0), 0);
        assertEquals(fragment.getString(R.string.setFontSizeTo, fragment.getString(R.string.large)), ShadowToast.getTextOfLatestToast());
        choose(fragment, "prefFontFamily", "dialog_font_style", 0);
        // The default passed is 1, so a missing key would fail the check for 0.
        assertEquals(0, prefs.getInt("prefFontFamily", 1));
        fragment.findPreference("prefEnableLineNumbers").performClick();
        assertFalse(prefs.getBoolean("prefEnableLineNumbers", true));

        editor.restart().resume();
        DorberixEditor text = text(editor.get());
        // The stored size is in sp; the editor's pixel size is that value times scaledDensity, for
        // example 20 × 2 = 40 px at a scaledDensity of 2.
        assertEquals(20f * app().getResources().getDisplayMetrics().scaledDensity, text.getTextSize(), 0.01);
        assertEquals(Typeface.DEFAULT, text.getTypeface());
        // The left padding without line numbers is the baseline; turning them on must widen it.
        int withoutLineNumbers = text.getPaddingLeft();
        prefs.edit().putBoolean("prefEnableLineNumbers", true).commit();
        // A pause and resume alone make the editor read the line-number setting again.
        editor.pause().resume();
        assertTrue(text.getPaddingLeft() > withoutLineNumbers);

        // code completion is for pro users only
        setPro(false);
        // A preferences screen built while the user isn't pro leaves out the code-completion
        // preference.
        assertNull(preferences(intent).findPreference("prefEnableCodeCompletion"));
    }
}
