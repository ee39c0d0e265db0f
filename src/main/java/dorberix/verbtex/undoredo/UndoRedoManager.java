/*
 * Replays edits recorded in an EditHistory against a TextView's editable text: undo takes the
 * previous item and swaps its after text back to its before text, while redo takes the next item
 * and applies the reverse swap. Both then strip underline spans and put the cursor after the
 * inserted text, and any exception is logged rather than thrown.
 */
package dorberix.verbtex.undoredo;

import android.text.Editable;
import android.text.Selection;
import android.text.style.UnderlineSpan;
import android.widget.TextView;

import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;

public class UndoRedoManager {

    private static final ILogger logger = LogManager.getLogger();

    private final TextView textView;

    private final EditHistory editHistory;

    public UndoRedoManager(TextView textView, int maxHistorySize) {
        this.textView = textView;
        editHistory = new EditHistory(maxHistorySize);
    }

    public EditHistory getEditHistory() {
        return editHistory;
    }

    public void undo() {
        EditItem item;
        try {
            item = this.editHistory.getPrevious();
            if (item == null) {
                return;
            }

            int start = item.getStart();
            Editable editable = textView.getEditableText();
            int after = 0;
            if (item.getAfter() != null) {
                after = item.getAfter().length();
            }
            // The replaced range is the after text's length from start. For example, start 5,
            // before "ab" and after "xyz" turns positions 5 to 8 into "ab" and leaves the cursor
            // at 7; a null after gives length 0, so nothing is removed.
            editable.replace(start, start + after, item.getBefore());

            // Remove the remaining spans
            UnderlineSpan remove[] = editable.getSpans(0, editable.length(), UnderlineSpan.class);
            for (UnderlineSpan span : remove) {
                editable.removeSpan(span);
            }

            int newStart = start;
            if (item.getBefore() != null) {
                newStart = start + item.getBefore().length();
            }
            Selection.setSelection(editable, newStart);

        } catch (Exception e) {
            logger.error(e, "[undo] Error.");
        }
    }

    public void redo() {
        EditItem item;
        try {
            item = this.editHistory.getNext();
            if (item == null) {
                return;
            }

            int start = item.getStart();
            Editable editable = textView.getEditableText();
            int before = 0;
            if (item.getBefore() != null) {
                before = item.getBefore().length();
            }
            // This mirrors undo: the before text's length from start is replaced by the after
            // text.
            editable.replace(start, start + before, item.getAfter());

            // Remove the remaining spans
            UnderlineSpan remove[] = editable.getSpans(0, editable.length(), UnderlineSpan.class);
            for (UnderlineSpan span : remove) {
                editable.removeSpan(span);
            }

            int newStart = start;
            if (item.getAfter() != null) {
                newStart = start + item.getAfter().length();
            }
            Selection.setSelection(editable, newStart);

        } catch (Exception e) {
            logger.error(e, "[redo] Error.");
        }
    }

}
