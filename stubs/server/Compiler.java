package server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the server stand-in, not app code. Compiles a LaTeX project written to a work folder with the TeX installed on this machine, and
 * turns the log into the answer the app reads as GeneratePdfResult: status, file, size, log and
 * errors [{file, items [{lineNumber, messages, type}]}].
 */
final class Compiler {

    /** The app waits 60 s for the answer, so all runs of one compile must end before. */
    private static final long DEADLINE_MS = 50_000;

    private static final Pattern CONTEXT = Pattern.compile("^l\\.(\\d+) (.*)$");
    private static final Pattern WARNING = Pattern.compile("^(?:LaTeX|Package (\\S+)|Class (\\S+)|LaTeX (Font)) Warning: (.*)$");
    private static final Pattern INPUT_LINE = Pattern.compile("on input line (\\d+)");
    private static final Pattern BAD_BOX = Pattern.compile("^(?:Overfull|Underfull) \\\\[hv]box.*?(?:lines? (\\d+))?(?:--\\d+)?$");

    private Compiler() {
    }

    /**
     * Runs the engine of type (1 pdflatex, 2 xelatex, 3 lualatex) on main, then bibtex (bibType 1)
     * or biber (bibType 2) when the project has bibliography files and the run asked for them,
     * then the engine again. On success the PDF is moved to outDir under a new unique name.
     */
    static Map<String, Object> compile(Path workDir, String main, int type, int bibType, boolean hasBib, Path outDir)
            throws IOException, InterruptedException {
        String engine = type == 2 ? "xelatex" : type == 3 ? "lualatex" : "pdflatex";
        String job = main.substring(main.lastIndexOf('/') + 1).replaceAll("\\.tex$", "");
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("status", Server.NOK);
        result.put("errors", new ArrayList<>());
        if (!onPath(engine)) {
            result.put("log", engine + " is not installed on this server.");
            return result;
        }
        long deadline = System.currentTimeMillis() + DEADLINE_MS;
        // Errors stay in TeX's "! message" form, the lines the app's log view marks.
        int exit = run(workDir, deadline, engine, "-interaction=nonstopmode", main);
        Path logFile = workDir.resolve(job + ".log");
        String bibLog = null;
        if (hasBib) {
            String bibTool = null;
            if (bibType == 2 && Files.exists(workDir.resolve(job + ".bcf"))) {
                bibTool = "biber";
            } else if (bibType != 2 && read(workDir.resolve(job + ".aux")).contains("\\bibdata")) {
                bibTool = "bibtex";
            }
            if (bibTool != null) {
                if (!onPath(bibTool)) {
                    result.put("log", bibTool + " is not installed on this server.");
                    return result;
                }
                if (run(workDir, deadline, bibTool, job) != 0) {
                    bibLog = read(workDir.resolve(job + ".blg"));
                }
                run(workDir, deadline, engine, "-interaction=nonstopmode", main);
                exit = run(workDir, deadline, engine, "-interaction=nonstopmode", main);
            }
        } else if (read(logFile).contains("Rerun to get")) {
            exit = run(workDir, deadline, engine, "-interaction=nonstopmode", main);
        }
        String log = read(logFile);
        if (bibLog != null) {
            log += "\n" + bibLog;
        }
        result.put("log", log);
        result.put("errors", parse(log));
        Path pdf = workDir.resolve(job + ".pdf");
        if (exit == 0 && Files.exists(pdf)) {
            String name = UUID.randomUUID() + ".pdf";
            Files.move(pdf, outDir.resolve(name), StandardCopyOption.REPLACE_EXISTING);
            result.put("status", Server.OK);
            result.put("file", name);
            result.put("size", Files.size(outDir.resolve(name)));
        }
        return result;
    }

    /** Runs a command in dir without input; a run past the deadline is killed and counts as failed. */
    private static int run(Path dir, long deadline, String... command) throws IOException, InterruptedException {
        ProcessBuilder pb = new ProcessBuilder(command).directory(dir.toFile())
                .redirectInput(new File("/dev/null")).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD);
        // Keeps log lines unbroken, so file names and messages can be read from them.
        pb.environment().put("max_print_line", "10000");
        pb.environment().put("error_line", "254");
        pb.environment().put("half_error_line", "238");
        Process process = pb.start();
        if (!process.waitFor(Math.max(1, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) {
            process.destroyForcibly();
            return -1;
        }
        return process.exitValue();
    }

    private static boolean onPath(String command) {
        for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
            if (!dir.isEmpty() && Files.isExecutable(Path.of(dir, command))) {
                return true;
            }
        }
        return false;
    }

    private static String read(Path file) throws IOException {
        return Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
    }

