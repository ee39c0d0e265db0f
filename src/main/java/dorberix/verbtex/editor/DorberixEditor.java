/*
 * Turns an EditText into a TeX source editor with a line-number gutter, syntax highlighting, undo
 * and redo, auto-indent and a code completion pop-up. A text watcher records each edit into
 * UndoRedoManager and sets a dirty flag. The next onDraw reads that flag, or a change of visible
 * lines, and posts a delayed highlight job for just those lines. Loading text, undo and redo
 * detach the watcher first so their changes are not recorded as user edits. Each selection change
 * runs code completion: the backslash prefix before the cursor filters the sorted command list,
 * and accepting replaces that prefix. Settings are read from the default shared preferences, and
 * fling scrolling uses an OverScroller stepped from computeScroll.
 */
package dorberix.verbtex.editor;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Editable;
import android.text.Layout;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.OverScroller;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

import dorberix.verbnox.TexCommand;
import dorberix.verbnox.TexCommands;
import dorberix.verbnox.VerbnoxWrapper;
import dorberix.verbtex.R;
import dorberix.verbtex.VelaraApplication;
import dorberix.verbtex.backend.model.GenerateErrorItem;
import dorberix.verbtex.common.formatter.TextFormatter;
import dorberix.verbtex.common.formatter.TextIndexInformation;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.StringUtility;
import dorberix.verbtex.common.utility.ThemeUtility;
import dorberix.verbtex.common.utility.Validator;
import dorberix.verbtex.common.utility.VelaraUtility;
import dorberix.verbtex.domain.Document;
import dorberix.verbtex.undoredo.ActionType;
import dorberix.verbtex.undoredo.EditItem;
import dorberix.verbtex.undoredo.UndoRedoManager;

/**
 * Most drawing and pop-up work relies on getLayout(), so methods that need it return early while
 * it is still null (before the first layout pass).
 */
public class DorberixEditor extends AppCompatEditText {

    // ********************************************************************************************
    // Attributes
    // ********************************************************************************************

    private static final ILogger logger = LogManager.getLogger();

    /**
     * Capacity handed to the UndoRedoManager built in the constructor.
     */
    private static final int MAX_HISTORY_SIZE = 100;
    /**
     * Static, so every editor instance shares it; onDraw reads the canvas clip bounds into it
     * inside a synchronized block and copies top and bottom out before leaving.
     */
    private static final Rect syncRect = new Rect();
    /**
     * Null when the text came from setEditorText; the watcher only flags a document as modified
     * when one is set.
     */
    private Document document = null;

    private boolean isOnDrawHighlighting = true;     // is syntax highlighting enabled ?
    private int firstLinePrev = 0;                 // number of first visible line on editor during previous on draw
    private int lastLinePrev = 0;                  // number of last visible line on editor during previous on draw
    /**
     * Set by the watcher, setEditorDocument, setEditorText, undo and redo; only the posted
     * highlight runnable clears it, so each onDraw reposts the job until that runnable has run.
     */
    private boolean isDirtyByUserInput = false;    // if a syntax highlighting should be done because of user input

    /**
     * Applies the highlighting to a character range of this editor; it is called only from the
     * debounced runnable posted in onDraw.
     */
    private final TextFormatter formatter = new TextFormatter();

    /**
     * The most recently posted highlight job, kept so that the next onDraw can cancel it before
     * posting a new one.
     */
    private Runnable highlightRunnable;
    private static final long DEBOUNCE_DELAY_MS = 150;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that built
     * the view; the highlight runnable therefore runs on that thread, not on a background one.
     */
    private final Handler handler = new Handler();

    private int maxLineNumberPrev = 0;    // remember max line number of previous on draw, used to know
    // when to reset left padding of total line number area
    private boolean isUpdatePadding = false;  // is update left padding needed
    private boolean isShowLineNumbers = true;

