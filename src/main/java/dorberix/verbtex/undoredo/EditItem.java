package dorberix.verbtex.undoredo;

/**
 * One recorded text change: at offset start, before was replaced by after. Undo and redo count a
 * null before or after as length zero when working out offsets.
 */
public class EditItem {

    private int start;

    private CharSequence before;

    private CharSequence after;

    public EditItem(int start, CharSequence before, CharSequence after) {
        this.start = start;
        this.before = before;
        this.after = after;
    }

    /**
     * @return the start
     */
    public int getStart() {
        return start;
    }

    /**
     * @param start the start to set
     */
    public void setStart(int start) {
        this.start = start;
    }

    /**
     * @return the before
     */
    public CharSequence getBefore() {
        return before;
    }

    /**
     * @param before the before to set
     */
    public void setBefore(CharSequence before) {
        this.before = before;
    }

    /**
     * @return the after
     */
    public CharSequence getAfter() {
        return after;
    }

    /**
     * @param after the after to set
     */
    public void setAfter(CharSequence after) {
        this.after = after;
    }

    @Override
    public String toString() {
        return "[EditItem] Start:" + start + ", Before:" + before + ", After:" + after;
    }

}
