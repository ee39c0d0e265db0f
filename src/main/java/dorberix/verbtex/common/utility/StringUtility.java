package dorberix.verbtex.common.utility;

import java.util.List;

import dorberix.verbnox.parser.ParseItem;
import dorberix.verbtex.domain.Document;
import dorberix.verbtex.domain.ProjectBase;

public class StringUtility {

    /** Searching stops collecting matches once this many are found. */
    private static final int MAX_SEARCH_MATCHES = 500;
    private static final String UMLAUT_BASES = "aouAOU";
    private static final String UMLAUTS = "äöüÄÖÜ";

    /**
     * Removes leading and trailing slashes, e.g. "/a/b/" gives "a/b".
     */
    public static String trimSlash(String text) {
        if (text == null) {
            return null;
        }
        int start = 0;
        int end = text.length();
        while (start < end && text.charAt(start) == '/') {
            start++;
        }
        while (end > start && text.charAt(end - 1) == '/') {
            end--;
        }
        return text.substring(start, end);
    }

    /**
     * Number of spaces that indent the line containing index, counted up to index at most.
     */
    public static int getWhitespaceCount(String text, int index) {
        index = Math.min(index, text.length());
        int pos = text.lastIndexOf('\n', index - 1) + 1;
        int count = 0;
        while (pos < index && text.charAt(pos) == ' ') {
            count++;
            pos++;
        }
        return count;
    }

    /**
     * Turns the first letter of the item (or of its first argument, as in \"{a}) into its umlaut.
     */
    public static void replaceFirstUmlaut(ParseItem item) {
        if (item.value == null) {
            if (!item.reqArgs.isEmpty()) {
                replaceFirstUmlaut(item.reqArgs.get(0));
            }
            return;
        }
        if (!item.value.isEmpty()) {
            int index = UMLAUT_BASES.indexOf(item.value.charAt(0));
            if (index >= 0) {
                item.value = UMLAUTS.charAt(index) + item.value.substring(1);
            }
        }
    }

    /**
     * Finds the query, ignoring case, in the text of every document of the project.
     */
    public static SearchInFilesContainer searchInFiles(String query, ProjectBase project) {
        SearchInFilesContainer container = new SearchInFilesContainer();
        if (query.isEmpty()) {
            return container;
        }
        for (Document document : project.getDocuments()) {
            if (document.getText() == null) {
                continue;
            }
            SearchInFilesGroup group = new SearchInFilesGroup();
            group.document = document;
            String[] lines = document.getText().split(Constant.CHARACTER_NEWLINE, -1);
            for (int lineIndex = 0; lineIndex < lines.length; lineIndex++) {
                String line = lines[lineIndex];
                for (int i = 0; i + query.length() <= line.length(); i++) {
                    if (container.matchCount >= MAX_SEARCH_MATCHES) {
                        break;
                    }
                    if (line.regionMatches(true, i, query, 0, query.length())) {
                        SearchInFilesItem item = new SearchInFilesItem();
                        item.lineNumber = lineIndex + 1;
                        item.line = line;
                        item.indexFrom = i;
                        item.indexTo = i + query.length();
                        group.items.add(item);
                        container.matchCount++;
                        i += query.length() - 1;
                    }
                }
            }
            if (!group.items.isEmpty()) {
                container.group.add(group);
            }
        }
        return container;
    }

    /**
     * Builds the tree of the folders that hold the given relative file names. The root has the
     * name "".
     */
    public static FolderInfo buildFolderTree(List<String> fileNames) {
        FolderInfo root = new FolderInfo(Constant.CHARACTER_EMPTY);
        for (String fileName : fileNames) {
            String[] parts = trimSlash(fileName).split(Constant.CHARACTER_SEPARATOR);
            FolderInfo current = root;
            // The last part is the file name itself.
            for (int i = 0; i < parts.length - 1; i++) {
                if (parts[i].isEmpty()) {
                    continue;
                }
                FolderInfo next = null;
                for (FolderInfo child : current.getChildren()) {
                    if (child.getName().equals(parts[i])) {
                        next = child;
                        break;
                    }
                }
                if (next == null) {
                    next = new FolderInfo(parts[i]);
                    current.getChildren().add(next);
                }
                current = next;
            }
        }
        return root;
    }
}
