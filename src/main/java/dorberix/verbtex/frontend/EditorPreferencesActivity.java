/*
 * Hosts the editor settings screen. On first creation the activity puts one preference fragment
 * into its container and hands it the intent extras as arguments. The fragment loads the editor
 * preference XML and opens dialogs for font size and font family, each filled with the value from
 * the default shared preferences. It also removes entries that do not apply: code completion
 * outside the pro version or under Velara, and the autosave interval when the place argument is
 * remote.
 */
package dorberix.verbtex.frontend;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import dorberix.verbtex.R;
import dorberix.verbtex.VelaraApplication;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.Validator;
import dorberix.verbtex.common.utility.VelaraUtility;
import dorberix.verbtex.frontend.dialog.DialogFontSize;
import dorberix.verbtex.frontend.dialog.DialogFontStyle;

public class EditorPreferencesActivity extends BaseActivity {


    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.editor_settings );
        initToolbar(true);
        // When the activity is recreated, the fragment manager restores the existing fragment, so
        // a new one is added only on first creation.
        if( savedInstanceState == null ) {
            EditorPreferenceFragment myPrefFragment = new EditorPreferenceFragment();
            // The caller's extras, including the optional place, become the fragment's arguments.
            myPrefFragment.setArguments( getIntent().getExtras() );

            getSupportFragmentManager()
                .beginTransaction()
                .replace( R.id.editorSettingsContainer, myPrefFragment )
                .commit();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home arrow acts like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class EditorPreferenceFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.preferences_editor);

            Preference fontSizePreference = getPreferenceScreen().findPreference("prefFontSize");
            if (fontSizePreference != null) {
                // Returning true marks the click as handled, so the preference's default action
                // does not run.
                fontSizePreference.setOnPreferenceClickListener(pref -> {
                    showFontSizeDialog();
                    return true;
                });
            }

            Preference fontStylePreference = getPreferenceScreen().findPreference("prefFontFamily");
            if (fontStylePreference != null) {
                fontStylePreference.setOnPreferenceClickListener(pref -> {
                    showFontStyleDialog();
                    return true;
                });
            }
            // The entry is removed when the version check fails or when isVelara is true,
            // whichever holds.
            if (!Validator.isProVersion() || VelaraUtility.isVelara()) {
                // no code completion in the free version or in Velara
                Preference codeCompletionPreference = getPreferenceScreen().findPreference("prefEnableCodeCompletion");
                if (codeCompletionPreference != null) {
                    getPreferenceScreen().removePreference(codeCompletionPreference);
                }
            }

            Bundle arguments = getArguments();
            if (arguments != null) {
                // Only the remote place hides the autosave interval. A missing argument or any
                // other value keeps it.
                String place = arguments.getString("place", null);
                if ((place != null) && place.equals(Constant.PLACE_REMOTE)) {
                    Preference autosaveInterval = getPreferenceScreen().findPreference("prefAutosaveInterval");
                    if (autosaveInterval != null) {
                        getPreferenceScreen().removePreference(autosaveInterval);
                    }
                }
            }
        }

        private void showFontSizeDialog() {
            DialogFontSize dialog = new DialogFontSize();
            Bundle args = new Bundle();
            // The dialog starts from the stored size, or from Constant.DEFAULT_FONTSIZE when
            // nothing is stored.
            args.putFloat("fontSize", getFontSize());
            dialog.setArguments(args);
            dialog.show(getParentFragmentManager(), "dialog_font_size");
        }

        private void showFontStyleDialog() {
            DialogFontStyle dialog = new DialogFontStyle();
            Bundle args = new Bundle();
            args.putInt("fontStyle", getFontStyle());
            dialog.setArguments(args);
            dialog.show(getParentFragmentManager(), "dialog_font_style");
        }

        private float getFontSize() {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(VelaraApplication.getAppContext());
            // The size is stored as a float under the same key as the preference entry.
            return settings.getFloat("prefFontSize", Constant.DEFAULT_FONTSIZE);
        }

        private int getFontStyle() {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(VelaraApplication.getAppContext());
            // The font family is stored as an int, with 1 used when nothing is saved.
            return settings.getInt("prefFontFamily", 1);
        }
    }
}
