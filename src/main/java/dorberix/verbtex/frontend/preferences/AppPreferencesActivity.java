/*
 * Hosts the settings fragment and does the work its listeners hand back: link and unlink are
 * called from the fragment's switch listeners, sign-in runs on one background thread with its
 * outcome posted to the UI thread, and that thread is shut down with the activity. The switch
 * listeners return false, so a link state changes only when the activity sets the check mark
 * itself. Choosing another cloud folder wipes the sync database.
 */
package dorberix.verbtex.frontend.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import dorberix.verbtex.R;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.Validator;
import dorberix.verbtex.frontend.BaseActivity;
import dorberix.verbtex.frontend.dialog.DialogFeedback;
import dorberix.verbtex.frontend.dialog.DialogGenericTextOk;
import dorberix.verbtex.frontend.dialog.DialogMaximumReached;
import dorberix.verbtex.frontend.dialog.DialogRateApp;
import dorberix.verbtex.frontend.dialog.DialogSettingsLogging;
import dorberix.verbtex.frontend.dialog.DialogSettingsPdfFilename;
import dorberix.verbtex.database.DatabaseManager;
import dorberix.verbtex.frontend.remote.TermsActivity;
import dorberix.verbtex.service.BoxSyncer;
import dorberix.verbtex.service.CloudSynchronizerFactory;
import dorberix.verbtex.service.ISyncer;
import dorberix.verbtex.service.box.asynctask.UnlinkFromBoxAsyncTask;

/**
 * App-wide settings: theme, compilation, PDF name, file logging, cloud sync, and the about entries
 * (feedback, rating, upgrade, terms, privacy).
 */
public class AppPreferencesActivity extends BaseActivity {
    private static final ILogger logger = LogManager.getLogger();

    /**
     * One thread, so sign-ins run one after another, never in parallel.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_settings);
        initToolbar(true);
        // Only on a fresh start; after recreation, as on a theme change, the fragment manager
        // restores the fragment it already holds.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.appSettingsContainer, new AppPreferenceFragment())
                    .commit();
        }
    }

    @Override
    protected void onDestroy() {
        // No new tasks are taken; a sign-in already running is not interrupted and still posts its
        // result.
        executorService.shutdown();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks the preference of a cloud service, so the factory hands out its syncer, which then
     * signs in and stores the token in the background. The check mark goes away if that fails.
     */
    void link(TwoStatePreference preference) {
        // Must run before getSynchronizer, since the factory chooses the syncer from the checked
        // preference.
        preference.setChecked(true);
        ISyncer syncer = CloudSynchronizerFactory.getSynchronizer(this);
        executorService.execute(() -> {
            boolean linked = false;
            // The preference context is set only while authenticate runs and is cleared on failure
            // too, since the catch takes every Exception.
            syncer.setPreferenceContext(this);
            try {
                syncer.authenticate();
                linked = true;
            } catch (Exception e) {
                logger.error(e, "[link] Could not link " + preference.getKey());
            }
            syncer.setPreferenceContext(null);
            // A final copy, because the lambda below cannot capture the reassigned linked.
            final boolean success = linked;
            // Preference and Toast calls must run on the UI thread.
            runOnUiThread(() -> {
                preference.setChecked(success);
                Toast.makeText(this, success ? R.string.linkSucceeded : R.string.linkFailed, Toast.LENGTH_SHORT).show();
            });
        });
    }

    /**
     * Box revokes its token over the network, so it is unlinked in UnlinkFromBoxAsyncTask.
     */
    void unlink(TwoStatePreference preference) {
        ISyncer syncer = CloudSynchronizerFactory.getSynchronizer(this);
        // Any other syncer unlinks synchronously on the calling thread and is unchecked at once.
        if (syncer instanceof BoxSyncer) {
            new UnlinkFromBoxAsyncTask(getString(R.string.unlinking), this, syncer, preference).execute();
        } else {
            syncer.unlink();
            preference.setChecked(false);
        }
    }

    public void handleUnlinkFromBox(Preference preference) {
        ((TwoStatePreference) preference).setChecked(false);
    }

