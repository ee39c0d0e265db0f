/*
 * Stand-in for Dropbox, not app code. A small http server with only the Dropbox API v2 routes the
 * app's DropboxV2Syncer calls (through dropbox-core-sdk): files/list_folder (+ /continue),
 * files/upload, files/download, files/create_folder_v2, files/delete_v2, plus a plain sign-in at
 * /oauth2/authorize that hands out an access token (the OAuth 2 token answer) with no questions.
 * Files are stored for real below <dir>/files; issued tokens are kept in <dir>/tokens.
 *
 * Start: mvn -B -q test-compile exec:java -Dexec.mainClass=dropbox.DropboxStandIn -Dexec.classpathScope=test
 *        -Dexec.args="[port] [dir]"   (8081, ./dropbox-standin)
 * Point the app at it with the system property dropboxAddress = "http://127.0.0.1:<port>".
 */
package dropbox;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

public class DropboxStandIn {
    private static final int PAGE_SIZE = 50;

    private final Gson gson = new Gson();
    private final File root;
    private final File tokens;
    private final HttpServer server;

    /**
     * Starts the stand-in on 127.0.0.1:port, storing into dir.
     */
    public static DropboxStandIn start(int port, File dir) throws Exception {
        return new DropboxStandIn(port, dir);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        File dir = new File(args.length > 1 ? args[1] : "dropbox-standin");
        System.out.println("Dropbox stand-in on http://127.0.0.1:" + start(port, dir).port() + ", files in " + new File(dir, "files").getAbsolutePath());
    }

