package dorberix.verbtex.frontend.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import dorberix.verbtex.R;
import dorberix.verbtex.backend.Remote;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.editor.DorberixEditor;
import dorberix.verbtex.frontend.VerbTexActivity;
import dorberix.verbtex.frontend.fragment.remote.EditorRemoteFragment;
import server.Server;

/**
 * The server stand-in, a second client that talks to it straight over HTTP (another session of a
 * user, or another user), and the way a user reaches the cloud editor: start menu, cloud mode, log
 * in, project list, tap.
 */
public final class CloudEditorTesting {

    public static final String PASSWORD = "secret-password";

    public final Server server;
    private final String defaultAddress = Constant.SERVER_ADDRESS;

    public CloudEditorTesting() throws Exception {
        server = new Server(Files.createTempDirectory("server")).start(0);
        System.setProperty("serverAddress", "http://127.0.0.1:" + server.port());
        Remote.cookie = null;
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("prefIsAcceptTermsOfUse", true).commit();
    }

    public void stop() {
        server.stop();
        System.clearProperty("serverAddress");
        Constant.SERVER_ADDRESS = defaultAddress;
        Remote.cookie = null;
    }

    /** A session of its own on the stand-in. */
    public final class Session {
        private String cookie;

        public JsonObject post(String cmd, Object request) throws Exception {
            HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/action/" + cmd).openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            if (cookie != null) {
                conn.setRequestProperty("Cookie", cookie);
            }
            try (OutputStream os = conn.getOutputStream()) {
                os.write(new Gson().toJson(request).getBytes(StandardCharsets.UTF_8));
            }
            assertEquals(200, conn.getResponseCode());
            if (conn.getHeaderField("Set-Cookie") != null) {
                cookie = conn.getHeaderField("Set-Cookie");
            }
            return new Gson().fromJson(new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
        }

        public JsonObject ok(String cmd, Object request) throws Exception {
            JsonObject answer = post(cmd, request);
            assertEquals(answer.toString(), "0", answer.get("status").getAsString());
            return answer;
        }

        /** Sets a document's text the way the app's save does, with the timestamp it has now. */
        public void write(long id, String text) throws Exception {
            long timestamp = ok("loadText", Map.of("document", "" + id)).get("timestamp").getAsLong();
            ok("save", Map.of("files", new Object[]{Map.of("id", "" + id, "text", text, "timestamp", timestamp)}));
        }

        public String text(long id) throws Exception {
            return ok("loadText", Map.of("document", "" + id)).get("text").getAsString();
        }
    }

    public Session register(String user) throws Exception {
        Session session = new Session();
        session.ok("enroll", Map.of("username", user, "password", PASSWORD, "passwordAgain", PASSWORD,
                "email", user + "@example.org", "acceptTerms", "true", "lang", "en"));
        return session;
    }

    public Session login(String user) throws Exception {
        Session session = new Session();
        session.ok("login", Map.of("username", user, "password", PASSWORD));
        return session;
    }

    /** Creates the project and makes it the session's current one; returns its id. */
    public static long createProject(Session session, String name) throws Exception {
        long id = session.ok("createProject", Map.of("name", name, "lang", "en")).get("newProjectId").getAsLong();
        session.ok("switchProject", Map.of("project", "" + id));
        return id;
    }

    /** The id of the named file of the session's current project. */
    public static long fileId(Session session, String name) throws Exception {
        for (var resource : session.ok("getResources", Map.of()).getAsJsonArray("resources")) {
            if (resource.getAsJsonObject().get("name").getAsString().equals(name)) {
                return resource.getAsJsonObject().get("id").getAsLong();
            }
        }
        throw new AssertionError("no file " + name);
    }

    public static long createDocument(Session session, String name, String text) throws Exception {
        long id = session.ok("createDocument", Map.of("name", name, "lang", "en")).get("newDocumentId").getAsLong();
        session.write(id, text);
        return id;
    }

