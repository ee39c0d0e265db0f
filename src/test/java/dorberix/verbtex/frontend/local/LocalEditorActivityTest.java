/*
 * Robolectric tests that drive LocalEditorActivity the way a user would: opening a project from
 * the list or from an intent sent by another app, editing with undo and redo, search, replace and
 * go-to-line, saving and autosave, recreation from saved state, Latin-1 conversion and code
 * completion. Each test gets its activity through the shared EditorTesting helpers (writeThesis,
 * openThesis, startEditor, tapProject) and checks the editor text against the INTRO and MAIN texts
 * that those helpers supply. Key presses, menu taps and dialog buttons go through the same
 * helpers, and waitFor or idle lets deferred work finish before asserting.
 */
package dorberix.verbtex.frontend.local;

import static dorberix.verbtex.frontend.local.EditorTesting.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.time.Duration;

import dorberix.verbnox.TexCommand;
import dorberix.verbtex.R;
import dorberix.verbtex.common.utility.TextUtility;
import dorberix.verbtex.domain.ProjectBase;
import dorberix.verbtex.editor.DorberixEditor;

/**
 * The Robolectric runner simulates Android views, the main looper and toasts on the JVM, so these
 * tests need no device.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalEditorActivityTest {

    @After
    public void tearDown() {
        // JUnit runs @After methods after each test whether it passed or failed, so stopEditors is
        // reached even when an assertion throws.
        stopEditors();
    }

    /**
     * One continuous session, so each step starts from the text and cursor that the previous step
     * left behind.
     */
    @Test
    public void openFromProjectListEditUndoRedo() throws Exception {
        writeThesis();
        LocalProjectListActivity list = localList();

        // a free user may not open a project with three .tex/.bib files
        assertNull(tapProject(list, "Thesis"));
        // The refused tap yields no intent and leaves DialogMaximumReached on the list screen
        // instead of opening the editor.
        assertNotNull(dialog(list, "DialogMaximumReached"));

        // After setPro(true), the same tap returns an intent for LocalEditorActivity that carries
        // the ProjectBase as the serializable extra "project".
        setPro(true);
        Intent intent = tapProject(list, "Thesis");
        assertEquals(LocalEditorActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Thesis", ((ProjectBase) intent.getSerializableExtra("project")).getName());
        LocalEditorActivity activity = startEditor(intent).get();
        DorberixEditor text = text(activity);
        // The editor opens on chapters/intro.tex with its text unchanged, so isTextChanged is
        // still false right after loading.
        assertEquals("chapters/intro.tex", title(activity));
        assertEquals(INTRO, text.getText().toString());
        assertEquals(4, activity.getCurrentProject().getDocuments().size());
        assertFalse(text.isTextChanged());

        // syntax highlighting colours the command a while after the editor was drawn
        text.draw(new Canvas(Bitmap.createBitmap(text.getWidth(), text.getHeight(), Bitmap.Config.ARGB_8888)));
        // Advancing the paused main looper by 200 ms gives the deferred highlighting pass time to
        // run; a colour span within offsets 0 to 11 shows it reached the opening command.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        ForegroundColorSpan[] colours = text.getText().getSpans(0, 11, ForegroundColorSpan.class);
        assertTrue(colours.length > 0);

        // typing, then Ctrl+Z and Ctrl+Shift+Z
        text.setSelection(text.length());
        // Inserting straight into the Editable, not through key events, still counts as a change
        // and is recorded for undo.
        text.getText().insert(text.length(), "Owls too.");
        assertTrue(text.isTextChanged());
        // ctrl presses the key with Ctrl held; its last argument adds Shift, so false means undo
        // and true means redo.
        ctrl(activity, KeyEvent.KEYCODE_Z, false);
        assertEquals(INTRO, text.getText().toString());
        ctrl(activity, KeyEvent.KEYCODE_Z, true);
        assertEquals(INTRO + "Owls too.", text.getText().toString());

        // Enter after an indented line indents the new one
        text.getText().insert(0, "  x");
        // The newline goes after the two-space-indented "  x", so the old first line, which starts
        // with \subsection, is pushed down and gains the same two spaces.
        text.getText().insert(3, "\n");
        assertTrue(text.getText().toString().startsWith("  x\n  \\subsection"));

        // the custom key bar: keys insert their label, the undo key undoes
        menu(activity, R.id.menuItemSpecialKeys);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbarCustomKeys).getVisibility());
        ViewGroup keys = activity.findViewById(R.id.llCustomKeys);
        text.setSelection(0);
        // Child 3 of the key bar is the "{" key; because the cursor was set to 0, the brace lands
        // at the very start.
        keys.getChildAt(3).performClick(); // "{"
        assertTrue(text.getText().toString().startsWith("{  x"));
        // The key bar's own undo and redo buttons act on the same history as Ctrl+Z and
        // Ctrl+Shift+Z.
        activity.findViewById(R.id.btnUndoCustom).performClick();
        assertTrue(text.getText().toString().startsWith("  x"));
        activity.findViewById(R.id.btnRedoCustom).performClick();
        assertTrue(text.getText().toString().startsWith("{  x"));

        // Tab gives four spaces; Ctrl+. goes to the next document
        key(activity, KeyEvent.KEYCODE_TAB);
        // The check only requires "{" followed by at least four spaces, so the exact cursor
        // position after redo does not matter.
        assertTrue(text.getText().toString().startsWith("{    "));
        ctrl(activity, KeyEvent.KEYCODE_PERIOD, false);
        // Ctrl+. moves on to chapters/main.tex and replaces the editor content with MAIN.
        assertEquals("chapters/main.tex", title(activity));
        assertEquals(MAIN, text.getText().toString());
    }

    /**
     * Two inserts far apart are kept as separate undo steps, so one Ctrl+Z removes the trailing
     * "B" and keeps the leading "A".
     */
    @Test
    public void undoOfTypingAtTwoSpotsTakesBackOnlyTheLast() throws Exception {
        LocalEditorActivity activity = openThesis().get();
        DorberixEditor text = text(activity);
        text.getText().insert(0, "A");
        text.getText().insert(text.length(), "B");
        ctrl(activity, KeyEvent.KEYCODE_Z, false);
        assertEquals("A" + INTRO, text.getText().toString());
    }

    @Test
    public void searchReplaceGoToLineWordCount() throws Exception {
        LocalEditorActivity activity = openThesis().get();
        DorberixEditor text = text(activity);
        openDrawer(activity);
        click(activity, R.id.btnSearchAndReplace);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbarActions).getVisibility());
        ((EditText) activity.findViewById(R.id.etSearchNext)).setText("sing");
        ((EditText) activity.findViewById(R.id.etReplaceNext)).setText("fly");
        // Searching "sing" selects its first occurrence: the selection starts at
        // INTRO.indexOf("sing") and ends four characters later.
        click(activity, R.id.btnSearchNext);
        assertEquals(INTRO.indexOf("sing"), text.getSelectionStart());
        assertEquals(INTRO.indexOf("sing") + 4, text.getSelectionEnd());
        // The expected text uses String.replace, which changes every occurrence, so the assertion
        // holds only while INTRO contains "sing" exactly once.
        click(activity, R.id.btnReplaceNext);
        assertEquals(INTRO.replace("sing", "fly"), text.getText().toString());

        menu(activity, R.id.menuItemGoToLine);
        DialogFragment goTo = dialog(activity, "dialog_goto_line");
        // The line number is 1-based: entering 2 puts the cursor on the first character of the
        // line that starts with "Birds".
        setText(goTo, R.id.etGoToLine, "2");
        click(goTo, R.id.btnOk);
        assertEquals(INTRO.indexOf("Birds"), text.getSelectionStart());

        // the words of both .tex files, with the unsaved edit
        menu(activity, R.id.menuItemWordCount);
        // The toast is polled for rather than asserted at once, because it need not exist as soon
        // as the menu item is handled.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        // Expected total: the words of MAIN plus the words of the current editor text, which still
        // holds the unsaved "fly" replacement.
        assertEquals(activity.getString(R.string.wordCountTotal,
                        TextUtility.getWordCount(MAIN) + TextUtility.getWordCount(text.getText().toString())),
                ShadowToast.getTextOfLatestToast());
    }

    /**
     * Covers saving with Ctrl+S, the close confirmation on back, and an autosave interval that is
     * picked up when the activity comes back from the background.
     */
    @Test
    public void saveAutosaveAndClose() throws Exception {
        // The interval is stored as a string; the later check that choosing No leaves the file
        // unchanged depends on nothing saving the text in the meantime.
        prefs().edit().putString("prefAutosaveInterval", "0").commit();
        ActivityController<LocalEditorActivity> controller = openThesis();
        LocalEditorActivity activity = controller.get();
        File intro = new File(local(), "Thesis/chapters/intro.tex");
        DorberixEditor text = text(activity);

        text.getText().append("Saved.");
        // Completion is detected by the changed flag turning false, after which intro.tex holds
        // the appended "Saved.".
        ctrl(activity, KeyEvent.KEYCODE_S, false);
        waitFor(() -> !text.isTextChanged());
        assertEquals(INTRO + "Saved.", read(intro));

        // back with unsaved text: an open drawer is only closed; then the editor asks, and No stays
        text.getText().append(" Unsaved.");
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        // With the drawer open, back only closes the drawer and no DialogEditorClose is shown.
        assertNull(dialog(activity, "DialogEditorClose"));
        drawer.closeDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        // No dismisses the dialog; the activity keeps running and " Unsaved." stays out of the
        // file.
        click(dialog(activity, "DialogEditorClose"), R.id.btnNo);
        assertFalse(activity.isFinishing());
        assertEquals(INTRO + "Saved.", read(intro));

        // autosave every 200 ms, set while the editor is in the background (as from its preferences)
        controller.pause().saveInstanceState(new Bundle()).stop();
        prefs().edit().putString("prefAutosaveInterval", "200").commit();
        controller.restart().resume();
        // No save command is sent here, so only autosave can clear the flag and write both
        // appended pieces.
        waitFor(() -> !text.isTextChanged());
        assertEquals(INTRO + "Saved. Unsaved.", read(intro));

        text.getText().append(" More.");
        activity.onBackPressed();
        // Yes lets the activity finish even though " More." was appended after the last save.
        click(dialog(activity, "DialogEditorClose"), R.id.btnYes);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void restoreAfterRecreationFromDatabase() throws Exception {
        ActivityController<LocalEditorActivity> controller = openThesis();
        text(controller.get()).getText().append("Unsaved.");
        Bundle state = new Bundle();
        // The first activity is fully destroyed, so only the Bundle carries its state over to the
        // new one.
        controller.pause().saveInstanceState(state).stop().destroy();

        // a new activity whose intent holds no project: the saved state sends it to current_project
        ActivityController<LocalEditorActivity> again = Robolectric.buildActivity(LocalEditorActivity.class, new Intent(app(), LocalEditorActivity.class)).setup(state);
        LocalEditorActivity activity = again.get();
        // The editor view may not exist straight after setup, so the test waits for it before
        // reading the text.
        waitFor(() -> editor(activity) != null);
        assertEquals("Thesis", activity.getCurrentProject().getName());
        // "Unsaved." was never saved to intro.tex in this test, yet it comes back in the recreated
        // editor.
        assertEquals(INTRO + "Unsaved.", text(activity).getText().toString());
    }

    @Test
    public void fileSentFromAnotherAppBecomesNewProject() throws Exception {
        // An existing Project_1 folder makes the shared file's project take the next number,
        // Project_2.
        new File(local(), "Project_1").mkdirs();
        File shared = new File(app().getCacheDir(), "letter.tex");
        write(shared, "\\documentclass{letter}\n");
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));
        LocalEditorActivity activity = startEditor(send).get();
        assertEquals("Project_2", activity.getCurrentProject().getName());
        assertNotNull(dialog(activity, "DialogContentMode"));
        assertEquals("\\documentclass{letter}\n", read(new File(local(), "Project_2/letter.tex")));
        assertEquals("\\documentclass{letter}\n", text(activity).getText().toString());

        // a file viewed from another app; with no name from its provider it becomes the main document
        Uri content = Uri.parse("content://downloads/7");
        // The shadow resolver returns this stream for the content Uri, so no real provider is
        // involved.
        shadowOf(app().getContentResolver()).registerInputStream(content, new ByteArrayInputStream("Hi\n".getBytes()));
        LocalEditorActivity viewer = startEditor(new Intent(Intent.ACTION_VIEW).setDataAndType(content, "text/x-tex")).get();
        // Project_2 now exists as well, so the viewed file goes to Project_3 and is named
        // document.tex.
        assertEquals("Project_3", viewer.getCurrentProject().getName());
        assertEquals("Hi\n", read(new File(local(), "Project_3/document.tex")));

        // only .tex files are taken
        File picture = new File(app().getCacheDir(), "photo.png");
        write(picture, new byte[]{1});
        // The same send intent is reused with its stream pointing at a .png file; the activity
        // finishes during setup and shows errorNotSupported.
        send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture));
        LocalEditorActivity refused = Robolectric.buildActivity(LocalEditorActivity.class, send).setup().get();
        assertTrue(refused.isFinishing());
        assertEquals(activity.getString(R.string.errorNotSupported), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileSentInChunksIsReadWhole() throws Exception {
        File shared = new File(app().getCacheDir(), "letter.tex");
        write(shared, "\\documentclass{letter}\n");
        // the provider hands the data out eight bytes per read
        shadowOf(app().getContentResolver()).registerInputStream(Uri.fromFile(shared),
                new FilterInputStream(new ByteArrayInputStream("\\documentclass{letter}\n".getBytes())) {
                    @Override
                    public int read(byte[] b, int off, int len) throws IOException {
                        // Each read is capped at 8 bytes, so the 23-byte text arrives in reads of
                        // 8, 8 and 7 bytes before end of stream; only reading in a loop gets the
                        // whole file.
                        return super.read(b, off, Math.min(len, 8));
                    }
                });
        startEditor(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared)));
        // No other project folder is created in this test, so the shared file lands in Project_1.
        assertEquals("\\documentclass{letter}\n", read(new File(local(), "Project_1/letter.tex")));
    }

    @Test
    public void invalidUtf8IsConvertedFromLatin1() throws Exception {
        File document = new File(local(), "Latin/document.tex");
        write(document, new byte[]{'K', (byte) 0xE4, 's', 'e'});
        LocalEditorActivity activity = startEditor(tapProject(localList(), "Latin")).get();
        DialogFragment dialog = dialog(activity, "dialog_invalid_utf8");
        assertEquals(activity.getString(R.string.invalidUtf8Template, "document.tex"),
                ((TextView) dialog.requireView().findViewById(R.id.tvMessage)).getText().toString());
        // Convert replaces the editor text with the Latin-1 reading of the file.
        click(dialog, R.id.btnConvert);
        assertEquals("K\u00e4se", text(activity).getText().toString());
        menu(activity, R.id.menuItemSave);
        // Saving runs in the background, so the test polls until the file read back equals the
        // converted text.
        waitFor(() -> "K\u00e4se".equals(read(document)));
    }

    @Test
    public void codeCompletionForProUsersOnly() throws Exception {
        LocalEditorActivity activity = openThesis().get();
        DorberixEditor text = text(activity);
        View popup = activity.findViewById(R.id.llCodeCompletion);
        // The prefix "\begin{itemi" with the cursor at its end makes \begin{itemize} the first
        // suggestion once the looper idles.
        text.getText().append("\\begin{itemi");
        text.setSelection(text.length());
        idle();
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertEquals("\\begin{itemize}", ((TexCommand) ((ListView) activity.findViewById(R.id.lvCodeCompletion)).getItemAtPosition(0)).getCommand());
        // Enter takes the first suggestion and expands it to a begin/end pair with an empty line
        // indented by four spaces between them, then hides the popup.
        key(activity, KeyEvent.KEYCODE_ENTER);
        assertEquals(INTRO + "\\begin{itemize}\n    \n\\end{itemize}", text.getText().toString());
        assertEquals(View.GONE, popup.getVisibility());

        // With the flag off, a new prefix ("\sec") brings up no popup.
        setPro(false);
        text.getText().append("\n\\sec");
        text.setSelection(text.length());
        idle();
        assertEquals(View.GONE, popup.getVisibility());
    }
}
