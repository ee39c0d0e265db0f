/*
 * Reaches the cloud editor the way a user does, through the start menu, login and the project
 * list, against a local server, and checks conflicting saves, recreation from saved state, outline
 * file actions, read-only shares and expired sessions. setUp uses a separate HTTP session of alice
 * to create the project Paper with document.tex set to MAIN and an intro.tex beside it, so the app
 * opens data that already exists on the server. The same session then reads back what the server
 * holds after the app's actions. Each test gets its own server and data folder.
 */
package dorberix.verbtex.frontend.remote;

import static dorberix.verbtex.frontend.local.EditorTesting.*;
import static dorberix.verbtex.frontend.remote.CloudEditorTesting.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import dorberix.verbtex.R;
import dorberix.verbtex.backend.Remote;
import dorberix.verbtex.editor.DorberixEditor;

/** The cloud editor against the server stand-in, reached from the start menu as a user does. */
@RunWith(RobolectricTestRunner.class)
public class RemoteEditorActivityTest {

    /**
     * The main document inputs intro, the second file created in setUp.
     */
    private static final String MAIN = "\\documentclass{article}\n\\begin{document}\n\\input{intro}\n\\end{document}\n";

    private CloudEditorTesting cloud;
    private CloudEditorTesting.Session alice;
    private long project;
    private long main;
    private long intro;