    // ---------------------------------------------------------------------------------------------
    // The app

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Idles the main looper until the condition holds (background tasks post their results there). */
    public static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    public static Intent next(Activity activity, Class<? extends Activity> type) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Start menu → cloud mode → log in; the project list that opens, loaded. */
    public static RemoteProjectListActivity logIn(String user) throws Exception {
        VerbTexActivity start = Robolectric.buildActivity(VerbTexActivity.class).setup().get();
        start.findViewById(R.id.btnRemote).performClick();
        RemoteLoginRegisterActivity login = Robolectric.buildActivity(RemoteLoginRegisterActivity.class,
                next(start, RemoteLoginRegisterActivity.class)).setup().get();
        ((ViewPager2) login.findViewById(R.id.container)).setCurrentItem(0, false);
        idle();
        View page = login.getSupportFragmentManager().findFragmentByTag("f0").requireView();
        ((EditText) page.findViewById(R.id.tfLoginUsername)).setText(user);
        ((EditText) page.findViewById(R.id.tfLoginPassword)).setText(PASSWORD);
        page.findViewById(R.id.btnLogin).performClick();
        waitFor("login", () -> shadowOf(login).peekNextStartedActivity() != null);
        RemoteProjectListActivity list = Robolectric.buildActivity(RemoteProjectListActivity.class,
                next(login, RemoteProjectListActivity.class)).setup().get();
        ListView lv = list.findViewById(R.id.lvProjects);
        waitFor("project list", () -> lv.getAdapter() != null);
        return list;
    }

    /** Taps the project in the list whose row starts with the name; the editor it opens, once the project is loaded. */
    public static ActivityController<RemoteEditorActivity> open(RemoteProjectListActivity list, String name) throws Exception {
        ListView lv = list.findViewById(R.id.lvProjects);
        for (int i = 0; i < lv.getCount(); i++) {
            if (lv.getItemAtPosition(i).toString().startsWith(name)) {
                lv.performItemClick(null, i, i);
                idle();
                ActivityController<RemoteEditorActivity> controller =
                        Robolectric.buildActivity(RemoteEditorActivity.class, next(list, RemoteEditorActivity.class)).setup();
                waitFor("editor", () -> editor(controller.get()) != null);
                return controller;
            }
        }
        throw new AssertionError("no project " + name);
    }

    public static EditorRemoteFragment editor(RemoteEditorActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.flRoot);
        return fragment instanceof EditorRemoteFragment && fragment.isResumed() ? (EditorRemoteFragment) fragment : null;
    }

    public static DorberixEditor text(RemoteEditorActivity activity) {
        return activity.findViewById(R.id.mainTextArea);
    }

    public static String title(RemoteEditorActivity activity) {
        return activity.getSupportActionBar().getTitle().toString();
    }

    public static void menu(RemoteEditorActivity activity, int id) {
        editor(activity).onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    public static void click(RemoteEditorActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** The dialog fragment shown under the tag, or null. */
    public static DialogFragment dialog(RemoteEditorActivity activity, String tag) {
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing() ? dialog : null;
    }

    public static void click(DialogFragment dialog, int id) {
        dialog.requireView().findViewById(id).performClick();
        idle();
    }

    public static void setText(DialogFragment dialog, int id, String text) {
        ((TextView) dialog.requireView().findViewById(id)).setText(text);
    }

    /** The first texts of the rows of the outline's file list. */
    public static List<String> outlineRows(RemoteEditorActivity activity) {
        LinearLayout list = activity.findViewById(R.id.outline);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) ((ViewGroup) list.getChildAt(i)).getChildAt(0)).getText().toString());
        }
        return rows;
    }

    public static ViewGroup outlineRow(RemoteEditorActivity activity, String text) {
        LinearLayout list = activity.findViewById(R.id.outline);
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            if (((TextView) row.getChildAt(0)).getText().toString().equals(text)) {
                return row;
            }
        }
        throw new AssertionError("no row " + text + " in " + outlineRows(activity));
    }

    /** Opens the per-file actions of the outline row and picks one (0 rename, 1 move, 2 remove). */
    public static void fileAction(RemoteEditorActivity activity, String row, int item) {
        outlineRow(activity, row).getChildAt(1).performClick();
        AlertDialog actions = (AlertDialog) dialog(activity, "DialogDocumentHandle").getDialog();
        actions.getListView().performItemClick(null, item, item);
        idle();
    }
}
