/*
 * Starts the app the way the launcher would and checks the first-run flow. Accepting the terms
 * stores prefIsAcceptTermsOfUse and lets the local and remote buttons open their screens.
 * Declining leaves the key unset and finishes the activity. Preset flags for an earlier crash and
 * for prefRateMarket show the crash notice once, then a rating dialog in place of navigation.
 */
package dorberix.verbtex.frontend;

import static dorberix.verbtex.frontend.local.EditorTesting.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import dorberix.verbtex.R;
import dorberix.verbtex.frontend.dialog.DialogCrashedLastTime;
import dorberix.verbtex.frontend.dialog.DialogRateApp;
import dorberix.verbtex.frontend.local.LocalProjectListActivity;
import dorberix.verbtex.frontend.remote.RemoteLoginRegisterActivity;

@RunWith(RobolectricTestRunner.class)
public class VerbTexActivityTest {

    private VerbTexActivity launch() throws Exception {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        ResolveInfo launcher = app().getPackageManager().resolveActivity(intent, 0);
        // The launcher entry is resolved through the package manager and its class is loaded by
        // name; asSubclass throws ClassCastException if that class does not extend
        // VerbTexActivity.
        Class<? extends VerbTexActivity> type = Class.forName(launcher.activityInfo.name).asSubclass(VerbTexActivity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void startsToTheMenuAndAcceptingTheTermsIsStored() throws Exception {
        VerbTexActivity activity = launch();
        Button local = activity.findViewById(R.id.btnLocal);
        Button remote = activity.findViewById(R.id.btnRemote);
        assertTrue(local.getText().toString().startsWith(activity.getString(R.string.localMode)));
        assertTrue(remote.getText().toString().startsWith(activity.getString(R.string.remoteMode)));

        DialogFragment terms = dialog(activity, "dialog_termsofuse");
        click(terms, R.id.btnAccept);
        SharedPreferences prefs = prefs();
        assertTrue(prefs.getBoolean("prefIsAcceptTermsOfUse", false));
        assertFalse(terms.isAdded());

        local.performClick();
        next(activity, LocalProjectListActivity.class);
        remote.performClick();
        next(activity, RemoteLoginRegisterActivity.class);
    }

    @Test
    public void decliningTheTermsLeavesThemUnsetAndCloses() throws Exception {
        VerbTexActivity activity = launch();
        click(dialog(activity, "dialog_termsofuse"), R.id.btnDecline);
        // Declining must not store false; the key stays absent.
        assertFalse(prefs().contains("prefIsAcceptTermsOfUse"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void afterACrashTheNoticeShowsOnceAndTheFourthVisitAsksForARating() throws Exception {
        SharedPreferences prefs = prefs();
        // commit() writes synchronously, so the flags are in place before launch() builds the
        // activity.
        prefs.edit().putBoolean("prefIsAcceptTermsOfUse", true).putBoolean("prefCrashedLastTime", true)
                .putInt("prefRateMarket", 3).commit();
        VerbTexActivity activity = launch();
        // With the terms already accepted, no terms dialog is shown.
        assertNull(dialog(activity, "dialog_termsofuse"));
        assertTrue(dialog(activity, "DialogCrashedLastTime") instanceof DialogCrashedLastTime);
        // The crash flag is removed once the notice is shown, so the notice appears on this launch
        // only.
        assertFalse(prefs.contains("prefCrashedLastTime"));

        click(activity, R.id.btnLocal);
        assertTrue(dialog(activity, "dialog_rate_app") instanceof DialogRateApp);
        // Nothing was started: with prefRateMarket stored as 3, the local button shows the rating
        // dialog instead of opening the project list.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
