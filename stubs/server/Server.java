package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Stand-in for the app's own server (Constant.SERVER_ADDRESS), for running the app without it.
 * It serves the endpoints the app calls: JSON POSTs to /action/&lt;cmd&gt;, the multipart uploads
 * /action/upload, /action/uploadLocal and /action/importProject, GET /action/downloadFile, and
 * the generated PDFs under /documents/ and /documents_local/. Accounts, sessions (cookie
 * SESSION), projects with shares, and file metadata are kept in memory; file contents, compile
 * folders and outputs live in the data folder. Compiling uses the TeX installed on this machine
 * (see Compiler). Status codes are those of dorberix.verbtex.common.utility.Constant.
 */
public final class Server {

    static final String OK = "0";
    static final String NOK = "5";
    private static final String NOT_LOGGED_IN = "90";
    private static final String NOT_WRITABLE = "145";
    private static final String TOO_BIG = "40";

    /** The largest file /upload and /uploadLocal take. */
    private static final int MAX_UPLOAD_SIZE = 10 << 20;

    private static final String TEMPLATE_PROJECT =
            "\\documentclass{article}\n\\begin{document}\n\\section{Introduction}\n\n\\end{document}\n";

    private final Gson gson = new Gson();
    private final Path dataDir;
    private final Path filesDir;
    private final Path documentsDir;
    private final Path documentsLocalDir;
    private final Path workDir;
    private final Path uploadsDir;
    private HttpServer http;
    private ExecutorService executor;

    private long nextId = 1;
    private final Map<Long, User> users = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<Long, Project> projects = new HashMap<>();

    private static final class User {
        long id;
        String username;
        String email;
        String password;
    }

    private static final class Session {
        User user;
        Project current;
    }

    private static final class Project {
        long id;
        String name;
        User owner;
        /** Collaborators by user id; the value is the read-only flag. */
        final Map<Long, Boolean> shares = new LinkedHashMap<>();
        final Map<Long, FileEntry> files = new LinkedHashMap<>();
    }

    /** A document (.tex, .bib) or a resource. Its content is the file filesDir/&lt;id&gt;. */
    private static final class FileEntry {
        long id;
        String name;
        long timestamp;
    }

    private static final class Part {
        String fileName;
        byte[] content;
    }

    public Server(Path dataDir) throws IOException {
        this.dataDir = dataDir;
        this.filesDir = Files.createDirectories(dataDir.resolve("files"));
        this.documentsDir = Files.createDirectories(dataDir.resolve("documents"));
        this.documentsLocalDir = Files.createDirectories(dataDir.resolve("documents_local"));
        this.workDir = Files.createDirectories(dataDir.resolve("compile"));
        this.uploadsDir = Files.createDirectories(dataDir.resolve("uploads"));
    }

