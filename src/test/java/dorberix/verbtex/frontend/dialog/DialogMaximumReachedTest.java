package dorberix.verbtex.frontend.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import dorberix.verbnox.utility.Injector;
import dorberix.verbtex.R;
import dorberix.verbtex.billing.BillingService;
import dorberix.verbtex.common.utility.Validator;
import dorberix.verbtex.frontend.VerbTexActivity;
import dorberix.verbtex.frontend.local.LocalProjectListActivity;

@RunWith(RobolectricTestRunner.class)
public class DialogMaximumReachedTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private LocalProjectListActivity list;

    /**
     * The user has the two projects a free user may hold and opens the local project list.
     */
    @Before
    public void setUp() throws Exception {
        for (String name : new String[] {"first", "second"}) {
            File project = new File(context.getExternalFilesDir(null), "Local/" + name);
            project.mkdirs();
            Files.write(new File(project, "document.tex").toPath(), "\\documentclass{article}".getBytes());
        }
        // granted at install on Android
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        VerbTexActivity start = Robolectric.buildActivity(VerbTexActivity.class).setup().get();
        start.findViewById(R.id.btnLocal).performClick();
        Intent intent = shadowOf(start).getNextStartedActivity();
        list = Robolectric.buildActivity(LocalProjectListActivity.class, intent).setup().get();
        ListView projects = list.findViewById(R.id.lvProjects);
        long end = System.currentTimeMillis() + 30000;
        while ((projects.getAdapter() == null || projects.getAdapter().getCount() < 2) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(2, projects.getAdapter().getCount());
    }

    /**
     * A free user who adds a third project gets the upgrade dialog. Play Billing has no store on
     * this host and answers as for an unpaid user: no price, so no purchase is offered; the
     * purchase the rows would start finds no product, and the user stays free.
     */
    @Test
    public void freeUserAtProjectLimitGetsUpgradeDialogAndStaysFree() {
        Fragment dialog = tapAddProject();
        assertTrue(dialog instanceof DialogMaximumReached);
        View view = dialog.requireView();
        assertEquals(context.getString(R.string.errorMaximumReachedProjects, 2), ((TextView) view.findViewById(R.id.tvMessage)).getText().toString());
        assertNull(BillingService.priceOneTime);
        assertEquals(View.VISIBLE, view.findViewById(R.id.tvBillingNotInitialized).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.llPurchaseForever).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.llPurchaseMonthly).getVisibility());

        // what a purchase row runs when it is offered
        Injector.inject(BillingService.class).startPurchase("dorberix.verbtex.upgrade", list);
        view.findViewById(R.id.llCancel).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isAdded());
        assertFalse(Validator.isProVersion());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).contains("prefIsVerbtexPro"));
        assertTrue(tapAddProject() instanceof DialogMaximumReached);
    }

    /**
     * The limit reads the flag that BillingService writes after a purchase: a pro user adds a
     * third project.
     */
    @Test
    public void proUserAddsProjectBeyondLimit() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("prefIsVerbtexPro", true).commit();
        assertTrue(tapAddProject() instanceof DialogAddProject);
    }

    private Fragment tapAddProject() {
        list.findViewById(R.id.btnAddProject).performClick();
        ShadowLooper.idleMainLooper();
        Fragment dialog = list.getSupportFragmentManager().findFragmentByTag("DialogMaximumReached");
        return dialog != null && dialog.isAdded() ? dialog : list.getSupportFragmentManager().findFragmentByTag("dialogAddProject");
    }
}
