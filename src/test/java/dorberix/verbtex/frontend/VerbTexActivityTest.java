package dorberix.verbtex.frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import dorberix.verbtex.R;
import dorberix.verbtex.frontend.dialog.DialogCrashedLastTime;
import dorberix.verbtex.frontend.dialog.DialogRateApp;
import dorberix.verbtex.frontend.local.LocalProjectListActivity;
import dorberix.verbtex.frontend.remote.RemoteLoginRegisterActivity;

@RunWith(RobolectricTestRunner.class)
public class VerbTexActivityTest {

    private Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(intent, 0);
        Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static DialogFragment dialog(Activity activity, String tag) {
        return (DialogFragment) ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void startsToTheMenuAndAcceptingTheTermsIsStored() throws Exception {
        Activity activity = launch();
        assertTrue(activity instanceof VerbTexActivity);
        Button local = activity.findViewById(R.id.btnLocal);
        Button remote = activity.findViewById(R.id.btnRemote);
        assertTrue(local.getText().toString().startsWith(activity.getString(R.string.localMode)));
        assertTrue(remote.getText().toString().startsWith(activity.getString(R.string.remoteMode)));

        DialogFragment terms = dialog(activity, "dialog_termsofuse");
        assertTrue(terms.getDialog().isShowing());
        terms.getDialog().findViewById(R.id.btnAccept).performClick();
        ShadowLooper.idleMainLooper();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertTrue(prefs.getBoolean("prefIsAcceptTermsOfUse", false));
        assertFalse(terms.isAdded());

        local.performClick();
        assertEquals(LocalProjectListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        remote.performClick();
        assertEquals(RemoteLoginRegisterActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void decliningTheTermsLeavesThemUnsetAndCloses() throws Exception {
        Activity activity = launch();
        dialog(activity, "dialog_termsofuse").getDialog().findViewById(R.id.btnDecline).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains("prefIsAcceptTermsOfUse"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void afterACrashTheNoticeShowsOnceAndTheFourthVisitAsksForARating() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putBoolean("prefIsAcceptTermsOfUse", true).putBoolean("prefCrashedLastTime", true)
                .putInt("prefRateMarket", 3).commit();
        Activity activity = launch();
        assertTrue(dialog(activity, "dialog_termsofuse") == null);
        assertTrue(dialog(activity, "DialogCrashedLastTime") instanceof DialogCrashedLastTime);
        assertFalse(prefs.contains("prefCrashedLastTime"));

        activity.findViewById(R.id.btnLocal).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(dialog(activity, "dialog_rate_app") instanceof DialogRateApp);
        assertTrue(shadowOf(activity).getNextStartedActivity() == null);
    }
}
