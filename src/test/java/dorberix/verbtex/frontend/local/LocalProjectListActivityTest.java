package dorberix.verbtex.frontend.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import dorberix.verbtex.R;
import dorberix.verbtex.frontend.VerbTexActivity;

@RunWith(RobolectricTestRunner.class)
public class LocalProjectListActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
    }

    /** A new user: start menu, terms accepted, local mode; two projects made, one renamed, shared, one removed. */
    @Test
    public void createRenameShareRemoveFromStartMenu() throws Exception {
        LocalProjectListActivity activity = openFromStartMenu();
        ListView lv = activity.findViewById(R.id.lvProjects);
        // No sync is linked: the list loads at once (a running sync would hold it for up to 60 s).
        waitFor(() -> lv.getAdapter() != null);
        assertEquals(0, lv.getCount());

        addProject(activity, "beta");
        addProject(activity, "alpha");
        assertEquals(List.of("alpha", "beta"), names(lv));
        File local = new File(app.getExternalFilesDir(null), "Local");
        assertTrue(new File(local, "alpha/document.tex").isFile());

        chooseOnProject(activity, 1, R.string.renameProject);
        DialogFragment rename = dialog(activity, "DialogRenameProject");
        ((EditText) rename.getDialog().findViewById(R.id.etNewProjectName)).setText("gamma");
        rename.getDialog().findViewById(R.id.btnRename).performClick();
        idle();
        assertEquals(List.of("alpha", "gamma"), names(lv));
        assertTrue(new File(local, "gamma/document.tex").isFile());
        assertFalse(new File(local, "beta").exists());

        chooseOnProject(activity, 1, R.string.share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("dorberix.verbtex.provider", uri.getAuthority());
        List<String> entries = new ArrayList<>();
        try (InputStream in = app.getContentResolver().openInputStream(uri); ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                entries.add(e.getName().replaceAll("^/+", ""));
            }
        }
        // Zipper names entries "/" + path + "/" + name; a leading "//" is how every zip it makes looks.
        assertEquals(List.of("document.tex"), entries);

        chooseOnProject(activity, 0, R.string.removeProject);
        dialog(activity, "DialogRemoveProject").getDialog().findViewById(R.id.btnYes).performClick();
        idle();
        assertEquals(List.of("gamma"), names(lv));
        assertFalse(new File(local, "alpha").exists());

        // The list read back from the folders.
        shadowOf(activity).clickMenuItem(R.id.menuItemRefresh);
        waitFor(() -> lv.getAdapter() != null && lv.getCount() == 1);
        assertEquals(List.of("gamma"), names(lv));
    }

    /** Name rules, the free limit (the purchase flag alone lifts it) and a tap before the first load. */
    @Test
    public void namesAndFreeLimit() throws Exception {
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        LocalProjectListActivity activity = openFromStartMenu();
        ListView lv = activity.findViewById(R.id.lvProjects);
        assertNull(lv.getAdapter());
        activity.findViewById(R.id.btnAddProject).performClick();
        activity.findViewById(R.id.btnGitCloneProject).performClick();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialogAddProject"));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialogGitClone"));
        held.forEach(Runnable::run);
        waitFor(() -> lv.getAdapter() != null);

        addProject(activity, "a");
        assertEquals(app.getString(R.string.invalidProjectNameTheProjectMustBeAtLeastCharactersLong, 2), ShadowToast.getTextOfLatestToast());
        addProject(activity, "alpha");
        addProject(activity, "alpha");
        assertEquals(app.getString(R.string.projectWithNameAlreadyExists), ShadowToast.getTextOfLatestToast());
        addProject(activity, "beta");
        assertEquals(List.of("alpha", "beta"), names(lv));

        chooseOnProject(activity, 1, R.string.renameProject);
        DialogFragment rename = dialog(activity, "DialogRenameProject");
        ((EditText) rename.getDialog().findViewById(R.id.etNewProjectName)).setText("alpha");
        rename.getDialog().findViewById(R.id.btnRename).performClick();
        idle();
        assertEquals(app.getString(R.string.projectWithNameAlreadyExists), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("alpha", "beta"), names(lv));

        activity.findViewById(R.id.btnAddProject).performClick();
        idle();
        assertNotNull(dialog(activity, "DialogMaximumReached"));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialogAddProject"));
        dialog(activity, "DialogMaximumReached").dismiss();
        idle();

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefIsVerbtexPro", true).commit();
        addProject(activity, "gamma");
        assertEquals(List.of("alpha", "beta", "gamma"), names(lv));
    }

    private LocalProjectListActivity openFromStartMenu() throws Exception {
        VerbTexActivity start = Robolectric.buildActivity(VerbTexActivity.class).setup().get();
        idle();
        dialog(start, "dialog_termsofuse").getDialog().findViewById(R.id.btnAccept).performClick();
        idle();
        start.findViewById(R.id.btnLocal).performClick();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(LocalProjectListActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(LocalProjectListActivity.class, next).setup().get();
    }

    private void addProject(LocalProjectListActivity activity, String name) {
        activity.findViewById(R.id.btnAddProject).performClick();
        idle();
        DialogFragment add = dialog(activity, "dialogAddProject");
        ((EditText) add.getDialog().findViewById(R.id.etAddProject)).setText(name);
        add.getDialog().findViewById(R.id.btnAdd).performClick();
        idle();
    }

    /** Long press on a row, then one entry of DialogProjectHandleLocal. */
    private void chooseOnProject(LocalProjectListActivity activity, int position, int item) {
        ListView lv = activity.findViewById(R.id.lvProjects);
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, position, position);
        idle();
        AlertDialog menu = (AlertDialog) dialog(activity, "DialogProjectHandleLocal").getDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItemAtPosition(i).equals(app.getString(item))) {
                items.performItemClick(null, i, i);
            }
        }
        idle();
    }

    private static DialogFragment dialog(FragmentActivity activity, String tag) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        assertTrue(tag, dialog.getDialog().isShowing());
        return dialog;
    }

    private static List<String> names(ListView lv) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = lv.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(adapter.getItem(i).toString());
        }
        return names;
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            idle();
        }
    }
}
