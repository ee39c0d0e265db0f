/*
 * Start screen that offers local and remote modes and leads into the matching activity. onCreate
 * builds two buttons with two-line styled labels, reads the terms-of-use and last-crash flags from
 * the default shared preferences, and requests network permissions if they are missing. Each mode
 * button stores its target in nextIntent; unless the constant build flag starts it directly,
 * handleRateMarket counts launches in "prefRateMarket" and, once the count reaches a threshold,
 * shows the rating dialog and hands it the pending intent. The options menu opens preferences or
 * help.
 */
package dorberix.verbtex.frontend;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import dorberix.verbtex.R;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.ThemeUtility;
import dorberix.verbtex.common.utility.VelaraUtility;
import dorberix.verbtex.frontend.dialog.DialogCrashedLastTime;
import dorberix.verbtex.frontend.dialog.DialogRateApp;
import dorberix.verbtex.frontend.dialog.DialogTermsOfUse;
import dorberix.verbtex.frontend.local.LocalProjectListActivity;
import dorberix.verbtex.frontend.preferences.AppPreferencesActivity;
import dorberix.verbtex.frontend.remote.RemoteLoginRegisterActivity;

/**
 * Class to show the startup menu.
 */
public class VerbTexActivity extends BaseActivity {

    /**
     * The logger.
     */
    private static final ILogger logger = LogManager.getLogger();

    /**
     * Next intent to be launched.
     */
    private Intent nextIntent = null;

    /**
     * Request code of the permission request.
     */
    private final int PERMISSIONS = 9500;


