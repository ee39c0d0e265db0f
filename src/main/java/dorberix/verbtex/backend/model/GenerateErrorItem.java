/*
 * Holds one line-numbered diagnostic, its severity and its messages, as part of a file's error
 * list.
 */
package dorberix.verbtex.backend.model;

import java.util.ArrayList;
import java.util.List;

public class GenerateErrorItem {
    private final int lineNumber;
    private final List<String> messages;
    private final Type type;

    /**
     * The message list starts with exactly this one message, and getMessages returns that same
     * mutable list, so callers can append more messages for the same line.
     */
    public GenerateErrorItem(int lineNumber, String message, Type type) {
        this.lineNumber = lineNumber;
        this.messages = new ArrayList<>();
        this.messages.add(message);
        this.type = type;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public List<String> getMessages() {
        return messages;
    }

    public Type getType() {
        return type;
    }

    public enum Type {
        info,
        warn,
        error
    }
}
