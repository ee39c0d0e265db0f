package dorberix.verbtex.undoredo;

import java.util.ArrayList;
import java.util.List;

/**
 * Ordered list of EditItems with a position: items before it can be undone, items from it on can
 * be redone.
 */
public class EditHistory {

    private final int maxHistorySize;

    private final List<EditItem> items = new ArrayList<>();

    private int position = 0;

    public EditHistory(int maxHistorySize) {
        this.maxHistorySize = maxHistorySize;
    }

    /**
     * @return the latest applied item, or null if there is none or redo items are pending.
     */
    public EditItem getCurrent() {
        if (position == 0 || position < items.size()) {
            return null;
        }
        return items.get(position - 1);
    }

    /**
     * Drops the redo items, appends the item and removes the oldest items beyond the maximum size.
     */
    public void add(EditItem item) {
        while (items.size() > position) {
            items.remove(items.size() - 1);
        }
        items.add(item);
        while (items.size() > maxHistorySize) {
            items.remove(0);
        }
        position = items.size();
    }

    public void clear() {
        items.clear();
        position = 0;
    }

    /**
     * @return the item to undo, or null at the start of the history.
     */
    public EditItem getPrevious() {
        if (position == 0) {
            return null;
        }
        position--;
        return items.get(position);
    }

    /**
     * @return the item to redo, or null at the end of the history.
     */
    public EditItem getNext() {
        if (position >= items.size()) {
            return null;
        }
        return items.get(position++);
    }
}
