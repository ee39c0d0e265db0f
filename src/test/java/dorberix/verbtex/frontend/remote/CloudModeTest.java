/*
 * Drives cloud mode in Robolectric against a local server that CloudEditorTesting starts anew for
 * each test, covering registering and logging in on the two-tab login screen, the project list's
 * add, rename, remove, share and import actions, the terms screen and the error toasts. The
 * helpers here build on each other: register and logIn return a loaded RemoteProjectListActivity,
 * rows reads the names it shows, and menu and choose drive the long-press dialog by item index.
 * Server calls run in the background, so results are awaited with waitFor or toast() rather than a
 * single idle.
 */
package dorberix.verbtex.frontend.remote;

import static dorberix.verbtex.frontend.local.EditorTesting.*;
import static dorberix.verbtex.frontend.remote.CloudEditorTesting.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;

import dorberix.verbtex.R;
import dorberix.verbtex.backend.Remote;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.Global;
import dorberix.verbtex.frontend.local.EditorTesting;

/**
 * Cloud mode from the start menu against the server stand-in: account, terms, project list.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudModeTest {

    /**
     * Recreated before every test, so each test starts with an empty data folder, no accounts and
     * no app session.
     */
    private CloudEditorTesting cloud;

    @Before
    public void setUp() throws Exception {
        // The server takes a free port, the "serverAddress" property points the app at it, and
        // Remote.cookie is cleared so no login carries over from an earlier test.
        cloud = new CloudEditorTesting();
    }

    @After
    public void tearDown() {
        // Also restores Constant.SERVER_ADDRESS, which shareAndLeave points at another socket, and
        // deletes the server's data folder.
        cloud.stop();
    }

    /** Waits for the next toast and returns its text (no idle may come between the action and this). */
    static String toast() throws Exception {
        // The reset discards any older toast so the wait only ends on a new one; if an idle ran
        // first, the expected toast could already be shown and would be reset away.
        ShadowToast.reset();
        // Polls because the toast comes from a background server answer, not from the click
        // itself.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Fills the register page; the answer is the sum the page asks for. */
    static void fillRegister(RemoteLoginRegisterActivity activity, String user, String password, String again) {
        View view = page(activity, 1);
        type(view, R.id.tfUsername, user);
        type(view, R.id.tfPassword, password);
        type(view, R.id.tfPasswordAgain, again);
        type(view, R.id.tfEmail, user + "@example.org");
        // Reads the same two statics the page shows, so the answer is always their sum, e.g. 3 and
        // 4 give "7"; accountErrors then overwrites it with "0" to get the mismatch message.
        type(view, R.id.tfVerification, "" + (Global.number1 + Global.number2));
        ((CheckBox) view.findViewById(R.id.cbAcceptTerms)).setChecked(true);
    }

    /** Registers through the register page and opens the project list it starts. */
    static RemoteProjectListActivity register(RemoteLoginRegisterActivity activity, String user) throws Exception {
        // Both password fields get PASSWORD so the form passes the client-side checks that
        // accountErrors exercises one by one.
        fillRegister(activity, user, PASSWORD, PASSWORD);
        page(activity, 1).findViewById(R.id.btnRegister).performClick();
        // openList waits until the successful registration has started the project list and its
        // adapter is set.
        return openList(activity);
    }

    /**
     * Returns every project name in adapter order, each followed by ';', e.g. "Article;Thesis;",
     * or "" for an empty list; rows are built through getView, so the adapter's data is read, not
     * what happens to be laid out.
     */
    static String rows(RemoteProjectListActivity list) {
        ListView lv = list.findViewById(R.id.lvProjects);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            rows.append(((TextView) row.findViewById(R.id.tvProjectName)).getText()).append(';');
        }
        return rows.toString();
    }

    /** Long press on a row, then the menu item at the given index of the dialog it opens. */
    static void choose(RemoteProjectListActivity list, int row, int item) throws Exception {
        // Item indexes as the tests use them: on an owned project 0 shares, 1 removes a
        // collaborator, 2 renames, 3 removes; on a shared one, 0 leaves. The idle lets the chosen
        // item open its dialog before the caller looks it up.
        menu(list, row).getListView().performItemClick(null, item, item);
        idle();
    }

    static AlertDialog menu(RemoteProjectListActivity list, int row) throws Exception {
        ListView lv = list.findViewById(R.id.lvProjects);
        // Calls the long-click listener directly with a null view, so only the position picks the
        // project.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, row, row);
        // The long-press menu is a framework AlertDialog, unlike the androidx one used for
        // removing a collaborator.
        return (AlertDialog) shown(list, "DialogProjectHandleCloud").getDialog();
    }

    static void addProject(RemoteProjectListActivity list, String name) throws Exception {
        // The row count is taken before the add and the wait ends only once it has grown, because
        // the new row appears only after the server's answer.
        int count = ((ListView) list.findViewById(R.id.lvProjects)).getAdapter().getCount();
        EditorTesting.addProject(list, name);
        waitFor(() -> ((ListView) list.findViewById(R.id.lvProjects)).getAdapter().getCount() > count);
    }

    static void share(RemoteProjectListActivity list, int row, String user) throws Exception {
        choose(list, row, 0);
        DialogFragment add = shown(list, "DialogShareAddOwnedProject");
        setText(add, R.id.etShareToUser, user);
        // Clicked straight on the dialog with no idle afterwards, so the caller's toast() can
        // still catch the server's answer.
        add.requireDialog().findViewById(R.id.btnAdd).performClick();
    }

    @Test
    public void createRenameRemoveProjects() throws Exception {
        RemoteProjectListActivity list = register(openCloudMode(), "alice");
        addProject(list, "Thesis");
        addProject(list, "Article");
        // Thesis was added first but is shown second: the list is ordered by name, not by
        // creation.
        assertEquals("Article;Thesis;", rows(list));

        // Row 1 is Thesis; item 2 opens the rename dialog.
        choose(list, 1, 2);
        DialogFragment rename = shown(list, "DialogRenameProject");
        setText(rename, R.id.etNewProjectName, "Book");
        click(rename, R.id.btnRename);
        waitFor(() -> rows(list).equals("Article;Book;"));
        // The server trims the name and refuses it (30); the message tells the least length.
        choose(list, 1, 2);
        rename = shown(list, "DialogRenameProject");
        // " x" trims to a single character, one below the least length of 2 that the message
        // reports.
        setText(rename, R.id.etNewProjectName, " x");
        // performClick on the dialog's button keeps any idle away before toast(), which toast()
        // needs.
        rename.requireDialog().findViewById(R.id.btnRename).performClick();
        assertEquals(list.getString(R.string.invalidProjectNameTheProjectMustBeAtLeastCharactersLong, 2), toast());

        // Row 0 is Article; item 3 asks to remove it.
        choose(list, 0, 3);
        click(shown(list, "DialogRemoveProject"), R.id.btnYes);
        waitFor(() -> rows(list).equals("Book;"));

        click(list, R.id.btnAddProject);
        DialogFragment add = dialog(list, "dialogAddProject");
        setText(add, R.id.etAddProject, "Book");
        // Book already exists, so the server refuses the add and the list never grows; that is why
        // the list's own addProject, which waits for growth, is not used here.
        add.requireDialog().findViewById(R.id.btnAdd).performClick();
        assertEquals(list.getString(R.string.projectWithNameAlreadyExists), toast());

        // A fresh list from the server shows the same.
        Remote.cookie = null;
        // With the cookie cleared this is a real second login, so the rows come from the server
        // and not from the first list's state.
        assertEquals("Book;", rows(logIn(openCloudMode(), "alice", PASSWORD)));
    }

    @Test
    public void shareAndLeave() throws Exception {
        RemoteLoginRegisterActivity start = openCloudMode();
        register(start, "robert");
        register(start, "carol");
        // All three register through the same screen; each registration replaces the app's
        // session, so only the last user acts on the list that follows.
        RemoteProjectListActivity list = register(start, "alice");
        addProject(list, "Thesis");

        // An unknown username is refused with errorUserDoesntExist and the project stays unshared.
        share(list, 0, "nobody");
        assertEquals(list.getString(R.string.errorUserDoesntExist), toast());
        share(list, 0, "robert");
        assertEquals(list.getString(R.string.projectIsNowSharedTo, "robert"), toast());
        share(list, 0, "carol");
        // The answer is awaited before rows() is read, so the row already carries the shared
        // marker.
        toast();
        String shared = "Thesis " + list.getString(R.string.sharedInBraces) + ";";
        assertEquals(shared, rows(list));

        // The owner removes a collaborator; a row tapped in a cancelled dialog is forgotten, so
        // Remove takes the row shown checked.
        choose(list, 0, 1);
        // This removal dialog is an androidx AlertDialog, unlike the framework dialog returned by
        // menu().
        androidx.appcompat.app.AlertDialog remove = (androidx.appcompat.app.AlertDialog) shown(list, "DialogShareRemoveOwnedProject").getDialog();
        remove.getListView().performItemClick(null, 1, 1);
        remove.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        choose(list, 0, 1);
        remove = (androidx.appcompat.app.AlertDialog) shown(list, "DialogShareRemoveOwnedProject").getDialog();
        // Nothing is tapped this time, so the row checked by default goes, which the message shows
        // is robert's.
        remove.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(list.getString(R.string.projectIsNotSharedToAnymore, "robert"), toast());
        // carol is still a collaborator, so the row keeps its shared marker.
        assertEquals(shared, rows(list));

        // The collaborator sees the project and leaves the share.
        RemoteProjectListActivity carols = logIn(start, "carol", PASSWORD);
        // A collaborator's row carries the owner's name through byInBraces instead of the shared
        // marker.
        assertEquals("Thesis " + String.format(list.getString(R.string.byInBraces), "alice") + ";", rows(carols));
        choose(carols, 0, 0);
        click(shown(carols, "DialogShareRemoveCollaboratedProject"), R.id.btnYes);
        // Leaving is a server call, so the wait lasts until the row is gone.
        waitFor(() -> rows(carols).isEmpty());

        // The collaborators can't be loaded (the connection drops after the menu closed): a
        // message, no crash.
        list = logIn(start, "alice", PASSWORD);
        // The menu opens while the address still points at the real server; only the collaborator
        // load chosen afterwards goes to the dropping socket.
        AlertDialog menu = menu(list, 0);
        try (ServerSocket dropping = new ServerSocket(0)) {
            // This socket accepts the app's connection and closes it without answering, so the
            // request fails on the network; tearDown restores the address.
            Constant.SERVER_ADDRESS = "http://127.0.0.1:" + dropping.getLocalPort();
            menu.getListView().performItemClick(null, 1, 1);
            idle();
            // Reset after the idle, so the toast awaited below can only come from the failed
            // collaborator load.
            ShadowToast.reset();
            // accept blocks until the app actually connects, so the failure surely happens inside
            // the try block.
            dropping.accept().close();
            waitFor(() -> ShadowToast.getLatestToast() != null);
        }
        assertEquals(list.getString(R.string.errorNoInternetConnection), ShadowToast.getTextOfLatestToast());
    }

    /** Menu Import copies a local project into the cloud; the list refreshes. */
    @Test
    public void importLocalProject() throws Exception {
        // Paper holds a .tex file and Pictures holds none; the import dialog lists them as indexes
        // 0 and 1, and the .tex-less folder is refused as an invalid project structure.
        write(new File(local(), "Paper/document.tex"), "\\documentclass{article}");
        write(new File(local(), "Pictures/a.txt"), "no tex");
        RemoteProjectListActivity list = register(openCloudMode(), "alice");

        importProject(list, 0);
        assertEquals(list.getString(R.string.copyToRemoteModeSuccess), toast());
        waitFor(() -> rows(list).equals("Paper;"));
        // Importing Paper a second time is refused because the cloud already has a project of that
        // name.
        importProject(list, 0);
        assertEquals(list.getString(R.string.copyToRemoteModeProjectAlreadyExists), toast());
        importProject(list, 1);
        assertEquals(list.getString(R.string.invalidProjectStructure), toast());
    }

    /**
     * Chooses the local folder at the given index and confirms with the positive button, with no
     * idle, so the caller's toast() catches the result.
     */
    static void importProject(RemoteProjectListActivity list, int index) throws Exception {
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menuItemImport));
        AlertDialog dialog = (AlertDialog) shown(list, "DialogCopyProjectToCloudMode").getDialog();
        dialog.getListView().performItemClick(null, index, index);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void terms() {
        RemoteLoginRegisterActivity activity = openCloudMode();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuItemTerms));
        TermsActivity terms = started(activity, TermsActivity.class);
        // texts collects the text of every view in the window, joined so the terms text can be
        // found wherever it sits.
        assertTrue(String.join("", texts(terms.getWindow().getDecorView())).contains(terms.getString(R.string.termsCloudText)));
    }

    /** Wrong password (21), register field errors, and no server at all. */
    @Test
    public void accountErrors() throws Exception {
        RemoteLoginRegisterActivity activity = openCloudMode();
        View register = page(activity, 1);
        fillRegister(activity, "alice", PASSWORD, PASSWORD);
        // A wrong verification answer is caught on the device; the message names both numbers the
        // page showed.
        type(register, R.id.tfVerification, "0");
        register.findViewById(R.id.btnRegister).performClick();
        // Read at once without toast(): this check, like the password length check, shows its
        // toast during the click.
        assertEquals(activity.getString(R.string.pleaseCheckResult, Global.number1, Global.number2), ShadowToast.getTextOfLatestToast());
        fillRegister(activity, "alice", "short", "short");
        register.findViewById(R.id.btnRegister).performClick();
        assertEquals(activity.getString(R.string.registerErrorPasswordLength), ShadowToast.getTextOfLatestToast());
        fillRegister(activity, "alice", PASSWORD, "other-password");
        register.findViewById(R.id.btnRegister).performClick();
        // The password mismatch message is awaited through toast(), unlike the two checks above.
        assertEquals(activity.getString(R.string.passwordsDoNotMatch), toast());
        // Registers alice for real; the same form sent again then gets usernameAlreadyExists from
        // the server.
        register(activity, "alice");
        fillRegister(activity, "alice", PASSWORD, PASSWORD);
        register.findViewById(R.id.btnRegister).performClick();
        assertEquals(activity.getString(R.string.usernameAlreadyExists), toast());

        View login = page(activity, 0);
        type(login, R.id.tfLoginUsername, "alice");
        type(login, R.id.tfLoginPassword, "wrong-password");
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals(activity.getString(R.string.loginErrorInvalidCredentials), toast());

        // With the server stopped, logging in fails on the connection and no next screen is
        // started.
        cloud.server.stop();
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals(activity.getString(R.string.errorNoInternetConnection), toast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Register, then log in anew: the (empty) project list each time. "Remember me" fills in name
     * and password next time; the password is kept encrypted.
     */
    @Test
    public void registerLogInAndRememberMe() throws Exception {
        RemoteLoginRegisterActivity activity = openCloudMode();
        assertEquals("", rows(register(activity, "alice")));

        // Cleared so the login below goes to the server instead of reusing the registration's
        // session.
        Remote.cookie = null;
        ((CheckBox) page(activity, 0).findViewById(R.id.cbRememberMe)).setChecked(true);
        assertEquals("", rows(logIn(activity, "alice", PASSWORD)));
        String stored = prefs().getString(Constant.PREF_REMEMBER_ME_PASSWORD_ENC, "");
        // The stored value must be non-empty and must not contain the plain password.
        assertTrue(stored, !stored.isEmpty() && !stored.contains(PASSWORD));

        // A fresh login screen fills in the remembered name and password.
        RemoteLoginRegisterActivity again = openCloudMode();
        View view = page(again, 0);
        assertEquals("alice", ((EditText) view.findViewById(R.id.tfLoginUsername)).getText().toString());
        assertEquals(PASSWORD, ((EditText) view.findViewById(R.id.tfLoginPassword)).getText().toString());
        ((CheckBox) view.findViewById(R.id.cbRememberMe)).setChecked(false);
        view.findViewById(R.id.btnLogin).performClick();
        // openList waits for the login to finish, so the unchecked box has taken effect before the
        // next screen is read.
        openList(again);
        view = page(openCloudMode(), 0);
        // Logging in with the box unchecked cleared the remembered password.
        assertEquals("", ((EditText) view.findViewById(R.id.tfLoginPassword)).getText().toString());
    }
}