    private DropboxStandIn(int port, File dir) throws Exception {
        root = new File(dir, "files");
        tokens = new File(dir, "tokens");
        root.mkdirs();
        tokens.createNewFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String route = exchange.getRequestURI().getPath();
            if (route.equals("/oauth2/authorize")) {
                signIn(exchange);
                return;
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization == null || !Files.readAllLines(tokens.toPath()).contains(authorization.replaceFirst("^Bearer ", ""))) {
                error(exchange, 401, "invalid_access_token/", tag("invalid_access_token"));
                return;
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            String apiArg = exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");
            JsonObject arg = gson.fromJson(apiArg != null ? apiArg : new String(body, StandardCharsets.UTF_8), JsonObject.class);
            switch (route) {
                case "/2/files/list_folder":
                    // Any recursive argument is ignored and only direct children are listed.
                    // Dropbox lists every descendant when recursive is set.
                    listFolder(exchange, arg.get("path").getAsString(), 0);
                    break;
                case "/2/files/list_folder/continue":
                    String[] cursor = new String(Base64.getDecoder().decode(arg.get("cursor").getAsString()), StandardCharsets.UTF_8).split("\n", 2);
                    listFolder(exchange, cursor[1], Integer.parseInt(cursor[0]));
                    break;
                case "/2/files/upload":
                    upload(exchange, arg, body);
                    break;
                case "/2/files/download":
                    download(exchange, arg.get("path").getAsString());
                    break;
                case "/2/files/create_folder_v2":
                    createFolder(exchange, arg.get("path").getAsString());
                    break;
                case "/2/files/delete_v2":
                    delete(exchange, arg.get("path").getAsString());
                    break;
                default:
                    send(exchange, 404, "text/plain", "Unknown route".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void signIn(HttpExchange exchange) throws IOException {
        String token = UUID.randomUUID().toString();
        Files.write(tokens.toPath(), (token + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", token);
        answer.addProperty("token_type", "bearer");
        answer.addProperty("uid", "1");
        answer.addProperty("account_id", "dbid:standin");
        sendJson(exchange, 200, answer);
    }

    private void listFolder(HttpExchange exchange, String path, int offset) throws IOException {
        File folder = resolve(path);
        if (!folder.isDirectory()) {
            error(exchange, 409, "path/not_found/", pathError("path", "not_found"));
            return;
        }
        File[] children = folder.listFiles();
        Arrays.sort(children, Comparator.comparing(File::getName));
        List<JsonObject> entries = new ArrayList<>();
        for (int i = offset; i < Math.min(children.length, offset + PAGE_SIZE); i++) {
            entries.add(metadata(children[i], true));
        }
        JsonObject answer = new JsonObject();
        answer.add("entries", gson.toJsonTree(entries));
        int next = offset + entries.size();
        answer.addProperty("cursor", Base64.getEncoder().encodeToString((next + "\n" + path).getBytes(StandardCharsets.UTF_8)));
        answer.addProperty("has_more", next < children.length);
        sendJson(exchange, 200, answer);
    }

    private void upload(HttpExchange exchange, JsonObject arg, byte[] content) throws IOException {
        File file = resolve(arg.get("path").getAsString());
        // The mode is "overwrite" or {".tag": "update", "update": rev}.
        JsonElement mode = arg.get("mode");
        // Any string mode is treated as overwrite, so "add" replaces an existing file here.
        // Dropbox answers "add" on a taken path with a conflict, or picks a new name when
        // autorename is set.
        boolean conflict = file.isDirectory()
                || (mode.isJsonObject() && !(file.isFile() && rev(file).equals(mode.getAsJsonObject().get("update").getAsString())));
        if (conflict) {
            JsonObject reason = tag("conflict");
            reason.add("conflict", tag("file"));
            JsonObject error = tag("path");
            error.add("reason", reason);
            error.addProperty("upload_session_id", "none");
            error(exchange, 409, "path/conflict/file/", error);
            return;
        }
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        sendJson(exchange, 200, metadata(file, false));
    }

    private void download(HttpExchange exchange, String path) throws IOException {
        File file = resolve(path);
        // A folder at the path also gets not_found here, whereas Dropbox reports path/not_file for
        // it.
        if (!file.isFile()) {
            error(exchange, 409, "path/not_found/", pathError("path", "not_found"));
            return;
        }
        // The metadata travels in a header, which takes ASCII only.
        StringBuilder result = new StringBuilder();
        for (char c : gson.toJson(metadata(file, false)).toCharArray()) {
            result.append(c < 0x7f ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        }
        exchange.getResponseHeaders().set("Dropbox-API-Result", result.toString());
        send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
    }

    private void createFolder(HttpExchange exchange, String path) throws IOException {
        File folder = resolve(path);
        // The conflict is always reported as a folder, even when a file takes the path. Dropbox
        // tells file and folder conflicts apart.
        if (folder.exists()) {
            JsonObject conflict = tag("conflict");
            conflict.add("conflict", tag("folder"));
            JsonObject error = tag("path");
            error.add("path", conflict);
            error(exchange, 409, "path/conflict/folder/", error);
            return;
        }
        folder.mkdirs();
        JsonObject answer = new JsonObject();
        answer.add("metadata", metadata(folder, false));
        sendJson(exchange, 200, answer);
    }

    private void delete(HttpExchange exchange, String path) throws IOException {
        File file = resolve(path);
        if (!file.exists() || file.equals(root)) {
            error(exchange, 409, "path_lookup/not_found/", pathError("path_lookup", "not_found"));
            return;
        }
        JsonObject answer = new JsonObject();
        answer.add("metadata", metadata(file, true));
        deleteRecursively(file);
        sendJson(exchange, 200, answer);
    }

    /**
     * Maps a Dropbox path ("" is the root) to the stored file, matching names ignoring case as
     * Dropbox does. Missing parts keep the given spelling.
     */
    private File resolve(String path) {
        File file = root;
        for (String name : path.split("/")) {
            if (name.isEmpty()) {
                continue;
            }
            File match = new File(file, name);
            File[] children = file.listFiles();
            for (int i = 0; children != null && i < children.length; i++) {
                if (children[i].getName().equalsIgnoreCase(name)) {
                    match = children[i];
                }
            }
            file = match;
        }
        return file;
    }

    private JsonObject metadata(File file, boolean withTag) {
        String path = file.getAbsolutePath().substring(root.getAbsolutePath().length());
        JsonObject metadata = new JsonObject();
        if (withTag) {
            metadata.addProperty(".tag", file.isDirectory() ? "folder" : "file");
        }
        metadata.addProperty("name", file.getName());
        // The id comes from the lower-cased path, so it changes on a move or rename, while Dropbox
        // ids stay with the item. No path_lower or path_display is sent, though Dropbox includes
        // both.
        metadata.addProperty("id", "id:" + Base64.getUrlEncoder().withoutPadding().encodeToString(path.toLowerCase().getBytes(StandardCharsets.UTF_8)));
        if (file.isFile()) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            String modified = format.format(new Date(file.lastModified()));
            // The file's modification time is used here, and any client_modified in the upload
            // argument is ignored. Dropbox stores that value as the client gave it.
            metadata.addProperty("client_modified", modified);
            metadata.addProperty("server_modified", modified);
            metadata.addProperty("rev", rev(file));
            metadata.addProperty("size", file.length());
        }
        return metadata;
    }

    /**
     * A revision is hex, at least 9 digits; here it follows the file's modification time.
     */
    private static String rev(File file) {
        return String.format("%016x", file.lastModified());
    }

    private static JsonObject tag(String tag) {
        JsonObject object = new JsonObject();
        object.addProperty(".tag", tag);
        return object;
    }

    private static JsonObject pathError(String tag, String lookupError) {
        JsonObject error = tag(tag);
        error.add(tag, tag(lookupError));
        return error;
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteRecursively(children[i]);
        }
        file.delete();
    }

    private void error(HttpExchange exchange, int status, String summary, JsonObject error) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("error_summary", summary);
        answer.add("error", error);
        sendJson(exchange, status, answer);
    }

    private void sendJson(HttpExchange exchange, int status, JsonObject answer) throws IOException {
        send(exchange, status, "application/json", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
