/*
 * Robolectric tests of the local project list: creating, renaming, sharing and removing projects,
 * the name rules, the free-user project limit and taps made before the first list load. Projects
 * are folders under local(), so the tests check both the ListView rows, read back through names,
 * and the folders on disk. chooseOnProject opens the long-press DialogProjectHandleLocal and picks
 * an entry by its label text, so the tests depend on labels, not on the order of entries.
 */
package dorberix.verbtex.frontend.local;

import static dorberix.verbtex.frontend.local.EditorTesting.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import dorberix.verbtex.R;
import dorberix.verbtex.frontend.VerbTexActivity;

@RunWith(RobolectricTestRunner.class)
public class LocalProjectListActivityTest {

    /** A new user: start menu, local mode; two projects made, one renamed, shared, one removed. */
    @Test
    public void createRenameShareRemoveFromStartMenu() throws Exception {
        // No sync is linked: the list loads at once (a running sync would hold it for up to 60 s).
        LocalProjectListActivity activity = localList();
        ListView lv = activity.findViewById(R.id.lvProjects);
        // With no folders under local(), the list starts with no rows.
        assertEquals(0, lv.getCount());

        addProject(activity, "beta");
        addProject(activity, "alpha");
        // Rows are sorted by name, not by the order of creation: beta was added first but comes
        // second.
        assertEquals(List.of("alpha", "beta"), names(lv));
        assertTrue(new File(local(), "alpha/document.tex").isFile());

        // Position 1 is beta; the rename moves its folder, so gamma/document.tex exists and beta/
        // is gone.
        chooseOnProject(activity, 1, R.string.renameProject);
        DialogFragment rename = dialog(activity, "DialogRenameProject");
        setText(rename, R.id.etNewProjectName, "gamma");
        click(rename, R.id.btnRename);
        assertEquals(List.of("alpha", "gamma"), names(lv));
        assertTrue(new File(local(), "gamma/document.tex").isFile());
        assertFalse(new File(local(), "beta").exists());

        chooseOnProject(activity, 1, R.string.share);
        // Sharing starts a chooser that wraps an ACTION_SEND whose stream is a content Uri of the
        // app's provider; the test reads that stream as a zip and collects the entry names.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("dorberix.verbtex.provider", uri.getAuthority());
        List<String> entries = new ArrayList<>();
        try (InputStream in = activity.getContentResolver().openInputStream(uri); ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                entries.add(e.getName().replaceAll("^/+", ""));
            }
        }
        // Zipper names entries "/" + path + "/" + name; a leading "//" is how every zip it makes looks.
        assertEquals(List.of("document.tex"), entries);

        // After the rename, alpha sorts first, so position 0 removes alpha.
        chooseOnProject(activity, 0, R.string.removeProject);
        click(dialog(activity, "DialogRemoveProject"), R.id.btnYes);
        assertEquals(List.of("gamma"), names(lv));
        assertFalse(new File(local(), "alpha").exists());

        // The list read back from the folders.
        shadowOf(activity).clickMenuItem(R.id.menuItemRefresh);
        // The refresh is not finished when the menu click returns, so the test waits until the
        // adapter is back with a single row.
        waitFor(() -> lv.getAdapter() != null && lv.getCount() == 1);
        assertEquals(List.of("gamma"), names(lv));
    }

    /** Name rules, the free limit (the purchase flag alone lifts it) and a tap before the first load. */
    @Test
    public void namesAndFreeLimit() throws Exception {
        List<Runnable> held = new ArrayList<>();
        // AsyncTask work is queued into held instead of being run, which keeps the first list load
        // pending and the adapter null for the taps that follow.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        VerbTexActivity start = start();
        start.findViewById(R.id.btnLocal).performClick();
        LocalProjectListActivity activity = started(start, LocalProjectListActivity.class);
        ListView lv = activity.findViewById(R.id.lvProjects);
        assertNull(lv.getAdapter());
        // Add and git-clone tapped before the list has loaded open neither dialog.
        activity.findViewById(R.id.btnAddProject).performClick();
        click(activity, R.id.btnGitCloneProject);
        assertNull(dialog(activity, "dialogAddProject"));
        assertNull(dialog(activity, "dialogGitClone"));
        // Running the held tasks lets the load finish and set the adapter.
        held.forEach(Runnable::run);
        waitFor(() -> lv.getAdapter() != null);

        addProject(activity, "a");
        // A one-letter name is refused with the toast naming a two-character minimum.
        assertEquals(activity.getString(R.string.invalidProjectNameTheProjectMustBeAtLeastCharactersLong, 2), ShadowToast.getTextOfLatestToast());
        addProject(activity, "alpha");
        // The second "alpha" is refused as a duplicate and no row is added.
        addProject(activity, "alpha");
        assertEquals(activity.getString(R.string.projectWithNameAlreadyExists), ShadowToast.getTextOfLatestToast());
        addProject(activity, "beta");
        assertEquals(List.of("alpha", "beta"), names(lv));

        chooseOnProject(activity, 1, R.string.renameProject);
        DialogFragment rename = dialog(activity, "DialogRenameProject");
        // Renaming beta to an existing name is refused and both rows stay as they were.
        setText(rename, R.id.etNewProjectName, "alpha");
        click(rename, R.id.btnRename);
        assertEquals(activity.getString(R.string.projectWithNameAlreadyExists), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("alpha", "beta"), names(lv));

        // With two projects in the list, a free user's add opens DialogMaximumReached in place of
        // the add dialog.
        click(activity, R.id.btnAddProject);
        assertNotNull(dialog(activity, "DialogMaximumReached"));
        assertNull(dialog(activity, "dialogAddProject"));
        dialog(activity, "DialogMaximumReached").dismiss();

        // Setting only the purchase flag lets the third project be created.
        setPro(true);
        addProject(activity, "gamma");
        assertEquals(List.of("alpha", "beta", "gamma"), names(lv));
    }

    /** Long press on a row, then one entry of DialogProjectHandleLocal. */
    private static void chooseOnProject(LocalProjectListActivity activity, int position, int item) {
        ListView lv = activity.findViewById(R.id.lvProjects);
        // The listener is called directly with a null view, and the position is also passed as the
        // row id.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, position, position);
        AlertDialog menu = (AlertDialog) dialog(activity, "DialogProjectHandleLocal").getDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Entries are compared with the text of the string resource, and each one that matches
            // is clicked.
            if (items.getItemAtPosition(i).equals(activity.getString(item))) {
                items.performItemClick(null, i, i);
            }
        }
        // Idling the main looper lets the effects of the chosen entry run before the caller
        // asserts.
        idle();
    }

    /**
     * Returns each row's toString in adapter order, which the tests compare with project names.
     */
    private static List<String> names(ListView lv) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = lv.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(adapter.getItem(i).toString());
        }
        return names;
    }
}