    @Before
    public void setUp() throws Exception {
        cloud = new CloudEditorTesting();
        alice = cloud.register("alice");
        // createProject also makes Paper the session's current project, which fileId and
        // createDocument below rely on; the new project already contains document.tex.
        project = createProject(alice, "Paper");
        main = fileId(alice, "document.tex");
        // write reads the current timestamp first, so the server takes this as a normal save
        // rather than a conflict.
        alice.write(main, MAIN);
        intro = createDocument(alice, "intro.tex", "Hello.\n");
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /** Another session changed both files: per file the server's text or the app's, then saved. */
    @Test
    public void openAndSaveWithConflicts() throws Exception {
        RemoteEditorActivity activity = open(logIn("alice"), "Paper").get();
        DorberixEditor text = text(activity);
        assertEquals("document.tex", title(activity));
        assertEquals(MAIN, text.getText().toString());
        // intro.tex is loaded into the project although only document.tex is shown.
        assertEquals("Hello.\n", activity.getCurrentProject().getDocumentById(intro).getText());

        // A second session of the same user changes both files on the server, so both now differ
        // from what the app loaded.
        CloudEditorTesting.Session other = cloud.login("alice");
        other.ok("switchProject", Map.of("project", "" + project));
        other.write(main, "Main from the other session.\n");
        other.write(intro, "Intro from the other session.\n");
        // The app changes only document.tex; intro.tex still holds the text loaded at open.
        text.setText("Main from the app.\n");
        shadowOf(activity).clickMenuItem(R.id.menuItemSave);
        Dialog merge = shown(activity, "DialogMergeResolve").getDialog();
        assertEquals(List.of("document.tex", "intro.tex"), choices(merge));
        // intro.tex, which the app left as it was: keep the app's text
        views(merge.getWindow().getDecorView(), RadioButton.class).get(1).performClick();
        button(merge, R.string.takeLocalVersion).performClick();
        idle();
        // The dialog comes back listing only the conflict still unresolved.
        merge = dialog(activity, "DialogMergeResolve").getDialog();
        assertEquals(List.of("document.tex"), choices(merge));
        button(merge, R.string.takeServerVersion).performClick();
        // intro.tex kept the app's "Hello.\n", while document.tex took the server's text, replaced
        // in the editor and no longer marked changed.
        waitFor(() -> alice.text(intro).equals("Hello.\n") && !text.isTextChanged());
        assertEquals("Main from the other session.\n", text.getText().toString());
        assertEquals("Main from the other session.\n", alice.text(main));

        // saved again without a conflict: the timestamps of the last save are kept
        text.setText("Main, second save.\n");
        shadowOf(activity).clickMenuItem(R.id.menuItemSave);
        waitFor(() -> alice.text(main).equals("Main, second save.\n") && !text.isTextChanged());
    }

    /** After the activity was recreated from its saved state, the project comes from the database. */
    @Test
    public void restoreAfterRecreation() throws Exception {
        ActivityController<RemoteEditorActivity> controller = open(logIn("alice"), "Paper");
        text(controller.get()).setText("Unsaved.\n");
        Bundle state = new Bundle();
        // The state is saved into the bundle while the activity is taken down to destroyed.
        controller.pause().saveInstanceState(state).stop().destroy();

        // The new intent carries no extras, so the saved bundle is all the activity gets back; the
        // unsaved text must survive through it.
        RemoteEditorActivity activity = Robolectric.buildActivity(RemoteEditorActivity.class,
                new Intent(controller.get(), RemoteEditorActivity.class)).setup(state).get();
        waitFor(() -> editor(activity) != null);
        assertEquals("Paper", activity.getCurrentProject().getName());
        assertEquals("Unsaved.\n", text(activity).getText().toString());
        shadowOf(activity).clickMenuItem(R.id.menuItemSave);
        waitFor(() -> alice.text(main).equals("Unsaved.\n"));
    }

    @Test
    public void addRenameMoveRemoveUploadOpen() throws Exception {
        // Removing intro.tex first leaves document.tex as the only file, which the resource count
        // check below relies on.
        alice.ok("removeDocument", Map.of("document", "" + intro));
        RemoteEditorActivity activity = open(logIn("alice"), "Paper").get();
        menu(activity, android.R.id.home);

        click(activity, R.id.btnNewTexFile);
        DialogFragment add = dialog(activity, "dialog_add_document");
        setText(add, R.id.etAddDocument, "appendix");
        // The subfolder and a missing extension give the path chapters/appendix.tex.
        setText(add, R.id.etAddSubfolder, "chapters");
        click(add, R.id.btnAdd);
        waitFor(() -> outlineRows(activity).contains("chapters/appendix.tex"));
        // The id is kept to show that renaming and moving keep the same server document.
        long appendix = fileId(alice, "chapters/appendix.tex");

        // Outline file actions by index: 0 renames, 1 moves, 2 removes.
        fileAction(activity, "chapters/appendix.tex", 0);
        DialogFragment rename = dialog(activity, "DialogRenameDocument");
        setText(rename, R.id.etNewFileName, "annex.tex");
        click(rename, R.id.btnRename);
        waitFor(() -> outlineRows(activity).contains("chapters/annex.tex"));
        assertEquals(appendix, fileId(alice, "chapters/annex.tex"));

        // ".." in the folder picker leads to the project's root
        fileAction(activity, "chapters/annex.tex", 1);
        DialogFragment move = dialog(activity, "DialogMoveDocument");
        ((LinearLayout) move.requireView().findViewById(R.id.llFolderItems)).getChildAt(0).performClick();
        click(move, R.id.btnMove);
        waitFor(() -> outlineRows(activity).contains("annex.tex"));
        assertEquals(appendix, fileId(alice, "annex.tex"));

        fileAction(activity, "annex.tex", 2);
        click(dialog(activity, "DialogRemoveDocument"), R.id.btnYes);
        waitFor(() -> !outlineRows(activity).contains("annex.tex"));
        // Only document.tex is left on the server.
        assertEquals(1, alice.ok("getResources", Map.of()).getAsJsonArray("resources").size());

        // a device file picked in the system picker goes up as a resource into the chosen folder
        File picked = new File(activity.getCacheDir(), "photo.png");
        write(picked, new byte[]{1, 2, 3});
        pick(activity, "figures", picked);
        // Clears the picker intent so the viewer intent checked below is the next started
        // activity.
        shadowOf(activity).clearNextStartedActivities();
        waitFor(() -> outlineRows(activity).contains("figures/photo.png"));
        long photo = fileId(alice, "figures/photo.png");

        // tapped in the outline, it is downloaded and handed to a viewer
        outlineRow(activity, "figures/photo.png").performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/png", view.getType());
        // The tapped file is downloaded under __project_data__ in the app's external files folder
        // before it is handed on.
        File downloaded = new File(activity.getExternalFilesDir(null), "__project_data__/photo.png");
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(downloaded.toPath()));

        fileAction(activity, "figures/photo.png", 2);
        click(dialog(activity, "DialogRemoveDocument"), R.id.btnYes);
        waitFor(() -> !outlineRows(activity).contains("figures/photo.png"));
        // Loading the removed file no longer answers with status "0".
        assertEquals("5", alice.post("loadText", Map.of("document", "" + photo)).get("status").getAsString());
    }

