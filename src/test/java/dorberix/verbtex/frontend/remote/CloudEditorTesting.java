package dorberix.verbtex.frontend.remote;

import static dorberix.verbtex.frontend.local.EditorTesting.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.viewpager2.widget.ViewPager2;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import dorberix.verbtex.R;
import dorberix.verbtex.backend.Remote;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.frontend.VerbTexActivity;
import server.Server;

/**
 * The server stand-in, started for a test and pointed at by the "serverAddress" setting; a second
 * client that talks to it straight over HTTP (another session of a user, or another user); and the
 * way a user reaches the cloud editor: start menu, cloud mode, log in, project list, tap.
 */
public final class CloudEditorTesting {

    public static final String PASSWORD = "secret-password";

    /** The stand-in's data folder. */
    public final Path data;
    public final Server server;
    private final String defaultAddress = Constant.SERVER_ADDRESS;

    public CloudEditorTesting() throws Exception {
        data = Files.createTempDirectory("server");
        server = new Server(data).start(0);
        System.setProperty("serverAddress", "http://127.0.0.1:" + server.port());
        Remote.cookie = null;
    }

    public void stop() {
        server.stop();
        delete(data.toFile());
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

    /** Start menu → cloud mode button → the login/register tabs. */
    public static RemoteLoginRegisterActivity openCloudMode() {
        VerbTexActivity start = start();
        start.findViewById(R.id.btnRemote).performClick();
        return started(start, RemoteLoginRegisterActivity.class);
    }

    /** A tab of the login/register screen: 0 login, 1 register. */
    public static View page(RemoteLoginRegisterActivity activity, int position) {
        ViewPager2 pager = activity.findViewById(R.id.container);
        pager.setCurrentItem(position, false);
        idle();
        return activity.getSupportFragmentManager().findFragmentByTag("f" + position).requireView();
    }

    public static void type(View parent, int id, String text) {
        ((EditText) parent.findViewById(id)).setText(text);
    }

    /** Logs in on the login tab; the project list that opens, loaded. */
    public static RemoteProjectListActivity logIn(RemoteLoginRegisterActivity activity, String user, String password) throws Exception {
        View view = page(activity, 0);
        type(view, R.id.tfLoginUsername, user);
        type(view, R.id.tfLoginPassword, password);
        view.findViewById(R.id.btnLogin).performClick();
        return openList(activity);
    }

    /** Start menu → cloud mode → log in. */
    public static RemoteProjectListActivity logIn(String user) throws Exception {
        return logIn(openCloudMode(), user, PASSWORD);
    }

    /** The project list the activity started, loaded. */
    public static RemoteProjectListActivity openList(Activity from) throws Exception {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        RemoteProjectListActivity list = started(from, RemoteProjectListActivity.class);
        ListView lv = list.findViewById(R.id.lvProjects);
        waitFor(() -> lv.getAdapter() != null);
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
                waitFor(() -> editor(controller.get()) != null);
                return controller;
            }
        }
        throw new AssertionError("no project " + name);
    }
}