    /**
     * Reads errors ("! message"), LaTeX, package and class warnings, and bad boxes (info) from a
     * TeX log. The file of a message is the innermost project file open at that point, named
     * relative to the project ("chapters/a.tex"), found by following the "(file" ... ")" nesting of
     * the log. Unknown lines are 0.
     */
    private static List<Map<String, Object>> parse(String log) {
        List<Map<String, Object>> errors = new ArrayList<>();
        String[] lines = log.split("\r?\n");
        Deque<String> open = new ArrayDeque<>();
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            Matcher m;
            if (line.startsWith("! ")) {
                String message = line.substring(2).trim();
                int lineNumber = 0;
                List<String> messages = new ArrayList<>();
                messages.add(message);
                // The context lines up to the next message belong to this error.
                int j = i + 1;
                for (; j < lines.length && j < i + 12; j++) {
                    if (lines[j].startsWith("! ")) {
                        break;
                    }
                    Matcher c = CONTEXT.matcher(lines[j]);
                    if (c.matches()) {
                        lineNumber = Integer.parseInt(c.group(1));
                        messages.add(lines[j].trim());
                        j++;
                        break;
                    } else if (lines[j].startsWith("*** ")) {
                        messages.add(lines[j].substring(4).trim());
                    }
                }
                i = j - 1;
                if (!message.startsWith("==> Fatal error occurred")) {
                    add(errors, currentFile(open), lineNumber, messages, "error");
                }
            } else if ((m = WARNING.matcher(line)).matches()) {
                String name = m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3);
                StringBuilder message = new StringBuilder(m.group(4).trim());
                while (name != null && i + 1 < lines.length && lines[i + 1].startsWith("(" + name + ")")) {
                    message.append(' ').append(lines[++i].substring(name.length() + 2).trim());
                }
                Matcher l = INPUT_LINE.matcher(message);
                int lineNumber = l.find() ? Integer.parseInt(l.group(1)) : 0;
                add(errors, currentFile(open), lineNumber, List.of(message.toString()), "warn");
            } else if ((m = BAD_BOX.matcher(line)).matches()) {
                int lineNumber = m.group(1) != null ? Integer.parseInt(m.group(1)) : 0;
                add(errors, currentFile(open), lineNumber, List.of(line.trim()), "info");
                // The box contents that follow, up to a blank line, are typeset text.
                while (i + 1 < lines.length && !lines[i + 1].isBlank()) {
                    i++;
                }
            } else {
                track(line, open);
            }
        }
        return errors;
    }

    /** Follows "(name" openings and ")" closings; a name that is no file is kept as "". */
    private static void track(String line, Deque<String> open) {
        for (int k = 0; k < line.length(); k++) {
            char ch = line.charAt(k);
            if (ch == '(') {
                int end = k + 1;
                while (end < line.length() && " ()\t".indexOf(line.charAt(end)) < 0) {
                    end++;
                }
                String token = line.substring(k + 1, end);
                open.push(token.matches("(\\./|/)?[^:]*\\.\\w+") ? token : "");
            } else if (ch == ')' && !open.isEmpty()) {
                open.pop();
            }
        }
    }

    private static String currentFile(Deque<String> open) {
        for (String name : open) {
            if (!name.isEmpty() && !name.startsWith("/")) {
                return name.startsWith("./") ? name.substring(2) : name;
            }
        }
        return null;
    }

    /** Groups by file; messages of one line share an item, which keeps the most severe type. */
    @SuppressWarnings("unchecked")
    private static void add(List<Map<String, Object>> errors, String file, int lineNumber, List<String> messages, String type) {
        Map<String, Object> error = null;
        for (Map<String, Object> e : errors) {
            if (file != null && file.equals(e.get("file"))) {
                error = e;
            }
        }
        if (error == null) {
            error = new LinkedHashMap<>();
            error.put("file", file);
            error.put("items", new ArrayList<Map<String, Object>>());
            errors.add(error);
        }
        List<Map<String, Object>> items = (List<Map<String, Object>>) error.get("items");
        for (Map<String, Object> item : items) {
            if ((int) item.get("lineNumber") == lineNumber) {
                List<String> known = (List<String>) item.get("messages");
                for (String message : messages) {
                    if (!known.contains(message)) {
                        known.add(message);
                    }
                }
                if (severity(type) > severity((String) item.get("type"))) {
                    item.put("type", type);
                }
                return;
            }
        }
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("lineNumber", lineNumber);
        item.put("messages", new ArrayList<>(messages));
        item.put("type", type);
        items.add(item);
    }

    private static int severity(String type) {
        return "error".equals(type) ? 2 : "warn".equals(type) ? 1 : 0;
    }
}
