package dorberix.verbtex.service;

import static dorberix.verbtex.frontend.local.EditorTesting.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.TwoStatePreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import box.BoxStandIn;
import dorberix.verbtex.R;
import dorberix.verbtex.common.utility.Global;
import dorberix.verbtex.frontend.BaseActivity;
import dorberix.verbtex.frontend.VerbTexActivity;
import dorberix.verbtex.frontend.local.LocalProjectListActivity;
import dropbox.DropboxStandIn;

@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = app();
    private final File local = local();
    private File cloud;

    @After
    public void tearDown() {
        System.clearProperty("dropboxAddress");
        System.clearProperty("boxAddress");
    }

    @Before
    public void setUp() throws Exception {
        cloud = new File(tmp.getRoot(), "files/VerbTeX");
        // A new process starts without syncers and without a sync error.
        ReflectionHelpers.setStaticField(CloudSynchronizerFactory.class, "dropboxSyncer", null);
        ReflectionHelpers.setStaticField(CloudSynchronizerFactory.class, "boxSyncer", null);
        Global.lastCloudSyncerError = null;
        // The activities bind to a service whose timer is not started: the test decides when a
        // sync runs.
        SynchronizerService bound = Robolectric.buildService(SynchronizerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SynchronizerService.class), bound.new LocalBinder());
    }

    /**
     * Dropbox linked on the settings screen, a project made in the app goes up, a change made in
     * the cloud comes down; a token the service no longer takes shows the error icon and dialog.
     */
    @Test
    public void dropboxLinkSyncBothWaysAndExpiredToken() throws Exception {
        DropboxStandIn standIn = DropboxStandIn.start(0, tmp.getRoot());
        try {
            System.setProperty("dropboxAddress", "http://127.0.0.1:" + standIn.port());
            VerbTexActivity start = start();
            link(start, "prefLinkToDropbox");
            LocalProjectListActivity list = localList(start);
            addProject(list, "thesis");

            File localTex = new File(local, "thesis/document.tex");
            File cloudTex = new File(cloud, "thesis/document.tex");
            sync(list, cloudTex::isFile);
            assertEquals(read(localTex), read(cloudTex));

            write(cloudTex, "\\section{From the cloud}");
            // a later change: the stand-in's modification times count in seconds
            cloudTex.setLastModified(cloudTex.lastModified() + 2000);
            sync(list, () -> read(localTex).equals("\\section{From the cloud}"));
            assertNull(Global.lastCloudSyncerError);

            Files.write(new File(tmp.getRoot(), "tokens").toPath(), new byte[0]);
            sync(list, () -> list.findViewById(R.id.menuError) != null);
            click(list, R.id.menuError);
            Dialog dialog = dialog(list, "DialogSyncerError").requireDialog();
            String type = ((TextView) dialog.findViewById(R.id.tvSyncerErrorType)).getText().toString();
            assertTrue(type, type.endsWith("InvalidAccessToken"));
            String solution = ((TextView) dialog.findViewById(R.id.tvSyncerErrorSolution)).getText().toString();
            assertTrue(solution, solution.endsWith(app.getString(R.string.syncerErrorSolutionRelink)));
        } finally {
            standIn.stop();
        }
    }

    /**
     * Box (its own REST calls): deleted locally goes from the cloud, deleted in the cloud goes
     * locally, an expired access token is renewed with the refresh token, and unlinking closes its
     * progress dialog.
     */
    @Test
    public void boxDeletionsTokenRenewalAndUnlink() throws Exception {
        BoxStandIn standIn = BoxStandIn.start(0, tmp.getRoot());
        try {
            System.setProperty("boxAddress", "http://127.0.0.1:" + standIn.port());
            VerbTexActivity start = start();
            link(start, "prefLinkToBox");
            LocalProjectListActivity list = localList(start);
            addProject(list, "alpha");
            addProject(list, "beta");
            sync(list, () -> new File(cloud, "beta/document.tex").isFile());
            assertTrue(new File(cloud, "alpha/document.tex").isFile());

            delete(new File(local, "alpha"));
            Files.delete(new File(cloud, "beta/document.tex").toPath());
            sync(list, () -> !new File(cloud, "alpha").exists() && !new File(local, "beta/document.tex").exists());
            assertTrue(new File(local, "beta").isDirectory());

            File tokens = new File(tmp.getRoot(), "tokens");
            String refresh = Files.readAllLines(tokens.toPath()).get(0).split(" ")[1];
            Files.write(tokens.toPath(), List.of("expired " + refresh));
            write(new File(local, "beta/notes.tex"), "notes");
            sync(list, () -> new File(cloud, "beta/notes.tex").isFile());
            assertNull(Global.lastCloudSyncerError);
            assertFalse(Files.readAllLines(tokens.toPath()).get(0).startsWith("expired "));

            TwoStatePreference box = settings(start).findPreference("prefLinkToBox");
            box.performClick();
            waitFor(() -> !box.isChecked());
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog);
            assertFalse(progress.isShowing());
            assertEquals("", String.join("", Files.readAllLines(tokens.toPath())));
            assertNull(CloudSynchronizerFactory.getSynchronizer(app));
        } finally {
            standIn.stop();
        }
    }

    /**
     * The local list waits while a sync writes the local folder; a run that ended in an error
     * inside the sync steps no longer counts as syncing.
     */
    @Test
    public void localListWaitsOnlyWhileSyncing() throws Exception {
        DropboxStandIn standIn = DropboxStandIn.start(0, tmp.getRoot());
        try {
            System.setProperty("dropboxAddress", "http://127.0.0.1:" + standIn.port());
            VerbTexActivity start = start();
            link(start, "prefLinkToDropbox");
            CloudSyncer syncer = (CloudSyncer) CloudSynchronizerFactory.getSynchronizer(app);
            syncer.isSyncing = true;
            start.findViewById(R.id.btnLocal).performClick();
            LocalProjectListActivity list = started(start, LocalProjectListActivity.class);
            ListView lv = list.findViewById(R.id.lvProjects);
            waitFor(() -> app.getString(R.string.synchronizingProgress, 0, 0).equals(waitText()));
            assertNull(lv.getAdapter());
            syncer.isSyncing = false;
            waitFor(() -> lv.getAdapter() != null);

            // A cloud folder where the local project has a file of that name: the download into it
            // fails midway through the sync steps.
            addProject(list, "thesis");
            write(new File(local, "thesis/figures"), "");
            write(new File(cloud, "thesis/figures/plot.txt"), "1 2");
            sync(list, () -> Global.lastCloudSyncerError != null);
            assertEquals(CloudSyncerError.Type.General, Global.lastCloudSyncerError.getType());
            assertFalse(syncer.isRunning());
            shadowOf(list).clickMenuItem(R.id.menuItemRefresh);
            assertEquals(app.getString(R.string.loadingProjectsPleaseWait), waitText());
        } finally {
            standIn.stop();
        }
    }

    /** Start menu → Options → the service's checkbox; the sign-in stand-in hands out the token. */
    private void link(VerbTexActivity start, String key) throws Exception {
        TwoStatePreference preference = settings(start).findPreference(key);
        preference.performClick();
        waitForToast(app.getString(R.string.linkSucceeded));
        assertTrue(preference.isChecked());
        assertTrue(CloudSynchronizerFactory.getSynchronizer(app).isLinked());
    }

    /**
     * What Android does when the app comes back to the screen: the service starts anew and, bound
     * by the activity, syncs at once. Waits for the outcome and the end of the run, then stops the
     * service before its next run.
     */
    private void sync(BaseActivity activity, Condition outcome) throws Exception {
        SynchronizerService service = Robolectric.buildService(SynchronizerService.class).create().get();
        service.onBind(null);
        service.connect(activity);
        try {
            waitFor(outcome);
            waitFor(() -> !service.isRunning());
        } finally {
            service.onUnbind(null);
        }
    }

    /** The text of the wait dialog on top, null when none shows. */
    private static String waitText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(R.id.tvProgress)).getText().toString() : null;
    }
}