    private final Paint lineNumberPaint;    // paint object that will be used to draw line number and vertical divider line
    private float fontSize = 12;            // font size in SP
    /**
     * Starts from the 12 sp default and is overwritten in the constructor and in setTextSize; it
     * sets the gutter text size and the height of the error mark.
     */
    float lineFontSizeSp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, fontSize, getResources()
            .getDisplayMetrics()); // line number font size in SP
    float margin2Dip = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());  // space between divider line and left side
    float margin4Dip = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());  // right padding for line number area
    float margin6Dip = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());  // left padding for line number area, if line numbers should not be shown
    float margin8Dip = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());  // left padding for line number area
    /**
     * Maps each layout (visual) line index to its logical line number, so wrapped lines share a
     * number; it is rebuilt on every onDraw that shows line numbers.
     */
    private final Hashtable<Integer, Integer> lineNumbersMap = new Hashtable<>(); // hashtable used to remember the line number for each visible line

    /**
     * Sorted case-insensitively by the constructor; startCodeCompletion filters it with a
     * case-sensitive prefix match.
     */
    private List<TexCommand> commands = new ArrayList<>();    // list of all TeX commands --> used for code completion

    private final int MAX_CODE_COMPLETION_HEIGHT_DP = 145;    // max height of the view for code completion pop up
    private final int MAX_CODE_COMPLETION_WIDTH_DP = 210;     // max width of the view for code completion pop up

    /**
     * Drives fling scrolling; fling starts it and computeScroll advances it frame by frame.
     */
    private final OverScroller scroller;
    private final GestureDetector gestureDetector;

    /**
     * Created in the constructor with MAX_HISTORY_SIZE; the watcher appends to and merges into its
     * edit history, while undo and redo replay it.
     */
    private UndoRedoManager undoRedoManager = null;
    /**
     * Starts empty so the error loop in onDraw has nothing to mark; setErrors replaces the array,
     * and onDraw iterates it without a null check.
     */
    private GenerateErrorItem[] errorItems = new GenerateErrorItem[0];
    protected boolean isTextChanged = false;        // flag to know if there was a text change
    /**
     * Once set, onDraw skips syntax highlighting and onSelectionChanged never starts code
     * completion.
     */
    private boolean isDialogEditor = false;
    /**
     * Built anew by each startCodeCompletion call that finds candidates; the next, previous and
     * accept methods assume it is already set.
     */
    private CodeCompletionAdapter codeCompletionAdapter = null;

    /**
     * Watches for text changes, records them for undo and redo and marks the text for syntax highlighting.
     */
    private final TextWatcherContainer textWatcher = new TextWatcherContainer() {

        // Toggled through setAutoIndentEnabled on the editor, which reads the preference; the
        // declared TextWatcherContainer type is what makes this setter reachable from outside the
        // anonymous class.
        private boolean isAutoIndentEnabled = true;

        @Override
        public void setAutoIndentEnabled(boolean isEnabled) {
            isAutoIndentEnabled = isEnabled;
        }

        /**
         * Inserts auto indentation, as needed, and marks the text as changed.
         *
         * @param s The changed text.
         */
        @Override
        public void afterTextChanged(final Editable s) {
            // Acts only when the inserted text ends in a newline and the change is not at offset
            // 0. The inserted text is afterChange and its start is index, both captured in
            // onTextChanged.
            if (isAutoIndentEnabled && afterChange.toString().endsWith("\n") && index > 0) {
                // The count returned by the helper for the position of the change becomes the
                // number of spaces placed after the new newline.
                int whiteSpaceCount = StringUtility.getWhitespaceCount(s.toString(), index);
                if (whiteSpaceCount > 0) {
                    StringBuilder whiteSpaces = new StringBuilder();
                    whiteSpaces.append("\n");
                    for (int i = 0; i < whiteSpaceCount; i++) {
                        whiteSpaces.append(" ");
                    }
                    // Replaces just the trailing newline, for example Enter at offset 20 replaces
                    // range 20 to 21 with a newline plus the spaces. This replace fires the
                    // watcher again, but the new text ends in a space, so it does not indent a
                    // second time; the nested call also records the indentation as its own undo
                    // step.
                    s.replace(index + afterChange.toString().length() - 1, index + afterChange.toString().length(), whiteSpaces.toString());
                }
            }

            // mark the text as changed and modify the document
            isTextChanged = true;
            // The editor-level flag is set on every change, while the document is marked modified
            // only when one is attached.
            if (document != null) {
                document.setModified(true);
            }

            // syntax highlighting
            if (isSyntaxHighlightingEnabled()) {
                // This reads the preference each time rather than isOnDrawHighlighting; onDraw
                // still needs that field to be true before it highlights.
                setDirtyByUserInput();
            }
        }

        // The text about to be replaced, captured in beforeTextChanged; together with afterChange
        // it decides the action type and forms each EditItem.
        private CharSequence beforeChange;
        private CharSequence afterChange;
        // Start offset of the latest change, reused by afterTextChanged to find the inserted
        // newline.
        private int index = 0;
        // These three fields remember the previous edit so makeBatch can decide whether the next
        // keystroke extends it. lastActionEnd is the offset a continuing edit must start from.
        private ActionType lastActionType = ActionType.NONE;
        private long lastActionTime = 0;
        private int lastActionEnd = -1;

        @Override
        public void beforeTextChanged(final CharSequence s, int start, int count, int after) {
            // The count characters from start are the ones that will be removed, so this is the
            // replaced text; it is empty for a pure insertion.
            beforeChange = s.subSequence(start, count + start);
        }

        @Override
        public void onTextChanged(final CharSequence s, int start, int count, int after) {
            // The parameter named after here holds the number of newly inserted characters, so
            // this slices exactly the new text; it is empty for a pure deletion.
            afterChange = s.subSequence(start, after + start);
            index = start;
            // Runs for every change, including the nested replace made by auto-indent.
            makeBatch(start);
        }

        // Either merges the edit into the current history item or appends a new one. Typing 'a' at
        // 5 sets lastActionEnd to 6, so typing 'b' at 6 within a second is appended to the same
        // item. Backspace at 10 sets it to 10, and the next backspace at 9 matches because 9 + 1 =
        // 10, so the item grows to the left.
        private void makeBatch(int start) {
            try {
                ActionType currentActionType = getActionType();
                // May be null when the history is empty or after it was cleared; merging then
                // cannot happen and a new item is added.
                EditItem last = undoRedoManager.getEditHistory().getCurrent();

                // if time is between 1sec. group edits at the adjoining position, except insert after delete or vice versa
                // if operation is PASTE, always create new EditItem
                if (lastActionType == currentActionType &&
                        ActionType.PASTE != currentActionType &&
                        (System.currentTimeMillis() - lastActionTime) <= 1000 &&
                        (currentActionType == ActionType.DELETE ? start + beforeChange.length() : start) == lastActionEnd &&
                        last != null) {

                    // Deletions grow backwards: the item start moves to the new offset and the
                    // removed character is prepended. A forward delete at a fixed offset never
                    // matches, since start + 1 differs from the stored start.
                    if (currentActionType == ActionType.DELETE) {
                        last.setStart(start);
                        last.setBefore(TextUtils.concat(beforeChange, last.getBefore()));
                    } else {
                        // Insertions grow forwards by appending the newly typed text to the item's
                        // after text.
                        last.setAfter(TextUtils.concat(last.getAfter(), afterChange));
                    }

                } else {
                    // The history decides what happens beyond MAX_HISTORY_SIZE items.
                    undoRedoManager.getEditHistory().add(new EditItem(start, beforeChange, afterChange));
                }

                lastActionType = currentActionType;
                // After an insertion the next matching insert starts where the new text ends; for
                // delete and replace the boundary is the change start.
                lastActionEnd = currentActionType == ActionType.INSERT ? start + afterChange.length() : start;
                lastActionTime = System.currentTimeMillis();

            } catch (Exception e) {
                logger.error(e, "Could not create batch for undo and redo.");
            }
        }

        // Removal alone is DELETE and insertion alone is INSERT. Any change that both removes and
        // inserts, or does neither, is reported as PASTE and so is never merged.
        private ActionType getActionType() {
            if (!TextUtils.isEmpty(beforeChange) && TextUtils.isEmpty(afterChange)) {
                return ActionType.DELETE;
            } else if (TextUtils.isEmpty(beforeChange) && !TextUtils.isEmpty(afterChange)) {
                return ActionType.INSERT;
            }
            return ActionType.PASTE;
        }
    };

    /**
     * True after any watched change since the last setTextChanged(false); loading, undo and redo
     * run with the watcher detached and leave it unchanged.
     */
    public boolean isTextChanged() {
        return isTextChanged;
    }

    public void setTextChanged(boolean isTextChanged) {
        this.isTextChanged = isTextChanged;
    }

    /**
     * Field initialisers (paint margins, handler, watcher) have run by the time this body starts,
     * so getResources is already usable.
     */
    public DorberixEditor(Context context, AttributeSet attrs) {
        super(context, attrs);

        undoRedoManager = new UndoRedoManager(this, MAX_HISTORY_SIZE);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The stored font size is used only for the gutter paint here; setTextSize later
        // recomputes it as three quarters of the editor text size.
        fontSize = prefs.getFloat("prefFontSize", Constant.DEFAULT_FONTSIZE);
        lineFontSizeSp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, fontSize, getResources()
                .getDisplayMetrics());
        // A stored family of 0 selects the default typeface; any other value, or a missing entry,
        // selects monospace.
        if (prefs.getInt("prefFontFamily", 1) == 0) {
            this.setTypeface(Typeface.DEFAULT);
        } else {
            this.setTypeface(Typeface.MONOSPACE);
        }

        // Monospace is used so that the space padding in onDraw right-aligns the numbers.
        lineNumberPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        lineNumberPaint.setTextSize(lineFontSizeSp);
        lineNumberPaint.setTypeface(Typeface.MONOSPACE);
        lineNumberPaint.setStrokeWidth(1);
        lineNumberPaint.setColor(Color.rgb(170, 170, 170));

        // Both calls read preferences now. setShowLineNumbers sees a null layout here and sizes
        // the gutter for a three-digit number.
        setSyntaxHighlighting();
        setShowLineNumbers();

        // Uses the command list from the native wrapper when it is loaded, otherwise the static
        // array.
        if (VerbnoxWrapper.isLoaded) {
            commands = VerbnoxWrapper.getInstance().getTexCmds();
        } else {
            // Arrays.asList writes through to the array, so the sort below reorders
            // TexCommands.commands itself.
            commands = Arrays.asList(TexCommands.commands);
        }

        // The sort only orders the pop-up entries; matching later is case-sensitive.
        Collections.sort(commands, new Comparator<TexCommand>() {
            @Override
            public int compare(TexCommand t1, TexCommand t2) {
                return t1.getCommand().compareToIgnoreCase(t2.getCommand());
            }
        });

        // scroller
        scroller = new OverScroller(context);

        // gesture detector
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                if (!scroller.isFinished())
                    scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                fling((int) -velocityY);
                return true;
            }
        });

        // Overscroll effects appear only when the content is taller than the view.
        setOverScrollMode(OVER_SCROLL_IF_CONTENT_SCROLLS);
    }

    /**
     * Receives the already negated fling velocity; scrolling is limited to 0 through range minus
     * height, and a negative limit is raised to 0 for text shorter than the view.
     */
    private void fling(int velocityY) {
        int scrollY = getScrollY();
        int maxScroll = computeVerticalScrollRange() - getHeight();
        scroller.fling(0, scrollY, 0, velocityY, 0, 0, 0, Math.max(0, maxScroll));
        postInvalidateOnAnimation();
    }

    /**
     * Called by the framework on each frame; while the scroller is still running it moves the view
     * and requests another frame, which keeps the fling going.
     */
    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(0, scroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    /**
     * The gesture detector sees every event for fling and for stopping it on touch down, but the
     * event is still passed to super so cursor placement and selection work as before.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        // Reports the click on finger-up so accessibility services see it.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            performClick();
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * The gutter uses three quarters of the text size, for example 16 sp text gives 12 sp numbers;
     * isUpdatePadding makes the next onDraw recompute the left padding.
     */
    @Override
    public void setTextSize(int unit, float size) {
        lineFontSizeSp = TypedValue.applyDimension(unit, size - (size / 4), getResources().getDisplayMetrics());
        lineNumberPaint.setTextSize(lineFontSizeSp);
        isUpdatePadding = true;
        super.setTextSize(unit, size);
    }

    /**
     * One-way switch; there is no call that clears it.
     */
    public void setDialogEditor() {
        isDialogEditor = true;
    }

    /**
     * Only caches the preference for onDraw; the watcher reads the same preference again on each
     * change.
     */
    public void setSyntaxHighlighting() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        isOnDrawHighlighting = preferences.getBoolean("prefEnableSyntaxHighlighting", true);
    }

    /**
     * Hidden numbers leave a small fixed left margin. Shown numbers get a margin as wide as the
     * largest number plus the divider and 8 dp. Either way onDraw rechecks the padding on its next
     * pass.
     */
    public void setShowLineNumbers() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        isShowLineNumbers = preferences.getBoolean("prefEnableLineNumbers", true);
        if (!isShowLineNumbers) {
            setPadding((int) margin6Dip, 0, (int) margin4Dip, 0);
            isUpdatePadding = true;
        } else {
            // Returns -1 before layout, and then a three-digit width is reserved so the padding
            // does not jump for short texts.
            int lastLineNumber = getLastLineNumber();
            float paddingLeft;
            if (lastLineNumber == -1) {// if unknown, just use "100"
                paddingLeft = lineNumberPaint.measureText("100" + "|") + margin8Dip;
            } else {
                paddingLeft = lineNumberPaint.measureText(lastLineNumber + "|") + margin8Dip;
            }
            setPadding((int) paddingLeft, 0, (int) margin4Dip, 0);
            isUpdatePadding = true;
        }
    }

    /**
     * Reads the auto-indent preference and passes it to the watcher; until this is called,
     * indentation stays on.
     */
    public void setAutoIndentEnabled() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        boolean enabled = preferences.getBoolean("prefEnableAutoIndent", true);
        textWatcher.setAutoIndentEnabled(enabled);
    }

    /**
     * The array must not be null, since onDraw loops over it directly; line numbers in it are
     * compared with the 1-based logical numbers of the gutter.
     */
    public void setErrors(GenerateErrorItem[] errors) {
        errorItems = errors;
    }

    /**
     * Counts logical lines by walking the layout lines and advancing after each one that contains
     * a newline. For "a\nb" the lines "a\n" and "b" give 2; for "a\n" the trailing empty layout
     * line also gives 2. It returns -1 without a layout.
     */
    private int getLastLineNumber() {
        String content = getText().toString();
        Layout layout = getLayout();
        if (layout == null) {
            return -1;
        }

        int lineCount = layout.getLineCount();
        int lineNumber = 1, lineNumberPrev = 0;
        for (int i = 0; i < lineCount; i++) {
            try {
                // A substring failure means text and layout disagree, and the count reached so far
                // is returned.
                String line = content.substring(layout.getLineStart(i), layout.getLineEnd(i));
                if (line.contains(Constant.CHARACTER_NEWLINE)) {
                    lineNumberPrev = lineNumber;
                    lineNumber++;
                } else {
                    lineNumberPrev = lineNumber;
                }
            } catch (Exception ex) {
                return lineNumber;
            }
        }
        // This holds the logical number of the last layout line that was examined, which is the
        // highest line number in the text.
        return lineNumberPrev;
    }

    /**
     * Draws the text first, then optionally schedules highlighting and paints the gutter over the
     * left padding; it returns early when both features are off or there is no layout.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        // if not enabled, just return super.onDraw()
        if (!(isShowLineNumbers || isOnDrawHighlighting)) {
            return;
        }

        // return if unable to retrieve layout
        Layout layout = getLayout();
        if (layout == null) {
            return;
        }

        // Highlighting is skipped for dialog editors and when the preference is off.
        if (isOnDrawHighlighting && !isDialogEditor) {

            int firstLineNumberToDraw = getScrollY();
            int lastLineNumberToDraw = getScrollY() + getHeight();
            // Starts one layout line above the first visible line, when there is one, so text
            // scrolled just past the top edge is included.
            int firstLine = layout.getLineForVertical(firstLineNumberToDraw) > 0 ? layout.getLineForVertical(firstLineNumberToDraw) - 1 : layout.getLineForVertical(firstLineNumberToDraw);
            int lastLine = layout.getLineForVertical(lastLineNumberToDraw);

            // A new job is scheduled only when the visible line range moved or the text was
            // flagged dirty, so a plain redraw does no formatting work.
            if (firstLinePrev != firstLine || lastLinePrev != lastLine || isDirtyByUserInput) {

                firstLinePrev = firstLine;
                lastLinePrev = lastLine;

                // The range goes from the start of firstLine to one character before the end of
                // lastLine, with both ends raised to at least 0.
                int start = layout.getLineStart(firstLine);
                if (start < 0) {
                    start = 0;
                }
                int end = layout.getLineEnd(lastLine) - 1;
                if (end < 0) {
                    end = 0;
                }

                final int highlightStart = start;
                final int highlightEnd = end;

                // Cancels a job that has not run yet, so rapid typing or scrolling within 150 ms
                // leads to a single format of the final range.
                handler.removeCallbacks(highlightRunnable);

                // Formats only the captured character range, then clears the dirty flag.
                highlightRunnable = () -> {
                    TextIndexInformation textIndexInformation = new TextIndexInformation(highlightStart, highlightEnd);
                    formatter.formatText(this, textIndexInformation);
                    isDirtyByUserInput = false; // changes were processed, reset flag
                };
                handler.postDelayed(highlightRunnable, DEBOUNCE_DELAY_MS);
            }
        }

        // Gutter drawing is limited to the clip rectangle, which is in scrolled content
        // coordinates.
        if (isShowLineNumbers) {

            // get the start of the visible rectangle (= scrollX,scrollY)
            int top, bottom;
            // Returns without drawing numbers when the clip is empty; the padding update at the
            // end of this block is skipped too.
            synchronized (syncRect) {
                if (!canvas.getClipBounds(syncRect)) {
                    return;
                }
                top = syncRect.top;
                bottom = syncRect.bottom;
            }

            // get the height of the editable text
            int lineCount = layout.getLineCount();
            // The top of the line past the last one equals the total text height; the bottom is
            // clipped to it so no numbers are drawn under the text.
            int textHeight = layout.getLineTop(lineCount);

            // restrict the rectangle to only the visible part covered by our editable text
            if (top <= 0) {
                top = 0;
            }
            if (bottom > textHeight) {
                bottom = textHeight;
            }

            // get full text content (only needed to count the line numbers of total lines
            String content = getText().toString();

            // The map is rebuilt for every layout line, not just visible ones, since a logical
            // number depends on all the newlines before it.
            lineNumbersMap.clear();

            int lineNumber = 1;
            int lineNumberMax = 0;
            for (int i = 0; i < lineCount; i++) {

                // A line's number is stored before the increment, so a wrapped continuation line
                // gets the same number as its first layout line.
                lineNumbersMap.put(i, lineNumber);

                try {
                    String line = content.substring(layout.getLineStart(i), layout.getLineEnd(i));
                    // After the loop this holds the largest logical line number, which fixes the
                    // gutter width and alignment.
                    lineNumberMax = lineNumber;
                    if (line.contains(Constant.CHARACTER_NEWLINE)) {
                        lineNumber++;
                    }
                } catch (Exception ex) {
                    // A substring failure ends the scan; lines after it get no number.
                    lineNumberMax = lineNumber;
                    break;
                }
            }
            lineNumber = lineNumberMax;

            // Layout lines are converted from the clipped pixel range; endLine is exclusive, hence
            // the +1.
            int startLine = layout.getLineForVertical(top);
            int endLine = layout.getLineForVertical(bottom) + 1;

            // draw textview divider line
            float dividerPosition = lineNumberPaint.measureText(lineNumber + "|");
            // The divider sits just past the width of the widest number plus a bar character, so
            // its place depends on the digit count of the last line.
            canvas.drawLine(dividerPosition + margin2Dip, top, dividerPosition + margin2Dip, bottom, lineNumberPaint);

            // Tracks the number drawn last, so only the first layout line of a wrapped logical
            // line is labelled.
            int lineNumberDrawn = -1;
            // draw letters for the visible part only
            for (int i = startLine; i < endLine; i++) {

                // draw letter
                if (lineNumbersMap.containsKey(i)) {
                    // The text baseline of this layout line, used as the y coordinate for its
                    // number and error mark.
                    float indentLeft = layout.getLineBaseline(i);

                    // draw the text
                    int matchedLineNumber = lineNumbersMap.get(i);
                    String lineNumberStr = "" + matchedLineNumber;
                    if (matchedLineNumber != lineNumberDrawn) {
                        float lineIndentLeft = margin4Dip;

                        // The original colour is kept so the error colour does not carry over to
                        // later lines.
                        int colorStart = lineNumberPaint.getColor();
                        for (GenerateErrorItem errorItem : errorItems) {
                            // Each error on this line draws an orange mark on the divider, from a
                            // quarter of the font size below the baseline up to one text height
                            // above it. The orange also stays set for the number drawn below.
                            if (errorItem.getLineNumber() == matchedLineNumber) {
                                // the line is in error --> indicate this in the editor
                                lineNumberPaint.setColor(Color.rgb(255, 127, 0));
                                canvas.drawLine(dividerPosition + margin2Dip, indentLeft + (lineFontSizeSp / 4), dividerPosition + margin2Dip, indentLeft - lineNumberPaint.getTextSize(), lineNumberPaint);
                            }
                        }
                        // add whitespaces for right alignment
                        String whiteSpace = "";
                        // Adds one space per missing digit, for example "7" with 120 lines becomes
                        // two spaces plus "7"; this right-aligns because the paint is monospace.
                        for (int j = 0; j < ("" + lineNumber).length() - lineNumberStr.length(); j++) {
                            whiteSpace += " ";
                        }
                        canvas.drawText(whiteSpace + matchedLineNumber, lineIndentLeft, indentLeft, lineNumberPaint);
                        lineNumberPaint.setColor(colorStart);
                    }
                    lineNumberDrawn = lineNumbersMap.get(i);
                }
            }

            // adjust max line number length if necessary (for max line indent)
            if (maxLineNumberPrev == lineNumber && !isUpdatePadding) {
                return;
            } else {
                float paddingLeft = dividerPosition + margin8Dip;
                // adjust left padding
                setPadding((int) paddingLeft, 0, (int) margin4Dip, 0);
                maxLineNumberPrev = lineNumber;
                isUpdatePadding = false;
            }
        }
    }

    /**
     * Unlike onDraw, which uses the field cached by setSyntaxHighlighting, this reads the
     * preference on every call.
     */
    private boolean isSyntaxHighlightingEnabled() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(VelaraApplication.getAppContext());
        return prefs.getBoolean("prefEnableSyntaxHighlighting", true);
    }

    /**
     * The watcher is removed before setText and added back last, so loading the document is not
     * recorded as an edit and does not mark it modified; clearing the history keeps undo from
     * reaching the previous text.
     */
    public void setEditorDocument(Document document) {
        removeTextChangedListener(textWatcher);
        this.document = document;
        setText(document.getText());
        requestFocus();
        setSelection(0);
        setShowLineNumbers();
        if (isSyntaxHighlightingEnabled()) {
            setDirtyByUserInput();
        }
        undoRedoManager.getEditHistory().clear();
        addTextChangedListener(textWatcher);
    }

    /**
     * Same sequence as setEditorDocument, but it detaches any document, so later edits mark no
     * document as modified.
     */
    public void setEditorText(String text) {
        removeTextChangedListener(textWatcher);
        document = null;
        setText(text);
        requestFocus();
        setSelection(0);
        setShowLineNumbers();
        if (isSyntaxHighlightingEnabled()) {
            setDirtyByUserInput();
        }
        undoRedoManager.getEditHistory().clear();
        addTextChangedListener(textWatcher);
    }

    /**
     * Only sets the flag; highlighting happens on the next onDraw after the view is redrawn.
     */
    public void setDirtyByUserInput() {
        isDirtyByUserInput = true;
    }

    /**
     * Fires on every cursor move, including those made by typing, so the pop-up is rebuilt or
     * hidden for each keystroke when the conditions below hold.
     */
    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);

        // if pro version and enabled in preferences and TeX editor, start code completion
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        boolean isEnabled = preferences.getBoolean("prefEnableCodeCompletion", true);
        if (Validator.isProVersion() && isEnabled && VelaraUtility.isVerbTeX() && !isDialogEditor) {
            startCodeCompletion(selStart);
        }
    }

    /**
     * Vertical scrolling hides the pop-up, since its margins were computed for the old scroll
     * position.
     */
    @Override
    protected void onScrollChanged(int horizontal, int vertical, int oldHorizontal, int oldVertical) {
        super.onScrollChanged(horizontal, vertical, oldHorizontal, oldVertical);
        if (vertical != oldVertical) {
            hideCodeCompletion();
        }
    }

    /**
     * Safe to call when the host is not an Activity or has no pop-up view; it then does nothing.
     */
    public void hideCodeCompletion() {
        Activity activity = getActivity(getContext());
        if (activity != null) {
            View viewCodeCompletion = activity.findViewById(R.id.llCodeCompletion);
            if (viewCodeCompletion != null) {
                viewCodeCompletion.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Unlike hideCodeCompletion, this assumes an Activity host that contains the pop-up view.
     */
    public boolean isCodeCompletionActive() {
        View viewCodeCompletion = getActivity(getContext()).findViewById(R.id.llCodeCompletion);
        return viewCodeCompletion.getVisibility() == View.VISIBLE;
    }

    /**
     * Unwraps ContextWrapper layers until an Activity is found; it returns null when the chain
     * ends without one.
     */
    private Activity getActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Both navigation methods require that startCodeCompletion has already created the adapter.
     */
    public void nextSelectionCodeCompletion() {
        setSelectionCodeCompletion(codeCompletionAdapter.getNextSelectionIndex());
    }

    public void prevSelectionCodeCompletion() {
        setSelectionCodeCompletion(codeCompletionAdapter.getPrevSelectionIndex());
    }

    /**
     * Replaces the typed command prefix with the adapter's selected command and places the cursor
     * after it. For "\se" with "\section" chosen and no letters after the cursor, the three
     * characters are replaced and the cursor ends after "\section". The pop-up is hidden in every
     * case, even when an exception occurs.
     */
    public void acceptSelectionCodeCompletion() {
        Layout layout = getLayout();

        if (layout == null) {
            return;
        }

        try {
            int line = 0;

            // get the cursor position (starting with 0)
            int cursorPos = getSelectionStart();
            line = layout.getLineForOffset(cursorPos);

            // get the text before and after the cursor on same line
            String textBefore = getCommandPrefixInLine(layout, line, cursorPos);
            // The first suffix accepts the wider suffix character set and is used only by the
            // begin/end handling; the plain replace below asks again for letters alone.
            String textAfter = getCommandSuffixInLine(layout, line, cursorPos, false);

            // No valid backslash prefix before the cursor leaves the text unchanged.
            if (textBefore == null) {
                return;
            }

            TexCommand texCommand = codeCompletionAdapter.getTexCommand();
            Editable editable = getText();

            if (editable == null) {
                return;
            }

            // Begin and end environments are fully handled there; ordinary commands fall through
            // to the replace below.
            if (!handleBeginEndSection(texCommand, editable, cursorPos, textBefore, textAfter)) {
                // get the text after the cursor -> only letters are allowed
                textAfter = getCommandSuffixInLine(layout, line, cursorPos, true);

                // verify if text before + text after is already same as a command (e.g. \\ or \i), then only set cursor to the end
                if (textAfter != null && texCommand.getCommand().equals(textBefore + textAfter)) {
                    // If prefix plus trailing letters already spell the command, nothing is
                    // replaced and the cursor just moves past the letters.
                    setSelection(cursorPos + textAfter.length());
                } else if (textAfter != null) {
                    // Trailing letters are replaced together with the prefix so that, for example,
                    // "\sec|xyz" does not keep the stray letters.
                    editable.replace(cursorPos - textBefore.length(), cursorPos + textAfter.length(), texCommand.getCommand());
                    setSelection(cursorPos - textBefore.length() + texCommand.getCommand().length());
                } else {
                    editable.replace(cursorPos - textBefore.length(), cursorPos, texCommand.getCommand());
                    setSelection(cursorPos - textBefore.length() + texCommand.getCommand().length());
                }
            }

        } catch (Exception ex) {
            logger.error(ex, "Could not accept code completion");
        } finally {
            hideCodeCompletion();
        }
    }

    /**
     * Handle /begin{xyz} and /end{xyz} sections.
     *
     * @param texCommand    The selected TeX command.
     * @param editable      The editor text.
     * @param cursorPos     The current cursor position.
     * @param textBefore    The text before the cursor position.
     * @param textAfter     The text after the cursor position.
     * @return If this method handled this begin / end section.
     */
    private boolean handleBeginEndSection(TexCommand texCommand, Editable editable, int cursorPos, String textBefore, String textAfter) {

        // if \begin{environmentName}
        if (texCommand.getCommand().startsWith("\\begin") && texCommand.getCommand().contains("{") && texCommand.getCommand().contains("}")) {
            // The environment name is the text between the first '{' and the first '}', for
            // example "itemize" from "\begin{itemize}".
            String environmentName = texCommand.getCommand().substring(texCommand.getCommand().indexOf("{") + 1, texCommand.getCommand().indexOf("}"));

            // The indentation reused on the generated lines is the count the helper gives for the
            // cursor position.
            int whiteSpaceCount = StringUtility.getWhitespaceCount(editable.toString(), cursorPos);
            StringBuilder whiteSpaces = new StringBuilder();
            if (whiteSpaceCount > 0) {
                for (int i = 0; i < whiteSpaceCount; i++) {
                    whiteSpaces.append(" ");
                }
            }

            // add a new line and the white space
            boolean isEnabled = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("prefEnableAutoIndent", true);
            // Cursor offset past the command: without auto-indent it is the newline, giving 1 plus
            // the indentation.
            int positionCursor = 1;
            String command = texCommand.getCommand() + "\n" + whiteSpaces + "\n" + whiteSpaces + "\\end{" + environmentName + "}";
            if (isEnabled) {
                // With auto-indent, the inner line gets four extra spaces, so the cursor goes to 1
                // + 4 = 5 plus the indentation; with 2 spaces it lands 7 characters after the
                // command, at the end of the inner line.
                positionCursor = 5;
                command = texCommand.getCommand() + "\n" + whiteSpaces + "    \n" + whiteSpaces + "\\end{" + environmentName + "}";
            }
            // Prefix and any suffix characters are replaced by the whole begin, blank line and end
            // block.
            editable.replace(cursorPos - textBefore.length(), cursorPos + (textAfter != null ? textAfter.length() : 0), command);

            // Adding the indentation length moves the cursor past the spaces of the inner line,
            // ready for typing.
            setSelection(cursorPos - textBefore.length() + texCommand.getCommand().length() + positionCursor + whiteSpaces.length());
            return true;

            // else if \end{environmentName}
        } else if (texCommand.getCommand().startsWith("\\end") && texCommand.getCommand().contains("{") && texCommand.getCommand().contains("}")) {
            if (textAfter == null) {
                textAfter = "";
            }
            // An end command is inserted as it is, replacing prefix and suffix, with the cursor
            // placed after it.
            editable.replace(cursorPos - textBefore.length(), cursorPos + textAfter.length(), texCommand.getCommand());
            setSelection(cursorPos - textBefore.length() + texCommand.getCommand().length());
            return true;
        }

        // finally return false if did not change anything
        return false;
    }

    /**
     * Hides the pop-up first, so it stays hidden on every early return, then fills it with
     * matching commands. It sizes the pop-up within 210 by 145 dp and positions it just below the
     * cursor line, or above it if it would go past the bottom.
     */
    private void startCodeCompletion(int cursorPos) {
        Layout layout = getLayout();

        if (layout != null) {
            LinearLayout linearLayoutCodeCompletion = getActivity(getContext()).findViewById(R.id.llCodeCompletion);
            if (linearLayoutCodeCompletion != null) {

                linearLayoutCodeCompletion.setVisibility(View.GONE);

                try {
                    // The dp limits are converted to pixels for the measure pass below.
                    int maxHeightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MAX_CODE_COMPLETION_HEIGHT_DP, getResources().getDisplayMetrics());
                    int maxWidthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MAX_CODE_COMPLETION_WIDTH_DP, getResources().getDisplayMetrics());

                    // get the cursor position, the current line and the line boundary
                    int cursorBeforePos = getSelectionStart();
                    // The line's top and bottom are kept to place the pop-up below or above it.
                    int line = layout.getLineForOffset(cursorBeforePos);
                    int bottom = layout.getLineBottom(line);
                    int top = layout.getLineTop(line);

                    // get the text before the cursor in same line
                    String textBefore = getCommandPrefixInLine(layout, line, cursorPos);
                    if (textBefore == null) {
                        return;
                    }

                    // calculate the offset / position of the text \\
                    int xTextBefore = (int) layout.getPrimaryHorizontal(cursorBeforePos - textBefore.length());

                    // search all commands matching this text
                    List<TexCommand> filteredCommands = new ArrayList<TexCommand>();
                    // Case-sensitive prefix match, so "\Sec" does not match "\section".
                    for (TexCommand command : commands) {
                        if (command.getCommand().startsWith(textBefore)) {
                            filteredCommands.add(command);
                        }
                    }

                    // Nothing is shown when there is no match, or when the only match is exactly
                    // what was typed.
                    if (filteredCommands.size() == 0 || (filteredCommands.size() == 1 && filteredCommands.get(0).getCommand().equals(textBefore))) {
                        return;
                    }

                    ListView list = getActivity(getContext()).findViewById(R.id.lvCodeCompletion);

                    // A new adapter is made each time; setPartialTexCommand passes it the typed
                    // prefix.
                    codeCompletionAdapter = new CodeCompletionAdapter(getContext(), R.layout.list_item_code, filteredCommands);
                    codeCompletionAdapter.setPartialTexCommand(textBefore);

                    list.setAdapter(codeCompletionAdapter);
                    // A tap selects the row and accepts it at once, like the accept method.
                    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView parent, View view, int position, long id) {
                            codeCompletionAdapter.setSelection(position);
                            acceptSelectionCodeCompletion();
                        }
                    });

                    // adjust view layout for calculating width and height
                    FrameLayout.LayoutParams marginParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Wrap-content params are set before measuring so the measurement reflects the
                    // content.
                    linearLayoutCodeCompletion.setLayoutParams(marginParams);

                    // calculate the size of the view
                    linearLayoutCodeCompletion.measure(View.MeasureSpec.makeMeasureSpec(maxWidthPx, View.MeasureSpec.AT_MOST),
                            View.MeasureSpec.makeMeasureSpec(maxHeightPx, View.MeasureSpec.AT_MOST));
                    // Measured with AT_MOST specs, so each dimension is at most its maximum.
                    int height = linearLayoutCodeCompletion.getMeasuredHeight();
                    int width = linearLayoutCodeCompletion.getMeasuredWidth();

                    // adjust width and height of the view
                    boolean isMaxHeight = maxHeightPx <= height;
                    boolean isMaxWidth = maxWidthPx <= width;
                    // A dimension that reached its maximum is fixed to it and the other is left as
                    // wrap-content. If neither did, the wrap-content params from above stay in
                    // place.
                    if (isMaxWidth || isMaxHeight) {
                        if (!isMaxWidth) {
                            maxWidthPx = ViewGroup.LayoutParams.WRAP_CONTENT;
                        }
                        if (!isMaxHeight) {
                            maxHeightPx = ViewGroup.LayoutParams.WRAP_CONTENT;
                        }
                        marginParams = new FrameLayout.LayoutParams(maxWidthPx, maxHeightPx);
                        linearLayoutCodeCompletion.setLayoutParams(marginParams);
                    }

                    // Margins are worked out relative to the main text area view and its layout
                    // params.
                    View textViewMain = getActivity(getContext()).findViewById(R.id.mainTextArea);

                    // adjust margin of the view
                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) textViewMain.getLayoutParams();
                    int marginTop = params.topMargin;
                    int marginLeft = params.leftMargin;
                    // The scroll offset of the text area is subtracted below, so the pop-up
                    // follows the visible cursor line.
                    int scrollY = textViewMain.getScrollY();   // e.g. -20

                    marginTop += getPaddingTop();
                    marginLeft += getPaddingLeft();

                    // Left edge aligned with the backslash of the typed prefix, found with
                    // getPrimaryHorizontal.
                    int marginNewLeft = marginLeft + xTextBefore;  // e.g. 20
                    // Top edge just below the cursor line, for example a margin of 20 plus a line
                    // bottom of 100 minus a scroll of 40 gives 80.
                    int marginNewTop = marginTop + bottom - scrollY;  // e.g. 80

                    // adjust the top of the view --> if code completion view is out of the visible screen move related to cursor position
                    int marginLineTop = marginTop + top - scrollY;
                    // If it would reach the bottom of the text area, it moves to end at the top of
                    // the cursor line instead, and not above 0.
                    if (marginNewTop + height >= textViewMain.getHeight()) {
                        marginNewTop = marginLineTop - height;
                        if (marginNewTop <= 0) {
                            marginNewTop = 0;
                        }
                    }

                    // adjust the left of the view --> if code completion view is out of the visible screen move related to cursor position
                    if ((marginNewLeft + width) >= textViewMain.getWidth()) {
                        // Pulls the pop-up left by its overflow so its right edge lands on the
                        // text area's right edge.
                        marginNewLeft = marginNewLeft - ((marginNewLeft + width) - textViewMain.getWidth());
                    }

                    // Shown only when both margins are positive; a pop-up pinned to the top or
                    // left edge at 0 stays hidden.
                    if (marginNewLeft > 0 && marginNewTop > 0) {
                        marginParams.setMargins(marginNewLeft, marginNewTop, 0, 0);
                        linearLayoutCodeCompletion.setVisibility(View.VISIBLE);
                    }

                } catch (Exception e) {
                    logger.error(e, "Could not handle code completion");
                    linearLayoutCodeCompletion.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Moves the list and adapter selection and then recolours every row, with a lighter shade for
     * the selected one.
     */
    private void setSelectionCodeCompletion(int selection) {
        ListView list = getActivity(getContext()).findViewById(R.id.lvCodeCompletion);
        list.setSelection(selection);
        codeCompletionAdapter.setSelection(selection);

        // adjust code completion color by current theme
        int colorSelected = Color.parseColor("#5c6bc0");
        int colorNotSelected = Color.parseColor("#303f9f");

        // The light theme uses paler shades than the default dark pair set above.
        if (ThemeUtility.getAppTheme(PreferenceManager.getDefaultSharedPreferences(getContext())) == R.style.AppThemeLight) {
            colorSelected = Color.parseColor("#c5cae9");
            colorNotSelected = Color.parseColor("#e8eaf6");
        }

        for (int i = 0; i < list.getCount(); i++) {
            if (selection == i) {
                getViewByPosition(i, list).setBackgroundColor(colorSelected);
            } else {
                getViewByPosition(i, list).setBackgroundColor(colorNotSelected);
            }
        }
    }

    /**
     * Returns the attached child for rows that are on screen; any other position gets a freshly
     * built view from the adapter.
     */
    private View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    /**
     * Get the current TeX command prefix before a cursor position, starting with the backslash.
     *
     * @param layout The current layout.
     * @param line   The current line, where the cursor is.
     * @param cursor The cursor position
     * @return The prefix of the command or null if there is no valid one
     */
    private String getCommandPrefixInLine(Layout layout, int line, int cursor) {

        // verify if valid line and cursor position within line boundaries
        int start = layout.getLineStart(line);
        // A cursor outside this line's bounds gives null.
        int end = layout.getLineEnd(line);

        // verify if valid cursor
        if (cursor < start || cursor > end) {
            return null;
        }

        // get text before the cursor
        String textBeforeCursor = getText().subSequence(start, cursor).toString();

        // verify if contains the valid characters
        if (!textBeforeCursor.contains("\\")) {
            // Without a backslash before the cursor there can be no command prefix.
            return null;
        }

        // get the command of the line
        StringBuilder commandBefore = new StringBuilder();
        // Walks back from the cursor and stops at the nearest backslash, so only the last command
        // on the line is considered.
        for (int i = textBeforeCursor.length() - 1; i >= 0; i--) {
            commandBefore.insert(0, textBeforeCursor.charAt(i));
            if (textBeforeCursor.charAt(i) == '\\') {
                break;
            }
        }

        // check if a valid TeX command
        String result = commandBefore.toString();
        // Accepts a backslash, letters, an optional '{', letters and an optional '}', for example
        // "\beg" or "\begin{ite". Text such as "\frac{a}{b" fails and gives null.
        if (!result.matches("^\\\\[a-zA-Z]*\\{?[a-zA-Z]*\\}?$")) {
            return null;
        }

        return result;
    }

    /**
     * Get the current TeX command suffix after a cursor position.
     *
     * @param layout     The current layout.
     * @param line       The current line, where the cursor is.
     * @param cursor     The cursor position
     * @param returnText If only letters are accepted, otherwise suffix letters.
     * @return The suffix of the command or null if empty
     */
    private String getCommandSuffixInLine(Layout layout, int line, int cursor, boolean returnText) {
        StringBuilder text = new StringBuilder();

        // Only text from the cursor to the end of the same layout line is scanned.
        int endOfTheLine = layout.getLineEnd(line);
        int startOfTheLine = layout.getLineStart(line);

        // verify if valid cursor
        if (cursor < startOfTheLine || cursor > endOfTheLine) {
            return null;
        }

        String textAfterCursor = getText().subSequence(cursor, endOfTheLine).toString();
        // Collection stops at the first character the chosen validator rejects; which characters
        // count depends on returnText.
        for (int i = 0; i < textAfterCursor.length(); i++) {
            char letter = textAfterCursor.charAt(i);

            // only allowed to add character
            if (returnText && Validator.isLetter(letter)) {
                text.append(letter);
            } else if (!returnText && Validator.isSuffixLetter(letter)) {
                text.append(letter);
            } else {
                break;
            }
        }

        // if empty text, return null else return text
        if (text.toString().isEmpty()) {
            // An empty run gives null, which callers read as having no suffix.
            return null;
        }

        return text.toString();
    }

    /**
     * Removing first keeps the watcher from being registered twice.
     */
    public void resetTextChangeListener() {
        removeTextChangedListener(textWatcher);
        addTextChangedListener(textWatcher);
    }

    /**
     * The watcher is detached while the history is replayed, so the change is not recorded as a
     * new edit and does not mark the text or document as changed. Highlighting is then requested
     * for the next draw.
     */
    public void undo() {
        removeTextChangedListener(textWatcher);
        undoRedoManager.undo();
        addTextChangedListener(textWatcher);
        setDirtyByUserInput();
    }

    /**
     * Like undo: the watcher stays detached while the redo is applied, so it is not recorded
     * again.
     */
    public void redo() {
        removeTextChangedListener(textWatcher);
        undoRedoManager.redo();
        addTextChangedListener(textWatcher);
        setDirtyByUserInput();
    }

    // disables autofill for the editor
    @Override
    public int getAutofillType() {
        return AUTOFILL_TYPE_NONE;
    }

    /**
     * Lets the watcher field expose setAutoIndentEnabled alongside the standard TextWatcher
     * callbacks.
     */
    private interface TextWatcherContainer extends TextWatcher {
        void setAutoIndentEnabled(boolean isEnabled);
    }
}
