/*
 * Base for the app's activities. On create it prepares shared app state, applies the stored theme,
 * keeps the window out of autofill and styles the status bar. Between onStart and onStop it binds
 * SynchronizerService, unless the activity was opened by an external app. The bound service and
 * the last recorded cloud syncer error drive a sync spinner or error icon in the menu, and the
 * icon opens an error dialog. Subclasses also get helpers to add a root fragment once, show one
 * non-cancelable wait dialog with progress and message updates, and show dialog fragments without
 * crashing after state is saved.
 */
package dorberix.verbtex.frontend;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.google.gson.Gson;

import dorberix.verbtex.R;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.Global;
import dorberix.verbtex.common.utility.Initializer;
import dorberix.verbtex.common.utility.ThemeUtility;
import dorberix.verbtex.frontend.dialog.DialogMaximumReached;
import dorberix.verbtex.frontend.dialog.DialogSyncerError;
import dorberix.verbtex.service.CloudSyncerType;
import dorberix.verbtex.service.SynchronizerService;

public abstract class BaseActivity extends AppCompatActivity {
    private static final ILogger logger = LogManager.getLogger();

    /**
     * A single instance shared by every subclass through the static field.
     */
    protected static final Gson SERIALIZER = new Gson();
    /**
     * Stays null until setMenu runs, and until then startSpinner and stopSpinner return at once.
     */
    protected Menu menu;

    /**
     * Holds the single wait dialog. showWait replaces it and dismissWait clears it.
     */
    private Dialog dialog = null;
    /**
     * Subclasses set this before onStart so the synchronizer service is not bound.
     */
    protected boolean isOpenedByExternalApp = false;
    /**
     * Null until the connection callback runs, and null again after a disconnect, so the spinner
     * code treats the service as absent.
     */
    private SynchronizerService synchronizerService = null;
    private boolean isSynchronizerServiceBound = false;

    /**
     * Hands this activity to the service on connect. The bound flag is set when binding succeeds in
     * onStart and kept across a disconnect, so onStop unbinds every binding that was made.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast works only when the service returns its LocalBinder, which means a binding
            // inside the same process.
            synchronizerService = ((SynchronizerService.LocalBinder) service).getService();
            synchronizerService.connect(BaseActivity.this);
            isSynchronizerServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Dropping the reference makes initSpinner and stopSpinner behave as if no service
            // were bound.
            synchronizerService = null;
            logger.warn("onServiceDisconnected called. This happens only if process crashed.");
        }
    };

    // exclude the whole view hierarchy from autofill
    private void disableAutofill() {
        getWindow().getDecorView().setImportantForAutofill(8);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every activity creation with the application context, before the preferences are
        // read.
        Initializer.initialize(getApplicationContext());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The theme must be applied before any views are inflated, so subclasses must call
        // super.onCreate before setContentView.
        setTheme(ThemeUtility.getAppTheme(preferences));

        disableAutofill();
        ThemeUtility.updateStatusBarTheme(preferences, getWindow());
    }

    @Override
    protected void onStart() {
        super.onStart();

        logger.info("[onStart] Is opened by external app: " + isOpenedByExternalApp);
        if (!isOpenedByExternalApp) {
            Intent intent = new Intent(this, SynchronizerService.class);
            // bindService returns false when binding fails, so the flag keeps onStop from
            // unbinding a connection that never existed.
            isSynchronizerServiceBound = bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Clears any previous error on each start, so stopSpinner shows no error until a new one
        // is recorded.
        Global.lastCloudSyncerError = null;
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (isSynchronizerServiceBound) {
            unbindService(this.serviceConnection);
            // Resetting the flag stops a later onStop from unbinding again, which would throw
            // because the connection is no longer registered.
            isSynchronizerServiceBound = false;
        }
    }

    protected void initToolbar(boolean showUpButton) {
        // Layouts without this toolbar skip the action bar setup but still get the inset handling
        // below.
        Toolbar toolbar = findViewById(R.id.velaraToolbar);

        if (toolbar != null) {
            setSupportActionBar(toolbar);

            // Get the support action bar
            ActionBar actionBar = getSupportActionBar();

            // Enable the Up button
            if (actionBar != null && showUpButton) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
            }
        }

        // pad the root view by the system bar insets
        View root = findViewById(R.id.velaraRoot);
        if (root != null) {
            ViewCompat.setOnApplyWindowInsetsListener(root, new OnApplyWindowInsetsListener() {
                @Override
                public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                    // Each side gets the matching system bar inset. The insets are returned
                    // unconsumed, so child views still receive them.
                    v.setPadding(
                            insets.getInsets(WindowInsetsCompat.Type.systemBars()).left,
                            insets.getInsets(WindowInsetsCompat.Type.systemBars()).top,
                            insets.getInsets(WindowInsetsCompat.Type.systemBars()).right,
                            insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom);

                    return insets;
                }
            });
        }
    }

    /**
     * Storing the menu also syncs the spinner right away with the service's current state.
     */
    public void setMenu(Menu menu) {
        this.menu = menu;

        this.initSpinner();
    }