    /** A project shared read-only: the server refuses changes (145) and the editor says so. */
    @Test
    public void readOnlyShareIsRefused() throws Exception {
        cloud.register("robert");
        // robert gets Paper shared read-only.
        alice.ok("addShare", Map.of("username", "robert", "project", project, "isReadOnly", true));
        RemoteEditorActivity activity = open(logIn("robert"), "Paper").get();
        String refused = activity.getString(R.string.errorCouldntModifyProject);

        text(activity).setText("Bob was here.\n");
        shadowOf(activity).clickMenuItem(R.id.menuItemSave);
        waitForToast(refused);
        // After the refusal the text is still marked changed and the server keeps MAIN.
        assertTrue(text(activity).isTextChanged());
        assertEquals(MAIN, alice.text(main));

        // Cleared so the second wait cannot end on the toast from the refused save.
        ShadowToast.reset();
        menu(activity, android.R.id.home);
        fileAction(activity, "intro.tex", 2);
        click(dialog(activity, "DialogRemoveDocument"), R.id.btnYes);
        waitForToast(refused);
        assertTrue(outlineRows(activity).contains("intro.tex"));
        assertEquals("Hello.\n", alice.text(intro));
    }

    /** A session that ran out (status 90) sends the user back to the login screen; the project list closes. */
    @Test
    public void sessionRanOutSendsToLogin() throws Exception {
        RemoteProjectListActivity list = logIn("alice");
        RemoteEditorActivity activity = open(list, "Paper").get();
        // A cookie the server does not know makes the next request fail as an expired session.
        Remote.cookie = "SESSION=ran-out";
        text(activity).setText("Lost?\n");
        shadowOf(activity).clickMenuItem(R.id.menuItemSave);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent login = next(activity, RemoteLoginRegisterActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP makes the login screen take the place of the activities above
        // it.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // opening a project
        ((ListView) list.findViewById(R.id.lvProjects)).performItemClick(null, 0, 0);
        RemoteEditorActivity opening = started(list, RemoteEditorActivity.class);
        waitFor(() -> shadowOf(opening).peekNextStartedActivity() != null);
        next(opening, RemoteLoginRegisterActivity.class);
        assertNull(editor(opening));

        // A refresh with the expired session finishes the project list.
        list.refresh();
        waitFor(list::isFinishing);
    }

    /**
     * The radio button labels in order, one per conflicting file.
     */
    private static List<String> choices(Dialog dialog) {
        return views(dialog.getWindow().getDecorView(), RadioButton.class).stream().map(b -> b.getText().toString()).toList();
    }

    /**
     * Buttons are found by their label, compared with the string resource, and an AssertionError
     * is thrown if none matches.
     */
    private static Button button(Dialog dialog, int text) {
        for (Button button : views(dialog.getWindow().getDecorView(), Button.class)) {
            if (button.getText().toString().equals(dialog.getContext().getString(text))) {
                return button;
            }
        }
        throw new AssertionError("no button");
    }
}
