/*
 * Shows a rate-the-app prompt with three buttons and stores the choice as an int under
 * "prefRateMarket" in the default shared preferences. "Now" and "Never" store RATE_COUNT_NEVER,
 * and "Later" stores 0. "Now" opens the rating URL. "Later" and "Never" instead start the intent
 * given through setNextIntent, if one was set. Callers set that intent before any button is
 * pressed so the user continues to the next screen after the prompt.
 */
package dorberix.verbtex.frontend.dialog;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import dorberix.verbtex.R;
import dorberix.verbtex.VelaraApplication;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.VelaraUtility;

public class DialogRateApp extends DialogFragmentBase {

    private final static ILogger logger = LogManager.getLogger();

    /**
     * Optional follow-up screen. It stays null unless setNextIntent is called, and then "Later"
     * and "Never" start nothing.
     */
    private Intent nextIntent = null;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_rate_app, container);

        view.findViewById(R.id.btnNow).setOnClickListener((v)->{
            logger.debug("Rate now");
            setRateCount(Constant.RATE_COUNT_NEVER);
            dismiss();
            // If no app can open the rating URL, startActivity throws ActivityNotFoundException
            // and a toast is shown instead. The preference has already been saved by then.
            try {
                Intent goToMarket = new Intent(Intent.ACTION_VIEW);
                goToMarket.setData(VelaraUtility.getRateUrl());
                startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getActivity(), R.string.errorNoProgramThatDisplaysMarket, Toast.LENGTH_SHORT).show();
            }
        });
        view.findViewById(R.id.btnLater).setOnClickListener((v)->{
            logger.debug("Rate later");
            setRateCount(0);
            dismiss();
            if (this.nextIntent != null) {
                startActivity(this.nextIntent);
            }
        });
        view.findViewById(R.id.btnNever).setOnClickListener((v)->{
            logger.debug("Rate never");
            setRateCount(Constant.RATE_COUNT_NEVER);
            dismiss();
            if (this.nextIntent != null) {
                startActivity(this.nextIntent);
            }
        });

        return view;
    }

    public void setNextIntent(Intent intent) {
        this.nextIntent = intent;
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so
     * the value can reach disk after the dialog is gone.
     */
    private void setRateCount(int rateCount) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VelaraApplication.getAppContext());
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putInt("prefRateMarket", rateCount);
        prefsEditor.apply();
    }

    @Override
    protected int getMaxWidthInDp() {
        // Caps the dialog width at 350 dp through the base class hook.
        return 350;
    }
}