    /**
     * Method onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);
        initToolbar(false);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        int theme = ThemeUtility.getAppTheme(sharedPreferences);

        ImageView ivLogo = findViewById(R.id.ivSplash);

        // The logo image and the title colour are chosen per theme, and colorStr is used for the
        // titles of both buttons.
        String colorStr = null;
        if (theme == R.style.AppThemeLight) {
            ivLogo.setImageResource(R.drawable.verbtex_dark);
            colorStr = "#8dc63f";
        } else {
            ivLogo.setImageResource(R.drawable.verbtex_light);
            colorStr = "#0f4040";
        }

        Button btnLocal = findViewById(R.id.btnLocal);
        String title = getString(R.string.localMode);
        String description = getString(R.string.localModeDescription);
        // The label is the title, a newline, then the description. Every span covers only 0 to
        // title.length(), so only the title is bold, 20 dp and coloured. Example: a 5-character
        // title styles characters 0 to 4, and the description keeps the default style.
        Spannable spanTitle = new SpannableString(title + "\n" + description);
        spanTitle.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spanTitle.setSpan(new AbsoluteSizeSpan(20, true), 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spanTitle.setSpan(new ForegroundColorSpan(Color.parseColor(colorStr)), 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        btnLocal.setText(spanTitle);

        btnLocal.setOnClickListener((view) -> {
            showLocalProjectListActivity();
        });

        Button btnRemote = findViewById(R.id.btnRemote);
        title = getString(R.string.remoteMode);
        description = getString(R.string.remoteModeDescription);
        spanTitle = new SpannableString(title + "\n" + description);
        spanTitle.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spanTitle.setSpan(new AbsoluteSizeSpan(20, true), 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spanTitle.setSpan(new ForegroundColorSpan(Color.parseColor(colorStr)), 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        btnRemote.setText(spanTitle);

        btnRemote.setOnClickListener((view) -> {
            showRemoteLoginRegisterActivity();
        });

        boolean isAcceptedTermsOfUse = sharedPreferences.getBoolean("prefIsAcceptTermsOfUse", false);
        if (!isAcceptedTermsOfUse) {
            logger.info("The terms of use are not accepted.");

            // The terms dialog is shown only on a fresh creation, not when the activity is
            // recreated with saved state.
            if (savedInstanceState == null) {
                showTermsOfUseDialog();
            }
        } else {
            logger.info("The terms of use are already accepted.");

            // The crash flag is checked only once the terms have been accepted. It is removed
            // before the dialog opens, so each recorded crash produces one dialog.
            boolean crashedLastTime = sharedPreferences.getBoolean("prefCrashedLastTime", false);
            if (crashedLastTime) {
                logger.info("App crashed last time.");
                sharedPreferences.edit().remove("prefCrashedLastTime").apply();
                showCrashedLastTimeDialog();
            }

        }

        // Both permissions are requested together; the answer arrives in
        // onRequestPermissionsResult under the PERMISSIONS request code.
        if (!hasRequiredPermissions()) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{
                            Manifest.permission.INTERNET,
                            Manifest.permission.ACCESS_NETWORK_STATE
                    },
                    PERMISSIONS
            );
        }
    }

    /**
     * Method onRequestPermissionsResult.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {

        // A single refused permission shows a toast and returns without calling super. An empty
        // results array leaves allGranted true. Other request codes go straight to super.
        if (requestCode == PERMISSIONS) {
            boolean allGranted = true;

            for (int result : results) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }

            if (allGranted) {
                logger.info("Granted");
            } else {
                logger.info("Refused");

                Toast.makeText(getApplicationContext(), R.string.errorNotGranted, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, results);
    }

    /**
     * Method onCreateOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;

        MenuInflater inflater = getMenuInflater();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        int theme = ThemeUtility.getAppTheme(sharedPreferences);
        if (theme == R.style.AppThemeLight) {
            inflater.inflate(R.menu.menu_verbtex_theme_light, menu);
        } else {
            inflater.inflate(R.menu.menu_verbtex_theme_dark, menu);
        }

        return true;
    }

    /**
     * Method onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuItemOptions) {
            Intent intent = new Intent(this, AppPreferencesActivity.class);
            startActivity(intent);

            return true;
        }

        if (item.getItemId() == R.id.menuItemHelp) {
            showHelp();

            return true;

        }

        return false;
    }

    /**
     * Method onConfigurationChanged.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Method hasRequiredPermissions.
     */
    private boolean hasRequiredPermissions() {
        int internetStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET);
        int stateStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE);
        return (internetStatus == PackageManager.PERMISSION_GRANTED) && (stateStatus == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Method showLocalProjectListActivity.
     */
    private void showLocalProjectListActivity() {
        try {
            // Local mode needs both permissions granted; the remote path does not check them here.
            if (!hasRequiredPermissions()) {
                Toast.makeText(getApplicationContext(), R.string.errorNotGranted, Toast.LENGTH_SHORT).show();
                return;
            }
            nextIntent = new Intent(this, LocalProjectListActivity.class);
            // When this constant is true the target starts directly and the rating counter is
            // skipped.
            if (Constant.APP_AMAZON) {
                startActivity(nextIntent);
            } else {
                handleRateMarket();
            }
        } catch (Exception ex) {
            logger.error(ex, "An error occurred while creating 'LocalProjectListActivity'");
        }
    }

    /**
     * Method showRemoteLoginRegisterActivity.
     */
    private void showRemoteLoginRegisterActivity() {

        try {
            nextIntent = new Intent(this, RemoteLoginRegisterActivity.class);
            if (Constant.APP_AMAZON) {
                startActivity(nextIntent);
            } else {
                handleRateMarket();
            }
        } catch (Exception ex) {
            logger.error(ex, "An error occurred while creating 'RemoteLoginRegisterActivity'");
        }
    }

    /**
     * Method showHelp.
     */
    private void showHelp() {
        try {
            if (VelaraUtility.isVelara()) {
                // VelaraUtility.isVelara() decides which of the two help activities opens.
                startActivity(new Intent(this, HelpVelaraActivity.class));
            } else {
                startActivity(new Intent(this, HelpActivity.class));
            }
        } catch (Exception ex) {
            logger.error(ex, "An error occurred while creating 'HelpActivity'");
        }
    }

    /**
     * Method handleRateMarket.
     */
    private void handleRateMarket() {
        // Falls back to the local project list if no target was set.
        if (nextIntent == null) {
            nextIntent = new Intent(this, LocalProjectListActivity.class);
        }

        int rateCount = getRateCount();

        // A negative stored count turns the rating step off, and the target just starts. Example
        // with a threshold of 3: counts 0, 1 and 2 each launch and store 1, 2 and 3; from a count
        // of 3 onward the dialog opens instead.
        if (rateCount >= 0) {
            if (rateCount >= Constant.RATE_COUNT_SHOW) {
                this.showRateAppDialog();
            } else {
                rateCount++;
                this.setRateCount(rateCount);
                startActivity(nextIntent);
            }

        } else {
            startActivity(nextIntent);
        }

    }

    /**
     * Method setRateCount.
     */
    private void setRateCount(int value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("prefRateMarket", value);
        editor.apply();
    }

    /**
     * Method getRateCount.
     */
    private int getRateCount() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Returns 0 when no count has been stored yet, so the first launch counts from zero.
        return sharedPreferences.getInt("prefRateMarket", 0);
    }

    /**
     * Method showRateAppDialog.
     */
    private void showRateAppDialog() {
        DialogRateApp dialogRateApp = new DialogRateApp();
        // The dialog gets the pending intent; in this branch the activity itself does not start
        // it.
        dialogRateApp.setNextIntent(nextIntent);
        dialogRateApp.show(getSupportFragmentManager(), "dialog_rate_app");
    }

    /**
     * Method showTermsOfUseDialog.
     */
    private void showTermsOfUseDialog() {
        DialogTermsOfUse dialogTermsOfUse = new DialogTermsOfUse();
        dialogTermsOfUse.show(getSupportFragmentManager(), "dialog_termsofuse");
    }

    /**
     * Method showCrashedLastTimeDialog.
     */
    private void showCrashedLastTimeDialog() {
        DialogCrashedLastTime dialog = new DialogCrashedLastTime();
        dialog.show(getSupportFragmentManager(), "DialogCrashedLastTime");
    }

}