    /**
     * Public and static so the fragment manager can recreate it after a configuration change.
     */
    public static class AppPreferenceFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // findPreference returns null for a key missing from this XML, so each key used below
            // must be defined there.
            setPreferencesFromResource(R.xml.preferences_app, rootKey);

            // The theme is applied in onCreate, so the screen is rebuilt to show the new one.
            findPreference(Constant.PREF_THEME).setOnPreferenceChangeListener((pref, value) -> {
                // Returning true lets the preference store the chosen theme.
                requireActivity().recreate();
                return true;
            });

            setDialogOnClick(Constant.PREF_PDF_FILENAME, DialogSettingsPdfFilename::new);
            setDialogOnClick(Constant.PREF_IS_FILE_LOG_ENABLED, DialogSettingsLogging::new);
            setDialogOnClick(Constant.PREF_GET_IN_TOUCH, DialogFeedback::new);

            setDialogOnClick(Constant.PREF_RATE_MARKET, DialogRateApp::new);

            // Read once when the screen is built, so a purchase made while it is open shows only
            // after a rebuild.
            if (Validator.isProVersion()) {
                getPreferenceScreen().removePreferenceRecursively(Constant.PREF_UPGRADE);
            } else {
                setDialogOnClick(Constant.PREF_UPGRADE, DialogMaximumReached::new);
            }

            // Each switch names the other, so checking Dropbox while Box is checked only shows a
            // toast, and the reverse.
            setLinkOnChange(Constant.PREF_LINK_TO_DROPBOX, Constant.PREF_LINK_TO_BOX);
            setLinkOnChange(Constant.PREF_LINK_TO_BOX, Constant.PREF_LINK_TO_DROPBOX);
            // Another cloud folder holds other files, so the sync state starts anew.
            for (String key : new String[] {Constant.PREF_DROPBOX_LOCATION, Constant.PREF_BOX_LOCATION}) {
                findPreference(key).setOnPreferenceChangeListener((pref, value) -> {
                    // Runs on the UI thread, before the new folder value is stored.
                    new DatabaseManager(requireContext()).removeAll();
                    return true;
                });
            }

            findPreference(Constant.PREF_TERMS).setOnPreferenceClickListener(pref -> {
                startActivity(new Intent(getActivity(), TermsActivity.class));
                return true;
            });

            findPreference(Constant.PREF_PRIVACY).setOnPreferenceClickListener(pref -> {
                // DialogGenericTextOk reads its title and message from these two argument keys.
                DialogGenericTextOk dialog = new DialogGenericTextOk();
                Bundle args = new Bundle();
                args.putString("title", getString(R.string.prefPrivacyTitle));
                args.putString("message", getString(R.string.privacyText));
                dialog.setArguments(args);
                dialog.show(getParentFragmentManager(), "DialogGenericTextOk");
                return true;
            });
        }

        /**
         * Checking links the service, unchecking unlinks it; one service at a time. The activity
         * sets the check mark when it is done.
         */
        private void setLinkOnChange(String key, String otherKey) {
            findPreference(key).setOnPreferenceChangeListener((pref, value) -> {
                AppPreferencesActivity activity = (AppPreferencesActivity) requireActivity();
                // value is the requested state; false means the user turned the switch off.
                if (!(Boolean) value) {
                    activity.unlink((TwoStatePreference) pref);
                } else if (((TwoStatePreference) findPreference(otherKey)).isChecked()) {
                    Toast.makeText(activity, R.string.unlinkOtherFirst, Toast.LENGTH_SHORT).show();
                } else {
                    activity.link((TwoStatePreference) pref);
                }
                // False stops the preference from storing value; link and unlink set the check
                // mark themselves, and the toast branch leaves it as it was.
                return false;
            });
        }

        /**
         * A click on the preference shows a new instance of the dialog, which reads and writes its
         * own preference keys.
         */
        private void setDialogOnClick(String key, Supplier<DialogFragment> dialog) {
            findPreference(key).setOnPreferenceClickListener(pref -> {
                // The supplier builds a new dialog on every click, and the key is its fragment
                // tag.
                dialog.get().show(getParentFragmentManager(), key);
                return true;
            });
        }
    }
}
