package dorberix.verbtex.frontend.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import dorberix.verbtex.R;
import dorberix.verbtex.backend.Remote;
import dorberix.verbtex.common.utility.AppFile;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.Global;
import dorberix.verbtex.frontend.VerbTexActivity;
import server.Server;

/**
 * Cloud mode from the start menu against the server stand-in: account, terms, project list.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudModeTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Server server;

    @Before
    public void setUp() throws Exception {
        server = new Server(tmp.newFolder().toPath()).start(0);
        System.setProperty("serverAddress", "http://127.0.0.1:" + server.port());
        Remote.cookie = null;
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("prefIsAcceptTermsOfUse", true).commit();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("serverAddress");
    }

    /** Start menu → cloud mode button → the login/register tabs. */
    static RemoteLoginRegisterActivity openCloudMode() {
        VerbTexActivity start = Robolectric.buildActivity(VerbTexActivity.class).setup().get();
        start.findViewById(R.id.btnRemote).performClick();
        return Robolectric.buildActivity(RemoteLoginRegisterActivity.class, next(start, RemoteLoginRegisterActivity.class)).setup().get();
    }

    /** The intent of the activity started last, which must be of the given type. */
    static Intent next(Activity activity, Class<? extends Activity> type) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out " + ShadowToast.getTextOfLatestToast(), System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    /** Waits for the next toast and returns its text. */
    static String toast() throws InterruptedException {
        ShadowToast.reset();
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    static View page(RemoteLoginRegisterActivity activity, int position) {
        ViewPager2 pager = activity.findViewById(R.id.container);
        pager.setCurrentItem(position, false);
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentByTag("f" + position).requireView();
    }

    static void type(View parent, int id, String text) {
        ((EditText) parent.findViewById(id)).setText(text);
    }

    /** Fills the register page; the answer is the sum the page asks for. */
    static void fillRegister(RemoteLoginRegisterActivity activity, String user, String password, String again) {
        View view = page(activity, 1);
        type(view, R.id.tfUsername, user);
        type(view, R.id.tfPassword, password);
        type(view, R.id.tfPasswordAgain, again);
        type(view, R.id.tfEmail, user + "@example.org");
        type(view, R.id.tfVerification, "" + (Global.number1 + Global.number2));
        ((CheckBox) view.findViewById(R.id.cbAcceptTerms)).setChecked(true);
    }

    /** Registers through the register page and opens the project list it starts. */
    static RemoteProjectListActivity register(RemoteLoginRegisterActivity activity, String user) throws InterruptedException {
        fillRegister(activity, user, "secret-password", "secret-password");
        page(activity, 1).findViewById(R.id.btnRegister).performClick();
        return openList(activity);
    }

    static RemoteProjectListActivity login(RemoteLoginRegisterActivity activity, String user, String password) throws InterruptedException {
        View view = page(activity, 0);
        type(view, R.id.tfLoginUsername, user);
        type(view, R.id.tfLoginPassword, password);
        view.findViewById(R.id.btnLogin).performClick();
        return openList(activity);
    }

    static RemoteProjectListActivity openList(Activity from) throws InterruptedException {
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = next(from, RemoteProjectListActivity.class);
        RemoteProjectListActivity list = Robolectric.buildActivity(RemoteProjectListActivity.class, intent).setup().get();
        waitUntil(() -> ((ListView) list.findViewById(R.id.lvProjects)).getAdapter() != null);
        return list;
    }

    static String rows(RemoteProjectListActivity list) {
        ListView lv = list.findViewById(R.id.lvProjects);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            rows.append(((TextView) row.findViewById(R.id.tvProjectName)).getText()).append(';');
        }
        return rows.toString();
    }

    static <T extends androidx.fragment.app.Fragment> T fragment(FragmentActivity activity, String tag) throws InterruptedException {
        FragmentManager fm = activity.getSupportFragmentManager();
        ShadowLooper.idleMainLooper();
        waitUntil(() -> fm.findFragmentByTag(tag) != null);
        return (T) fm.findFragmentByTag(tag);
    }

    /** Long press on a row, then the menu item at the given index of the dialog it opens. */
    static void choose(RemoteProjectListActivity list, int row, int item) throws InterruptedException {
        menu(list, row).getListView().performItemClick(null, item, item);
        ShadowLooper.idleMainLooper();
    }

    static AlertDialog menu(RemoteProjectListActivity list, int row) throws InterruptedException {
        ListView lv = list.findViewById(R.id.lvProjects);
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, row, row);
        return (AlertDialog) CloudModeTest.<DialogFragment>fragment(list, "DialogProjectHandleCloud").getDialog();
    }

    static void addProject(RemoteProjectListActivity list, String name) throws InterruptedException {
        int count = ((ListView) list.findViewById(R.id.lvProjects)).getAdapter().getCount();
        list.findViewById(R.id.btnAddProject).performClick();
        View view = CloudModeTest.<DialogFragment>fragment(list, "dialogAddProject").requireView();
        type(view, R.id.etAddProject, name);
        view.findViewById(R.id.btnAdd).performClick();
        waitUntil(() -> ((ListView) list.findViewById(R.id.lvProjects)).getAdapter().getCount() > count);
    }

    static void share(RemoteProjectListActivity list, int row, String user) throws InterruptedException {
        choose(list, row, 0);
        View view = CloudModeTest.<DialogFragment>fragment(list, "DialogShareAddOwnedProject").requireView();
        type(view, R.id.etShareToUser, user);
        ShadowToast.reset();
        view.findViewById(R.id.btnAdd).performClick();
    }

    @Test
    public void createRenameRemoveProjects() throws Exception {
        RemoteProjectListActivity list = register(openCloudMode(), "alice");
        addProject(list, "Thesis");
        addProject(list, "Article");
        assertEquals("Article;Thesis;", rows(list));

        choose(list, 1, 2);
        View view = CloudModeTest.<DialogFragment>fragment(list, "DialogRenameProject").requireView();
        type(view, R.id.etNewProjectName, "Book");
        view.findViewById(R.id.btnRename).performClick();
        waitUntil(() -> rows(list).equals("Article;Book;"));
        // The server trims the name and refuses it (30); the message tells the least length.
        choose(list, 1, 2);
        view = CloudModeTest.<DialogFragment>fragment(list, "DialogRenameProject").requireView();
        type(view, R.id.etNewProjectName, " x");
        view.findViewById(R.id.btnRename).performClick();
        assertEquals(list.getString(R.string.invalidProjectNameTheProjectMustBeAtLeastCharactersLong, 2), toast());

        choose(list, 0, 3);
        CloudModeTest.<DialogFragment>fragment(list, "DialogRemoveProject").requireView().findViewById(R.id.btnYes).performClick();
        waitUntil(() -> rows(list).equals("Book;"));

        list.findViewById(R.id.btnAddProject).performClick();
        view = CloudModeTest.<DialogFragment>fragment(list, "dialogAddProject").requireView();
        type(view, R.id.etAddProject, "Book");
        view.findViewById(R.id.btnAdd).performClick();
        assertEquals(list.getString(R.string.projectWithNameAlreadyExists), toast());

        // A fresh list from the server shows the same.
        Remote.cookie = null;
        assertEquals("Book;", rows(login(openCloudMode(), "alice", "secret-password")));
    }

    @Test
    public void shareAndLeave() throws Exception {
        RemoteLoginRegisterActivity start = openCloudMode();
        register(start, "robert");
        register(start, "carol");
        RemoteProjectListActivity list = register(start, "alice");
        addProject(list, "Thesis");

        share(list, 0, "nobody");
        assertEquals(list.getString(R.string.errorUserDoesntExist), toast());
        share(list, 0, "robert");
        assertEquals(list.getString(R.string.projectIsNowSharedTo, "robert"), toast());
        share(list, 0, "carol");
        toast();
        String shared = "Thesis " + list.getString(R.string.sharedInBraces) + ";";
        assertEquals(shared, rows(list));

        // The owner removes a collaborator; a row tapped in a cancelled dialog is forgotten, so
        // Remove takes the row shown checked.
        choose(list, 0, 1);
        androidx.appcompat.app.AlertDialog remove = (androidx.appcompat.app.AlertDialog) CloudModeTest.<DialogFragment>fragment(list, "DialogShareRemoveOwnedProject").getDialog();
        remove.getListView().performItemClick(null, 1, 1);
        remove.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        choose(list, 0, 1);
        remove = (androidx.appcompat.app.AlertDialog) CloudModeTest.<DialogFragment>fragment(list, "DialogShareRemoveOwnedProject").getDialog();
        remove.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(list.getString(R.string.projectIsNotSharedToAnymore, "robert"), toast());
        assertEquals(shared, rows(list));

        // The collaborator sees the project and leaves the share.
        RemoteProjectListActivity carols = login(start, "carol", "secret-password");
        assertEquals("Thesis " + String.format(list.getString(R.string.byInBraces), "alice") + ";", rows(carols));
        choose(carols, 0, 0);
        CloudModeTest.<DialogFragment>fragment(carols, "DialogShareRemoveCollaboratedProject").requireView()
                .findViewById(R.id.btnYes).performClick();
        waitUntil(() -> rows(carols).isEmpty());

        // The collaborators can't be loaded (the connection drops after the menu closed): a
        // message, no crash.
        list = login(start, "alice", "secret-password");
        AlertDialog menu = menu(list, 0);
        try (ServerSocket dropping = new ServerSocket(0)) {
            Constant.SERVER_ADDRESS = "http://127.0.0.1:" + dropping.getLocalPort();
            menu.getListView().performItemClick(null, 1, 1);
            ShadowLooper.idleMainLooper();
            ShadowToast.reset();
            dropping.accept().close();
            waitUntil(() -> ShadowToast.getLatestToast() != null);
        }
        assertEquals(list.getString(R.string.errorNoInternetConnection), ShadowToast.getTextOfLatestToast());
    }

    /** Menu Import copies a local project into the cloud; the list refreshes. */
    @Test
    public void importLocalProject() throws Exception {
        File local = new File(AppFile.getAppDir(RuntimeEnvironment.getApplication()), Constant.PLACE_LOCAL);
        Files.createDirectories(new File(local, "Paper").toPath());
        Files.writeString(new File(local, "Paper/document.tex").toPath(), "\\documentclass{article}");
        Files.createDirectories(new File(local, "Pictures").toPath());
        Files.writeString(new File(local, "Pictures/a.txt").toPath(), "no tex");
        RemoteProjectListActivity list = register(openCloudMode(), "alice");

        importProject(list, 0);
        assertEquals(list.getString(R.string.copyToRemoteModeSuccess), toast());
        waitUntil(() -> rows(list).equals("Paper;"));
        importProject(list, 0);
        assertEquals(list.getString(R.string.copyToRemoteModeProjectAlreadyExists), toast());
        importProject(list, 1);
        assertEquals(list.getString(R.string.invalidProjectStructure), toast());
    }

    static void importProject(RemoteProjectListActivity list, int index) throws InterruptedException {
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menuItemImport));
        AlertDialog dialog = (AlertDialog) CloudModeTest.<DialogFragment>fragment(list, "DialogCopyProjectToCloudMode").getDialog();
        dialog.getListView().performItemClick(null, index, index);
        ShadowToast.reset();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** A session that ran out (status 90) closes the list, and the editor goes back to the login screen. */
    @Test
    public void sessionRanOut() throws Exception {
        RemoteProjectListActivity list = register(openCloudMode(), "alice");
        addProject(list, "Thesis");
        ListView lv = list.findViewById(R.id.lvProjects);
        lv.performItemClick(null, 0, 0);
        Intent editor = next(list, RemoteEditorActivity.class);
        Remote.cookie = "SESSION=expired";

        Robolectric.buildActivity(RemoteEditorActivity.class, editor).setup();
        waitUntil(() -> shadowOf(list).peekNextStartedActivity() != null);
        Intent login = next(list, RemoteLoginRegisterActivity.class);
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        list.refresh();
        waitUntil(list::isFinishing);
    }

    @Test
    public void terms() {
        RemoteLoginRegisterActivity activity = openCloudMode();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuItemTerms));
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class, next(activity, TermsActivity.class)).setup().get();
        assertTrue(text(terms.getWindow().getDecorView()).contains(terms.getString(R.string.termsCloudText)));
    }

    static String text(View view) {
        StringBuilder text = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    /** Wrong password (21), register field errors, and no server at all. */
    @Test
    public void accountErrors() throws Exception {
        RemoteLoginRegisterActivity activity = openCloudMode();
        View register = page(activity, 1);
        fillRegister(activity, "alice", "secret-password", "secret-password");
        type(register, R.id.tfVerification, "0");
        register.findViewById(R.id.btnRegister).performClick();
        assertEquals(activity.getString(R.string.pleaseCheckResult, Global.number1, Global.number2), ShadowToast.getTextOfLatestToast());
        fillRegister(activity, "alice", "short", "short");
        register.findViewById(R.id.btnRegister).performClick();
        assertEquals(activity.getString(R.string.registerErrorPasswordLength), ShadowToast.getTextOfLatestToast());
        fillRegister(activity, "alice", "secret-password", "other-password");
        register.findViewById(R.id.btnRegister).performClick();
        assertEquals(activity.getString(R.string.passwordsDoNotMatch), toast());
        register(activity, "alice");
        fillRegister(activity, "alice", "secret-password", "secret-password");
        register.findViewById(R.id.btnRegister).performClick();
        assertEquals(activity.getString(R.string.usernameAlreadyExists), toast());

        View login = page(activity, 0);
        type(login, R.id.tfLoginUsername, "alice");
        type(login, R.id.tfLoginPassword, "wrong-password");
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals(activity.getString(R.string.loginErrorInvalidCredentials), toast());

        server.stop();
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals(activity.getString(R.string.errorNoInternetConnection), toast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** "Remember me" fills in name and password next time; the password is kept encrypted. */
    @Test
    public void rememberMe() throws Exception {
        RemoteLoginRegisterActivity activity = openCloudMode();
        register(activity, "alice");
        ((CheckBox) page(activity, 0).findViewById(R.id.cbRememberMe)).setChecked(true);
        login(activity, "alice", "secret-password");
        String stored = PreferenceManager.getDefaultSharedPreferences(activity)
                .getString(Constant.PREF_REMEMBER_ME_PASSWORD_ENC, "");
        assertTrue(stored, !stored.isEmpty() && !stored.contains("secret-password"));

        RemoteLoginRegisterActivity again = openCloudMode();
        View view = page(again, 0);
        assertEquals("alice", ((EditText) view.findViewById(R.id.tfLoginUsername)).getText().toString());
        assertEquals("secret-password", ((EditText) view.findViewById(R.id.tfLoginPassword)).getText().toString());
        ((CheckBox) view.findViewById(R.id.cbRememberMe)).setChecked(false);
        view.findViewById(R.id.btnLogin).performClick();
        openList(again);
        view = page(openCloudMode(), 0);
        assertEquals("", ((EditText) view.findViewById(R.id.tfLoginPassword)).getText().toString());
    }

    @Test
    public void registerThenLogIn() throws Exception {
        RemoteLoginRegisterActivity activity = openCloudMode();
        RemoteProjectListActivity list = register(activity, "alice");
        assertEquals("", rows(list));

        Remote.cookie = null;
        list = login(activity, "alice", "secret-password");
        assertEquals("", rows(list));
    }
}