    protected void initSpinner() {
        // A running service shows the spinner. Any other case, including no bound service, goes
        // through stopSpinner, which may show the error icon.
        if (this.synchronizerService != null && this.synchronizerService.isRunning()) {
            this.startSpinner();
        } else {
            this.stopSpinner();
        }
    }

    public void startSpinner() {
        if (this.menu == null) return;

        // findItem returns null when the menu lacks the item. The resulting exception is caught
        // and logged, not thrown.
        try {
            MenuItem spinnerItem = this.menu.findItem(R.id.menuItemSpinner);
            spinnerItem.setActionView(R.layout.spinner);
        } catch (Exception ex) {
            logger.warn(ex, "Spinner element not found. Please check layout file.");
        }
    }

    public void stopSpinner() {
        if (this.menu == null) return;

        try {
            MenuItem spinnerItem = this.menu.findItem(R.id.menuItemSpinner);

            // With no recorded error the action view is removed. With an error but no service or
            // syncer type, the item is left as it was.
            if (Global.lastCloudSyncerError == null) {
                spinnerItem.setActionView(null);
            } else {
                CloudSyncerType type = this.synchronizerService != null ? this.synchronizerService.getCloudSyncerType() : null;

                if (type != null) {
                    spinnerItem.setActionView(R.layout.sync_error);

                    final CloudSyncerType syncerType = type;
                    // The error view is looked up in the activity's views after it is set as the
                    // action view. If it is missing, the exception is caught below.
                    findViewById(R.id.menuError).setOnClickListener(v -> {
                        FragmentManager fm = getSupportFragmentManager();
                        DialogSyncerError dialogDownError = new DialogSyncerError();
                        Bundle args = new Bundle();
                        // Any syncer type other than Box is labelled "Dropbox" in the dialog
                        // arguments.
                        args.putString("cloudSyncerType", syncerType == CloudSyncerType.Box ? "Box" : "Dropbox");
                        dialogDownError.setArguments(args);
                        dialogDownError.show(fm, "DialogSyncerError");
                    });
                }
            }
        } catch (Exception ex) {
            logger.warn(ex, "Spinner element not found. Please check layout file.");
        }
    }

    protected void showFragment(Bundle savedInstanceState, Fragment fragment, String tag, boolean tryOpenFromDatabase) {
        // Keeps any arguments the fragment already has and adds the flag to them.
        Bundle args = fragment.getArguments();
        if (args == null)
            args = new Bundle();

        args.putBoolean("tryOpenFromDatabase", tryOpenFromDatabase);

        fragment.setArguments(args);

        // After recreation the fragment manager restores the earlier fragment, so adding it again
        // would show a duplicate. The new fragment is only added on a first creation.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.flRoot, fragment, tag).commit();
        }
    }

    protected void showWait(int msg) {
        this.showWait(msg, true);
    }

    protected void showWait(int msg, boolean indeterminate) {
        // Dismissing the previous dialog means only one wait dialog is ever shown at a time.
        if (dialog != null) {
            dialog.dismiss();
        }

        View content = LayoutInflater.from(this).inflate(R.layout.dialog_wait, null);
        TextView tvProgress = content.findViewById(R.id.tvProgress);
        ProgressBar pbProgress = content.findViewById(R.id.pbProgress);
        pbProgress.setIndeterminate(indeterminate);
        // msg is a string resource id, which setText(int) resolves.
        tvProgress.setText(msg);
        dialog = new Dialog(this);
        dialog.setContentView(content);
        // The user cannot cancel it, so a caller must call dismissWait to remove it.
        dialog.setCancelable(false);
        dialog.show();
    }

    protected void setProgressValue(int progress) {
        // Does nothing when no wait dialog is showing, and the same holds for setMessage.
        if (dialog == null)
            return;

        ProgressBar pbProgress = dialog.findViewById(R.id.pbProgress);
        // The value shows only when the dialog was opened with indeterminate set to false.
        pbProgress.setProgress(progress);
    }

    protected void setMessage(int msgId) {
        setMessage(getString(msgId));
    }

    protected void setMessage(String msg) {
        if (dialog == null)
            return;

        TextView tvProgress = dialog.findViewById(R.id.tvProgress);
        tvProgress.setText(msg);
    }

    protected void dismissWait() {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                logger.error(e, "Could not close dialog");
            } finally {
                // Cleared in finally so a dialog whose dismiss threw is never reused.
                dialog = null;
            }
        }
    }

    protected void tryShowDialog(@NonNull DialogFragment dialogFragment, String tag) {
        try {
            // Showing after the activity has saved its state throws IllegalStateException. The
            // dialog is then skipped and the error logged, not thrown.
            dialogFragment.show(getSupportFragmentManager(), tag);
        } catch (IllegalStateException e) {
            logger.error(e, "[tryShowDialog] Could not show dialog.");
        }
    }

    public void showMaximumReachedDialog(String type) {
        DialogMaximumReached dialogMaximumReached = new DialogMaximumReached();
        Bundle args = new Bundle();
        // The caller's type string is passed to the dialog under the "message" key.
        args.putString("message", type);
        dialogMaximumReached.setArguments(args);
        tryShowDialog(dialogMaximumReached, "DialogMaximumReached");
    }
}