    /** Listens on 127.0.0.1 at port; port 0 takes any free port (see {@link #port()}). */
    public Server start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Arguments: [port (default 8080)] [data folder (default a new temporary folder)]. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path data = args.length > 1 ? Files.createDirectories(Path.of(args[1])) : Files.createTempDirectory("server");
        Server server = new Server(data).start(port);
        System.out.println("Listening on http://127.0.0.1:" + server.port() + " (data in " + data + ")");
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            boolean get = exchange.getRequestMethod().equals("GET");
            byte[] file = null;
            if (get && path.startsWith("/documents/")) {
                file = output(documentsDir, path.substring("/documents/".length()));
            } else if (get && path.startsWith("/documents_local/")) {
                file = output(documentsLocalDir, path.substring("/documents_local/".length()));
            } else if (get && path.equals("/action/downloadFile")) {
                file = downloadFile(exchange);
            } else if (exchange.getRequestMethod().equals("POST") && path.startsWith("/action/")) {
                byte[] body = exchange.getRequestBody().readAllBytes();
                Map<String, Object> answer = action(path.substring("/action/".length()), body, exchange);
                if (answer != null) {
                    send(exchange, 200, "application/json; charset=UTF-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            if (file == null) {
                send(exchange, 404, "text/plain", new byte[0]);
            } else {
                send(exchange, 200, "application/octet-stream", file);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        }
    }

    /** Outputs are named by random ids, so whoever knows a name may fetch it. Null if there is none. */
    private static byte[] output(Path dir, String name) throws IOException {
        Path file = dir.resolve(name);
        boolean found = !name.isEmpty() && !name.contains("/") && !name.contains("..") && Files.isRegularFile(file);
        return found ? Files.readAllBytes(file) : null;
    }

    /** GET /action/downloadFile?id=&lt;file id&gt;&amp;engineType=latex with the session cookie. */
    private byte[] downloadFile(HttpExchange exchange) throws IOException {
        String id = null;
        String query = exchange.getRequestURI().getQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("id=")) {
                id = pair.substring(3);
            }
        }
        synchronized (this) {
            Session session = session(exchange);
            FileEntry file = session == null ? null : findFile(session.user, id);
            return file == null ? null : Files.readAllBytes(filesDir.resolve("" + file.id));
        }
    }

    private Session session(HttpExchange exchange) {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        // The app sends back the whole Set-Cookie value, attributes included.
        for (String piece : cookie == null ? new String[0] : cookie.split(";")) {
            if (piece.trim().startsWith("SESSION=")) {
                return sessions.get(piece.trim().substring("SESSION=".length()));
            }
        }
        return null;
    }

    private void newSession(HttpExchange exchange, User user) {
        String key = UUID.randomUUID().toString();
        Session session = new Session();
        session.user = user;
        sessions.put(key, session);
        exchange.getResponseHeaders().add("Set-Cookie", "SESSION=" + key + "; Path=/; HttpOnly");
    }

    // ---------------------------------------------------------------------------------------------
    // Actions

    private Map<String, Object> action(String cmd, byte[] body, HttpExchange exchange) throws Exception {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, Part> parts = null;
        JsonObject req = null;
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            parts = multipart(body, contentType);
            if (!cmd.equals("importProject") && parts.containsKey("file") && parts.get("file").content.length > MAX_UPLOAD_SIZE) {
                return answer(TOO_BIG);
            }
        } else {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            req = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        }
        switch (cmd) {
            case "uploadLocal":
                return uploadLocal(exchange, parts);
            case "generatePdfLocalV3":
                return generatePdfLocal(exchange, req);
            case "generatePdfV3":
                return generatePdf(exchange, req);
            case "sendFeedback":
                return sendFeedback(req);
            default:
                break;
        }
        synchronized (this) {
            if (cmd.equals("enroll")) {
                return enroll(exchange, req);
            } else if (cmd.equals("login")) {
                return login(exchange, req);
            }
            Session session = session(exchange);
            if (session == null) {
                return answer(NOT_LOGGED_IN);
            }
            User user = session.user;
            return switch (cmd) {
                case "upload" -> upload(session, parts);
                case "importProject" -> importProject(user, parts);
                case "loadProjectList" -> projectList(user, false);
                case "loadSharedProjectList" -> projectList(user, true);
                case "createProject" -> createProject(user, req);
                case "removeProject" -> removeProject(user, req);
                case "renameProject" -> renameProject(user, req);
                case "switchProject" -> switchProject(session, req);
                case "getResources" -> getResources(session);
                case "loadText" -> loadText(user, req);
                case "save" -> save(session, req);
                case "createDocument" -> createDocument(session, req);
                case "removeDocument" -> removeFile(user, str(req, "document"));
                case "removeResource" -> removeFile(user, str(req, "resource"));
                case "renameFile" -> renameFile(user, req);
                case "moveFile" -> moveFile(user, req);
                case "userOwnsProject" -> userOwnsProject(user, req);
                case "addShare" -> addShare(user, req);
                case "loadShareList" -> loadShareList(user, req);
                case "removeOwnedShare" -> removeOwnedShare(user, req);
                case "removeCollaboratedShare" -> removeCollaboratedShare(user, req);
                default -> null;
            };
        }
    }

    private Map<String, Object> enroll(HttpExchange exchange, JsonObject req) {
        String username = str(req, "username");
        String password = str(req, "password");
        String passwordAgain = str(req, "passwordAgain");
        String email = str(req, "email");
        if (blank(username) || blank(password) || blank(passwordAgain) || blank(email)) {
            return answer("12");
        } else if (!"true".equals(str(req, "acceptTerms"))) {
            return answer("13");
        } else if (!password.equals(passwordAgain)) {
            return answer("10");
        } else if (username.trim().length() < 4) {
            return answer("14");
        }
        for (User other : users.values()) {
            if (other.username.equalsIgnoreCase(username.trim())) {
                return answer("11");
            } else if (other.email.equalsIgnoreCase(email.trim())) {
                return answer("16");
            }
        }
        User user = new User();
        user.id = nextId++;
        user.username = username.trim();
        user.email = email.trim();
        user.password = password;
        users.put(user.id, user);
        // An account is active at once; the app goes on to the project list, so it is logged in.
        newSession(exchange, user);
        return answer(OK);
    }

    private Map<String, Object> login(HttpExchange exchange, JsonObject req) {
        String username = str(req, "username");
        String password = str(req, "password");
        if (blank(username) || blank(password)) {
            return answer("20");
        }
        for (User user : users.values()) {
            if (user.username.equalsIgnoreCase(username.trim()) && user.password.equals(password)) {
                newSession(exchange, user);
                return answer(OK);
            }
        }
        return answer("21");
    }

    /** The user's own projects, or (shared) the projects others share with the user. */
    private Map<String, Object> projectList(User user, boolean shared) {
        List<Map<String, Object>> resources = new ArrayList<>();
        List<Project> list = new ArrayList<>(projects.values());
        list.sort(Comparator.comparing(p -> p.name.toLowerCase()));
        for (Project project : list) {
            if (!shared && project.owner == user) {
                resources.add(map("id", project.id, "name", project.name, "isShared", !project.shares.isEmpty(),
                        "isReadOnly", false));
            } else if (shared && project.shares.containsKey(user.id)) {
                resources.add(map("id", project.id, "name", project.name, "isShared", true,
                        "ownedBy", project.owner.username, "isReadOnly", project.shares.get(user.id)));
            }
        }
        return answer(OK, "resources", resources);
    }

    /** A new project holds document.tex. */
    private Map<String, Object> createProject(User user, JsonObject req) throws IOException {
        String name = projectName(str(req, "name"));
        if (name == null) {
            return answer("30");
        } else if (ownsProjectNamed(user, name, null)) {
            return answer("32");
        }
        Project project = newProject(user, name);
        addFile(project, "document.tex", TEMPLATE_PROJECT.getBytes(StandardCharsets.UTF_8));
        return answer(OK, "newProjectId", "" + project.id, "newProjectName", project.name);
    }

    private Map<String, Object> removeProject(User user, JsonObject req) throws IOException {
        Project project = findProject(user, str(req, "project"));
        if (project == null) {
            return answer("33");
        } else if (project.owner != user) {
            return answer(NOT_WRITABLE);
        }
        for (FileEntry file : project.files.values()) {
            Files.deleteIfExists(filesDir.resolve("" + file.id));
        }
        projects.remove(project.id);
        return answer(OK);
    }

    private Map<String, Object> renameProject(User user, JsonObject req) {
        Project project = findProject(user, str(req, "id"));
        String name = projectName(str(req, "name"));
        if (project == null) {
            return answer("33");
        } else if (project.owner != user) {
            return answer(NOT_WRITABLE);
        } else if (name == null) {
            return answer("30");
        } else if (ownsProjectNamed(user, name, project)) {
            return answer("32");
        }
        project.name = name;
        return answer(OK);
    }

    /** Makes the project the session's current one, which the file actions work on. */
    private Map<String, Object> switchProject(Session session, JsonObject req) {
        Project project = findProject(session.user, str(req, "project"));
        if (project == null) {
            return answer("33");
        } else if (project == current(session)) {
            return answer("34");
        }
        session.current = project;
        return answer(OK);
    }

    private Map<String, Object> getResources(Session session) {
        Project project = current(session);
        if (project == null) {
            return answer(NOK);
        }
        List<Map<String, Object>> resources = new ArrayList<>();
        for (FileEntry file : project.files.values()) {
            resources.add(fileInfo(file));
        }
        return answer(OK, "resources", resources);
    }

    private Map<String, Object> loadText(User user, JsonObject req) throws IOException {
        FileEntry file = findFile(user, str(req, "document"));
        return file == null ? answer(NOK) : answer(OK, "text", text(file), "timestamp", file.timestamp);
    }

    /**
     * Saves all given texts, or none: a file changed on the server since the timestamp the client
     * loaded it with (and differing from the client's text) is a conflict (146), listed in
     * fileChanges with the server's timestamp.
     */
    private Map<String, Object> save(Session session, JsonObject req) throws IOException {
        Project project = current(session);
        if (project == null) {
            return answer(NOK);
        } else if (!canWrite(session.user, project)) {
            return answer(NOT_WRITABLE);
        }
        List<Map<String, Object>> changes = new ArrayList<>();
        Map<FileEntry, String> texts = new LinkedHashMap<>();
        for (JsonElement element : array(req, "files")) {
            JsonObject data = element.getAsJsonObject();
            FileEntry file = project.files.get(id(str(data, "id")));
            if (file != null) {
                String text = str(data, "text") == null ? "" : str(data, "text");
                long timestamp = data.has("timestamp") ? data.get("timestamp").getAsLong() : 0;
                if (timestamp != file.timestamp && !text.equals(text(file))) {
                    changes.add(fileInfo(file));
                }
                texts.put(file, text);
            }
        }
        if (!changes.isEmpty()) {
            return answer("146", "fileChanges", changes);
        }
        List<Map<String, Object>> saved = new ArrayList<>();
        for (Map.Entry<FileEntry, String> entry : texts.entrySet()) {
            if (!entry.getValue().equals(text(entry.getKey()))) {
                write(entry.getKey(), entry.getValue().getBytes(StandardCharsets.UTF_8));
            }
            saved.add(fileInfo(entry.getKey()));
        }
        return answer(OK, "files", saved);
    }

    /** name is "&lt;subfolder&gt;/&lt;file&gt;" (an empty subfolder for the root); the document starts empty. */
    private Map<String, Object> createDocument(Session session, JsonObject req) throws IOException {
        Project project = current(session);
        String name = fileName(str(req, "name"));
        if (project == null) {
            return answer(NOK);
        } else if (!canWrite(session.user, project)) {
            return answer(NOT_WRITABLE);
        } else if (name == null || !(name.endsWith(".tex") || name.endsWith(".bib"))) {
            return answer("60");
        } else if (fileNamed(project, name) != null) {
            return answer("61");
        }
        FileEntry file = addFile(project, name, new byte[0]);
        return answer(OK, "newDocumentId", "" + file.id, "newDocumentName", file.name, "timestamp", file.timestamp);
    }

    private Map<String, Object> removeFile(User user, String id) throws IOException {
        FileEntry file = findFile(user, id);
        if (file == null) {
            return answer(NOK);
        } else if (!canWrite(user, projectOf(file))) {
            return answer(NOT_WRITABLE);
        }
        projectOf(file).files.remove(file.id);
        Files.deleteIfExists(filesDir.resolve("" + file.id));
        return answer(OK);
    }

    /** newFileName is the last part of the name only; the folder stays. */
    private Map<String, Object> renameFile(User user, JsonObject req) {
        FileEntry file = findFile(user, str(req, "id"));
        String newName = str(req, "newFileName");
        if (file == null) {
            return answer(NOK);
        } else if (!canWrite(user, projectOf(file))) {
            return answer(NOT_WRITABLE);
        } else if (fileName(newName) == null || newName.contains("/")) {
            return answer("60");
        }
        String name = file.name.substring(0, file.name.lastIndexOf('/') + 1) + newName.trim();
        if (fileNamed(projectOf(file), name) != null) {
            return answer("43");
        }
        file.name = name;
        return answer(OK, "newFileName", newName.trim());
    }

    /** path is the target folder ("" or "/" for the root); the answer holds the whole new name. */
    private Map<String, Object> moveFile(User user, JsonObject req) {
        FileEntry file = findFile(user, str(req, "id"));
        if (file == null) {
            return answer(NOK);
        } else if (!canWrite(user, projectOf(file))) {
            return answer(NOT_WRITABLE);
        }
        String folder = str(req, "path") == null ? "" : str(req, "path");
        String name = fileName(folder + "/" + file.name.substring(file.name.lastIndexOf('/') + 1));
        if (name == null) {
            return answer("60");
        } else if (!name.equals(file.name) && fileNamed(projectOf(file), name) != null) {
            return answer("43");
        }
        file.name = name;
        return answer(OK, "newFileName", name);
    }

    /**
     * A file picked in the editor goes into the folder of part "path" of the current project; a
     * .tex or .bib comes back with its text.
     */
    private Map<String, Object> upload(Session session, Map<String, Part> parts) throws IOException {
        Project project = current(session);
        Part part = parts.get("file");
        if (project == null || part == null || part.fileName == null) {
            return answer(NOK);
        } else if (!canWrite(session.user, project)) {
            return answer(NOT_WRITABLE);
        }
        List<Map<String, Object>> resources = new ArrayList<>();
        String name = fileName(formValue(parts, "path") + "/" + part.fileName);
        if (name == null) {
            return answer("60", "resources", resources);
        } else if (fileNamed(project, name) != null) {
            return answer("43", "resources", resources);
        }
        FileEntry file = addFile(project, name, part.content);
        Map<String, Object> entry = fileInfo(file);
        if (name.endsWith(".tex") || name.endsWith(".bib")) {
            entry.put("text", text(file));
        }
        resources.add(entry);
        return answer(OK, "resources", resources);
    }

    /**
     * A zip of a local project (entries relative to the project folder, as Zipper writes them)
     * becomes a new project named like the zip file. It must hold a .tex file.
     */
    private Map<String, Object> importProject(User user, Map<String, Part> parts) throws IOException {
        Part part = parts.get("file");
        String name = part == null || part.fileName == null ? null : projectName(part.fileName.replaceAll("(?i)\\.zip$", ""));
        if (name == null) {
            return answer("30");
        } else if (ownsProjectNamed(user, name, null)) {
            return answer("32");
        }
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(part.content))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                String entryName = fileName(entry.getName());
                if (entry.isDirectory()) {
                    continue;
                } else if (entryName == null || entries.containsKey(entryName)) {
                    return answer("36");
                }
                entries.put(entryName, zip.readAllBytes());
            }
        } catch (IOException | IllegalArgumentException e) {
            return answer("36");
        }
        if (entries.keySet().stream().noneMatch(n -> n.endsWith(".tex"))) {
            return answer("36");
        }
        Project project = newProject(user, name);
        for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
            addFile(project, entry.getKey(), entry.getValue());
        }
        return answer(OK);
    }

    /** Resources of a local project, kept by the clientId header for the next generatePdfLocalV3. */
    private Map<String, Object> uploadLocal(HttpExchange exchange, Map<String, Part> parts) throws IOException {
        Part part = parts.get("file");
        String name = part == null || part.fileName == null ? null : fileName(formValue(parts, "path") + "/" + part.fileName);
        if (name == null) {
            return answer("60");
        }
        Path file = stagingDir(exchange).resolve(name);
        synchronized (this) {
            Files.createDirectories(file.getParent());
            Files.write(file, part.content);
        }
        return answer(OK);
    }

    private Path stagingDir(HttpExchange exchange) {
        String clientId = String.valueOf(exchange.getRequestHeaders().getFirst("clientId"));
        return uploadsDir.resolve(Base64.getUrlEncoder().encodeToString(clientId.getBytes(StandardCharsets.UTF_8)));
    }

    /** Local projects: the texts come in the request (ids are project paths), resources from /uploadLocal. */
    private Map<String, Object> generatePdfLocal(HttpExchange exchange, JsonObject req) throws Exception {
        Path dir = workDir.resolve(UUID.randomUUID().toString());
        try {
            synchronized (this) {
                if (Files.isDirectory(stagingDir(exchange))) {
                    Files.move(stagingDir(exchange), dir);
                } else {
                    Files.createDirectories(dir);
                }
            }
            return compile(dir, req, new HashMap<>(), documentsLocalDir);
        } finally {
            deleteTree(dir);
        }
    }

    /** Cloud projects: the current project's files, with the texts of the request (ids are file ids). */
    private Map<String, Object> generatePdf(HttpExchange exchange, JsonObject req) throws Exception {
        Path dir = workDir.resolve(UUID.randomUUID().toString());
        Map<String, String> names = new HashMap<>();
        try {
            synchronized (this) {
                Session session = session(exchange);
                if (session == null) {
                    return answer(NOT_LOGGED_IN);
                } else if (current(session) == null) {
                    return answer(NOK);
                }
                for (FileEntry file : current(session).files.values()) {
                    Path target = dir.resolve(file.name);
                    Files.createDirectories(target.getParent());
                    Files.copy(filesDir.resolve("" + file.id), target);
                    names.put("" + file.id, file.name);
                }
            }
            return compile(dir, req, names, documentsDir);
        } finally {
            deleteTree(dir);
        }
    }

    /**
     * Writes tex[] and bib[] into dir (names maps an id to its path, else the id is the path) and
     * compiles. The first tex entry is the main file, unless it lacks \documentclass and another
     * has it.
     */
    private Map<String, Object> compile(Path dir, JsonObject req, Map<String, String> names, Path outDir) throws Exception {
        String main = null;
        boolean mainIsDocument = false;
        for (String key : new String[]{"tex", "bib"}) {
            for (JsonElement element : array(req, key)) {
                JsonObject data = element.getAsJsonObject();
                String name = fileName(names.getOrDefault(str(data, "id"), str(data, "id")));
                if (name == null) {
                    return answer("60");
                }
                String text = str(data, "text") == null ? "" : str(data, "text");
                Files.createDirectories(dir.resolve(name).getParent());
                Files.write(dir.resolve(name), text.getBytes(StandardCharsets.UTF_8));
                if (key.equals("tex") && (main == null || (!mainIsDocument && text.contains("\\documentclass")))) {
                    main = name;
                    mainIsDocument = text.contains("\\documentclass");
                }
            }
        }
        if (main == null) {
            return answer(NOK);
        }
        int type = req.has("type") ? req.get("type").getAsInt() : 1;
        int bibType = req.has("bibType") ? req.get("bibType").getAsInt() : 1;
        return Compiler.compile(dir, main, type, bibType, !array(req, "bib").isEmpty(), outDir);
    }

    private Map<String, Object> userOwnsProject(User user, JsonObject req) {
        Project project = findProject(user, str(req, "project"));
        return answer(project != null && project.owner == user ? OK : "33");
    }

    private Map<String, Object> addShare(User user, JsonObject req) {
        Project project = findProject(user, str(req, "project"));
        User other = users.values().stream()
                .filter(u -> u.username.equalsIgnoreCase(String.valueOf(str(req, "username")).trim()))
                .findFirst().orElse(null);
        if (project == null || project.owner != user) {
            return answer("143");
        } else if (other == null) {
            return answer("140");
        } else if (other == user) {
            return answer("144");
        } else if (project.shares.containsKey(other.id)) {
            return answer("141");
        }
        project.shares.put(other.id, req.has("isReadOnly") && req.get("isReadOnly").getAsBoolean());
        return answer(OK);
    }

    /** The collaborators: id and name of the user, and the read-only flag. */
    private Map<String, Object> loadShareList(User user, JsonObject req) {
        Project project = findProject(user, str(req, "project"));
        if (project == null || project.owner != user) {
            return answer("143");
        }
        List<Map<String, Object>> resources = new ArrayList<>();
        project.shares.forEach((id, readOnly) -> resources.add(map("id", id, "name", users.get(id).username, "isReadOnly", readOnly)));
        return answer(OK, "resources", resources);
    }

    private Map<String, Object> removeOwnedShare(User user, JsonObject req) {
        Project project = findProject(user, str(req, "project"));
        if (project == null || project.owner != user) {
            return answer("143");
        }
        project.shares.remove(id(str(req, "collaborator")));
        return answer(OK);
    }

    private Map<String, Object> removeCollaboratedShare(User user, JsonObject req) {
        Project project = findProject(user, str(req, "project"));
        return answer(project != null && project.shares.remove(user.id) != null ? OK : NOK);
    }

    /** Appended to feedback.txt in the data folder. */
    private Map<String, Object> sendFeedback(JsonObject req) throws IOException {
        String entry = "From: " + str(req, "name") + " <" + str(req, "email") + ">\n" + str(req, "message") + "\n\n";
        synchronized (this) {
            Files.writeString(dataDir.resolve("feedback.txt"), entry, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        return answer(OK);
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static Map<String, Object> answer(String status, Object... keysAndValues) {
        Map<String, Object> answer = map("status", status);
        answer.putAll(map(keysAndValues));
        return answer;
    }

    private static String str(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static JsonArray array(JsonObject object, String key) {
        return object.has(key) && object.get(key).isJsonArray() ? object.getAsJsonArray(key) : new JsonArray();
    }

    private static boolean blank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static long id(String value) {
        try {
            return Long.parseLong(value == null ? "" : value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** A project name: trimmed, 2 characters at least, no path separators. */
    private static String projectName(String name) {
        if (name == null || name.trim().length() < 2 || name.contains("/") || name.contains("\\")) {
            return null;
        }
        return name.trim();
    }

    /**
     * A file path inside a project, with "/" between folders and no "." or ".." parts; leading,
     * trailing and doubled slashes are dropped ("//a//b.tex" is "a/b.tex"). Null if none is left.
     */
    private static String fileName(String name) {
        if (name == null || name.contains("\\")) {
            return null;
        }
        List<String> pieces = new ArrayList<>();
        for (String piece : name.split("/")) {
            if (piece.trim().equals(".") || piece.trim().equals("..")) {
                return null;
            } else if (!piece.trim().isEmpty()) {
                pieces.add(piece.trim());
            }
        }
        return pieces.isEmpty() ? null : String.join("/", pieces);
    }

    private Project newProject(User owner, String name) {
        Project project = new Project();
        project.id = nextId++;
        project.name = name;
        project.owner = owner;
        projects.put(project.id, project);
        return project;
    }

    private boolean ownsProjectNamed(User user, String name, Project except) {
        return projects.values().stream().anyMatch(p -> p.owner == user && p != except && p.name.equalsIgnoreCase(name));
    }

    /** The project with this id, if the user owns it or it is shared with the user. */
    private Project findProject(User user, String id) {
        Project project = projects.get(id(id));
        return project != null && (project.owner == user || project.shares.containsKey(user.id)) ? project : null;
    }

    /** The session's current project while it exists and the user may still open it. */
    private Project current(Session session) {
        return session.current == null ? null : findProject(session.user, "" + session.current.id);
    }

    private static boolean canWrite(User user, Project project) {
        return project.owner == user || Boolean.FALSE.equals(project.shares.get(user.id));
    }

    /** The file with this id, if it is in a project the user may open. */
    private FileEntry findFile(User user, String id) {
        for (Project project : projects.values()) {
            FileEntry file = project.files.get(id(id));
            if (file != null) {
                return findProject(user, "" + project.id) != null ? file : null;
            }
        }
        return null;
    }

    private Project projectOf(FileEntry file) {
        return projects.values().stream().filter(p -> p.files.get(file.id) == file).findFirst().orElse(null);
    }

    private static FileEntry fileNamed(Project project, String name) {
        return project.files.values().stream().filter(f -> f.name.equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    private FileEntry addFile(Project project, String name, byte[] content) throws IOException {
        FileEntry file = new FileEntry();
        file.id = nextId++;
        file.name = name;
        project.files.put(file.id, file);
        write(file, content);
        return file;
    }

    /** Each change gets a new, larger timestamp (milliseconds). */
    private void write(FileEntry file, byte[] content) throws IOException {
        Files.write(filesDir.resolve("" + file.id), content);
        file.timestamp = Math.max(System.currentTimeMillis(), file.timestamp + 1);
    }

    private String text(FileEntry file) throws IOException {
        return Files.readString(filesDir.resolve("" + file.id), StandardCharsets.UTF_8);
    }

    private static Map<String, Object> fileInfo(FileEntry file) {
        return map("id", file.id, "name", file.name, "timestamp", file.timestamp);
    }

    private static void deleteTree(Path dir) throws IOException {
        if (Files.exists(dir)) {
            try (var walk = Files.walk(dir)) {
                for (Path path : walk.sorted(Comparator.reverseOrder()).toArray(Path[]::new)) {
                    Files.delete(path);
                }
            }
        }
    }

    private static String formValue(Map<String, Part> parts, String name) {
        Part part = parts.get(name);
        return part == null ? "" : new String(part.content, StandardCharsets.UTF_8);
    }

    /** Parts of a multipart/form-data body by name, as OkHttp's MultipartBody writes them. */
    private static Map<String, Part> multipart(byte[] body, String contentType) {
        Map<String, Part> parts = new HashMap<>();
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "").trim();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.UTF_8);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.UTF_8);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0 && pos + delimiter.length + 1 < body.length && body[pos + delimiter.length] != '-') {
            int start = pos + delimiter.length;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), start);
            int end = headerEnd < 0 ? -1 : indexOf(body, next, headerEnd + 4);
            if (end < 0) {
                break;
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            Part part = new Part();
            part.fileName = headerValue(headers, "filename");
            part.content = Arrays.copyOfRange(body, headerEnd + 4, end);
            if (headerValue(headers, "name") != null) {
                parts.put(headerValue(headers, "name"), part);
            }
            pos = end + 2;
        }
        return parts;
    }

    private static String headerValue(String headers, String key) {
        Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
