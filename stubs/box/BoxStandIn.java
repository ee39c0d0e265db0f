/*
 * Stand-in for Box, not app code. A small http server with only the Box API 2.0 routes the app's
 * BoxSyncer calls: folder items, create/delete folder, upload (new file or new version, with
 * If-Match), download and delete file, token refresh and revoke, plus a plain sign-in at
 * /api/oauth2/authorize that hands out tokens (the OAuth 2 token answer, CustomAuthData) with no
 * questions. Files are stored for real below <dir>/files; tokens are kept in <dir>/tokens (lines
 * "access refresh"). An item's id is its path, encoded; the root folder is "0".
 *
 * Start: mvn -B -q test-compile exec:java -Dexec.mainClass=box.BoxStandIn -Dexec.classpathScope=test
 *        -Dexec.args="[port] [dir]"   (8082, ./box-standin)
 * Point the app at it with the system property boxAddress = "http://127.0.0.1:<port>".
 */
package box;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BoxStandIn {
    private static final Pattern ROUTE = Pattern.compile("(?:/api)?/2\\.0/(files|folders)(?:/(?!content$)([^/]+))?(/items|/content)?");

    private final Gson gson = new Gson();
    private final File root;
    private final File tokens;
    private final HttpServer server;

    /**
     * Starts the stand-in on 127.0.0.1:port, storing into dir.
     */
    public static BoxStandIn start(int port, File dir) throws Exception {
        return new BoxStandIn(port, dir);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8082;
        File dir = new File(args.length > 1 ? args[1] : "box-standin");
        System.out.println("Box stand-in on http://127.0.0.1:" + start(port, dir).port() + ", files in " + new File(dir, "files").getAbsolutePath());
    }

    private BoxStandIn(int port, File dir) throws Exception {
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

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            switch (path) {
                case "/api/oauth2/authorize":
                    issueTokens(exchange, null);
                    return;
                case "/oauth2/token":
                    refresh(exchange, form(body));
                    return;
                case "/oauth2/revoke":
                    revoke(exchange, form(body).get("token"));
                    return;
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization == null || findTokens(0, authorization.replaceFirst("^Bearer ", "")) == null) {
                error(exchange, 401, "unauthorized");
                return;
            }
            Matcher route = ROUTE.matcher(path);
            if (!route.matches()) {
                error(exchange, 404, "not_found");
                return;
            }
            boolean folders = route.group(1).equals("folders");
            String id = route.group(2);
            String part = route.group(3);
            File item = id == null ? null : file(id);
            if (item != null && (!item.exists() || item.isDirectory() != folders)) {
                error(exchange, 404, "not_found");
            } else if (method.equals("GET") && folders && "/items".equals(part)) {
                items(exchange, item, query(exchange));
            } else if (method.equals("POST") && folders && id == null) {
                createFolder(exchange, gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class));
            } else if (method.equals("DELETE") && part == null && id != null && !id.equals("0")) {
                deleteRecursively(item);
                send(exchange, 204, null, new byte[0]);
            } else if (method.equals("GET") && !folders && "/content".equals(part)) {
                // This sends the content directly with status 200, whereas Box answers this call
                // with a 302 redirect to a download URL.
                send(exchange, 200, "application/octet-stream", Files.readAllBytes(item.toPath()));
            } else if (method.equals("POST") && !folders && "/content".equals(part)) {
                upload(exchange, item, multipart(exchange, body));
            } else {
                error(exchange, 405, "method_not_allowed");
            }
        } catch (Exception e) {
            e.printStackTrace();
            error(exchange, 500, "internal_server_error");
        }
    }

    private void items(HttpExchange exchange, File folder, Map<String, String> query) throws IOException {
        File[] children = folder.listFiles();
        Arrays.sort(children, Comparator.comparing(File::getName));
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        // The limit is not capped here, while Box caps it at 1000.
        int limit = Integer.parseInt(query.getOrDefault("limit", "100"));
        List<JsonObject> entries = new ArrayList<>();
        for (int i = offset; i < Math.min(children.length, offset + limit); i++) {
            entries.add(item(children[i]));
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("total_count", children.length);
        answer.add("entries", gson.toJsonTree(entries));
        sendJson(exchange, 200, answer);
    }

    private void createFolder(HttpExchange exchange, JsonObject attributes) throws IOException {
        File parent = file(attributes.getAsJsonObject("parent").get("id").getAsString());
        if (!parent.isDirectory()) {
            error(exchange, 404, "not_found");
            return;
        }
        File folder = new File(parent, attributes.get("name").getAsString());
        if (exists(parent, folder.getName())) {
            error(exchange, 409, "item_name_in_use");
            return;
        }
        folder.mkdir();
        sendJson(exchange, 201, item(folder));
    }

    /**
     * A new file (no id; named by the attributes part) or a new version of the file.
     */
    private void upload(HttpExchange exchange, File file, Map<String, byte[]> parts) throws IOException {
        if (file == null) {
            JsonObject attributes = gson.fromJson(new String(parts.get("attributes"), StandardCharsets.UTF_8), JsonObject.class);
            File parent = file(attributes.getAsJsonObject("parent").get("id").getAsString());
            if (!parent.isDirectory()) {
                error(exchange, 404, "not_found");
                return;
            }
            file = new File(parent, attributes.get("name").getAsString());
            if (exists(parent, file.getName())) {
                error(exchange, 409, "item_name_in_use");
                return;
            }
        } else {
            String ifMatch = exchange.getRequestHeaders().getFirst("If-Match");
            if (ifMatch != null && !ifMatch.equals(etag(file))) {
                error(exchange, 412, "precondition_failed");
                return;
            }
        }
        Files.write(file.toPath(), parts.get("file"));
        JsonObject answer = new JsonObject();
        answer.addProperty("total_count", 1);
        answer.add("entries", gson.toJsonTree(List.of(item(file))));
        sendJson(exchange, 201, answer);
    }

    private void refresh(HttpExchange exchange, Map<String, String> form) throws IOException {
        // The client_id and client_secret fields of the form are never checked here, unlike Box,
        // which requires them.
        String[] issued = "refresh_token".equals(form.get("grant_type")) ? findTokens(1, form.get("refresh_token")) : null;
        if (issued == null) {
            JsonObject answer = new JsonObject();
            answer.addProperty("error", "invalid_grant");
            sendJson(exchange, 400, answer);
            return;
        }
        issueTokens(exchange, issued);
    }

    private void revoke(HttpExchange exchange, String accessToken) throws IOException {
        String[] issued = findTokens(0, accessToken);
        if (issued != null) {
            removeTokens(issued);
        }
        send(exchange, 200, null, new byte[0]);
    }

    /**
     * Hands out a new token pair; a refresh replaces the pair it was asked with.
     */
    private void issueTokens(HttpExchange exchange, String[] replaced) throws IOException {
        if (replaced != null) {
            removeTokens(replaced);
        }
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        List<String> lines = new ArrayList<>(Files.readAllLines(tokens.toPath()));
        lines.add(access + " " + refresh);
        Files.write(tokens.toPath(), lines);
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", access);
        // The expires_in value is announced but never enforced. An access token is refused only
        // once its line is removed from the tokens file, while in Box it lapses after its
        // lifetime.
        answer.addProperty("expires_in", 3600);
        answer.addProperty("refresh_token", refresh);
        answer.addProperty("token_type", "bearer");
        sendJson(exchange, 200, answer);
    }

    private String[] findTokens(int index, String token) throws IOException {
        for (String line : Files.readAllLines(tokens.toPath())) {
            String[] pair = line.split(" ");
            if (pair.length == 2 && pair[index].equals(token)) {
                return pair;
            }
        }
        return null;
    }

    private void removeTokens(String[] pair) throws IOException {
        List<String> lines = new ArrayList<>(Files.readAllLines(tokens.toPath()));
        lines.remove(pair[0] + " " + pair[1]);
        Files.write(tokens.toPath(), lines);
    }

    private JsonObject item(File file) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject item = new JsonObject();
        item.addProperty("type", file.isDirectory() ? "folder" : "file");
        item.addProperty("id", id(file));
        item.addProperty("etag", etag(file));
        item.addProperty("name", file.getName());
        item.addProperty("modified_at", format.format(new Date(file.lastModified())));
        return item;
    }

    private String id(File file) {
        String path = file.getAbsolutePath().substring(root.getAbsolutePath().length());
        // An id is the encoded path, so it changes when an item is moved or renamed. Box ids stay
        // the same across such changes.
        return path.isEmpty() ? "0" : Base64.getUrlEncoder().withoutPadding().encodeToString(path.getBytes(StandardCharsets.UTF_8));
    }

    private File file(String id) {
        return id.equals("0") ? root : new File(root, new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8));
    }

    /**
     * The etag is the modification time in hex, so two writes within the file system's time
     * resolution share one etag. Box gives a new etag with every version.
     */
    private static String etag(File file) {
        return Long.toHexString(file.lastModified());
    }

    /**
     * Names in a folder are unique ignoring case, as in Box.
     */
    private static boolean exists(File parent, String name) {
        String[] names = parent.list();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteRecursively(children[i]);
        }
        file.delete();
    }

    private static Map<String, String> query(HttpExchange exchange) {
        String query = exchange.getRequestURI().getRawQuery();
        return form(query == null ? new byte[0] : query.getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> form(byte[] body) {
        Map<String, String> values = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                values.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    /**
     * The parts of a multipart/form-data body by name.
     */
    private static Map<String, byte[]> multipart(HttpExchange exchange, byte[] body) {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] boundary = ("--" + contentType.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1")).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int headersStart = start + boundary.length + 2;
            int next = indexOf(body, boundary, headersStart);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                // The part's content ends with CRLF before the next boundary.
                parts.put(name.group(1), Arrays.copyOfRange(body, headersEnd + 4, next - 2));
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = from; i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }

    private void error(HttpExchange exchange, int status, String code) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("type", "error");
        answer.addProperty("status", status);
        answer.addProperty("code", code);
        sendJson(exchange, status, answer);
    }

    private void sendJson(HttpExchange exchange, int status, JsonObject answer) throws IOException {
        send(exchange, status, "application/json", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
