/*
 * Drives document handling in a local editor through its outline drawer: adding, renaming, moving,
 * removing and importing files, opening a picture, removing with Ctrl+D, refusing a name already
 * in use, and the free user's file limit. Thesis is opened as a pro user through openThesis, while
 * Small is opened without setPro. Each step checks the outline's rows and the files on disk. Where
 * the outline changes only after background work, waitFor idles the looper until it does.
 */
package dorberix.verbtex.frontend.local;

import static dorberix.verbtex.frontend.local.EditorTesting.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import dorberix.verbtex.R;

@RunWith(RobolectricTestRunner.class)
public class EditorDocumentsTest {

    /**
     * Pauses the editors so their autosave thread stops.
     */
    @After
    public void tearDown() {
        stopEditors();
    }

    @Test
    public void addRenameMoveRemoveImport() throws Exception {
        File project = new File(local(), "Thesis");
        LocalEditorActivity activity = openThesis().get();
        openDrawer(activity);
        // Text and bib files are listed first, then the resources header row, then figure.png.
        assertEquals("[chapters/intro.tex, chapters/main.tex, refs.bib, " + activity.getString(R.string.outlineResources) + ", figure.png]",
                outlineRows(activity).toString());

        click(activity, R.id.btnNewTexFile);
        DialogFragment add = dialog(activity, "dialog_add_document");
        setText(add, R.id.etAddDocument, "appendix");
        setText(add, R.id.etAddSubfolder, "chapters");
        click(add, R.id.btnAdd);
        // Adding a file finishes in the background, so the test waits for the new row to appear.
        waitFor(() -> outlineRows(activity).contains("chapters/appendix.tex"));
        assertTrue(new File(project, "chapters/appendix.tex").isFile());

        fileAction(activity, "chapters/appendix.tex", 0);
        DialogFragment rename = dialog(activity, "DialogRenameDocument");
        // The rename field starts with the name and extension. The new name is typed without an
        // extension and still becomes annex.tex.
        assertEquals("appendix.tex", ((TextView) rename.requireView().findViewById(R.id.etNewFileName)).getText().toString());
        setText(rename, R.id.etNewFileName, "annex");
        click(rename, R.id.btnRename);
        assertTrue(outlineRows(activity).contains("chapters/annex.tex"));
        assertTrue(new File(project, "chapters/annex.tex").isFile());
        assertFalse(new File(project, "chapters/appendix.tex").exists());

        // the folder picker opens in the file's folder; ".." leads to the project's root
        fileAction(activity, "chapters/annex.tex", 1);
        DialogFragment move = dialog(activity, "DialogMoveDocument");
        TextView path = move.requireView().findViewById(R.id.tvParentPath);
        // The picker shows its path relative to the project, here "/chapters".
        assertEquals("/chapters", path.getText().toString());
        ((LinearLayout) move.requireView().findViewById(R.id.llFolderItems)).getChildAt(0).performClick();
        // After tapping the picker's first row, the path is the project root "/".
        assertEquals("/", path.getText().toString());
        click(move, R.id.btnMove);
        assertTrue(outlineRows(activity).contains("annex.tex"));
        assertTrue(new File(project, "annex.tex").isFile());

        fileAction(activity, "annex.tex", 2);
        // Remove asks for confirmation; the file is deleted in the background, hence the wait.
        click(dialog(activity, "DialogRemoveDocument"), R.id.btnYes);
        waitFor(() -> !outlineRows(activity).contains("annex.tex"));
        assertFalse(new File(project, "annex.tex").exists());

        File picked = new File(app().getCacheDir(), "photo.png");
        write(picked, new byte[]{1, 2, 3});
        // The folder "figures" does not exist yet; the import creates it and copies the bytes
        // unchanged, even though they are not a real PNG.
        pick(activity, "figures", picked);
        assertTrue(outlineRows(activity).contains("figures/photo.png"));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(project, "figures/photo.png").toPath()));
    }

    /** A picture whose name has a space is handed to a viewer with its own type. */
    @Test
    public void pictureWithSpaceInNameOpensAsImage() throws Exception {
        // This file is written before openThesis, which adds the Thesis files beside it.
        writePng(new File(local(), "Thesis/my figure.png"));
        LocalEditorActivity activity = openThesis().get();
        openDrawer(activity);
        // Tapping a picture row starts an activity with the picture's MIME type.
        tap(outlineRow(activity, "my figure.png"));
        assertEquals("image/png", shadowOf(activity).getNextStartedActivity().getType());
    }

    @Test
    public void ctrlDRemovesTheOpenDocumentAndExistingNamesAreRefused() throws Exception {
        File project = new File(local(), "Thesis");
        LocalEditorActivity activity = openThesis().get();
        assertEquals("chapters/intro.tex", title(activity));
        // ctrl sends a key-up event with the Ctrl meta state to the text area. Ctrl+D shows the
        // remove dialog for the open document, under a different tag from the outline's remove
        // dialog.
        ctrl(activity, KeyEvent.KEYCODE_D, false);
        click(dialog(activity, "dialog_remove_document"), R.id.btnYes);
        waitFor(() -> !new File(project, "chapters/intro.tex").exists());
        // Once the open document is removed, the editor shows chapters/main.tex with its full
        // text.
        assertEquals("chapters/main.tex", title(activity));
        assertEquals(MAIN, text(activity).getText().toString());

        openDrawer(activity);
        click(activity, R.id.btnNewTexFile);
        DialogFragment add = dialog(activity, "dialog_add_document");
        setText(add, R.id.etAddDocument, "main");
        setText(add, R.id.etAddSubfolder, "chapters");
        // "main" in "chapters" gives chapters/main.tex, which already exists, so a toast names the
        // file and the existing text stays untouched.
        click(add, R.id.btnAdd);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.documentWithTheNameAlreadyExists, "main.tex"), ShadowToast.getTextOfLatestToast());
        assertEquals(MAIN, read(new File(project, "chapters/main.tex")));
    }

    @Test
    public void freeUserKeepsTheLimitOfTwoFiles() throws Exception {
        File project = new File(local(), "Small");
        write(new File(project, "document.tex"), MAIN);
        // Two files, one .tex and one .bib, already fill the limit of two for a free user.
        write(new File(project, "refs.bib"), "");
        LocalEditorActivity activity = startEditor(tapProject(localList(), "Small")).get();

        // Ctrl+N shows DialogMaximumReached instead of the add dialog.
        ctrl(activity, KeyEvent.KEYCODE_N, false);
        assertNotNull(dialog(activity, "DialogMaximumReached"));
        assertNull(dialog(activity, "dialog_add_document"));
        dialog(activity, "DialogMaximumReached").dismiss();

        openDrawer(activity);
        File tex = new File(app().getCacheDir(), "extra.tex");
        write(tex, "x");
        // An imported .tex file also counts toward the limit, so the import is refused and nothing
        // is copied.
        pick(activity, "", tex);
        assertNotNull(dialog(activity, "DialogMaximumReached"));
        assertFalse(new File(project, "extra.tex").exists());

        File picture = new File(app().getCacheDir(), "photo.png");
        write(picture, new byte[]{1});
        // A picture does not count toward the limit, so it is imported.
        pick(activity, "", picture);
        assertTrue(new File(project, "photo.png").isFile());
    }
}
