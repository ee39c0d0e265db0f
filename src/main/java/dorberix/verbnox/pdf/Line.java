package dorberix.verbnox.pdf;

import java.util.ArrayList;
import java.util.List;

/**
 * Words of one output line. leftPadding is the indent from the start of the text area.
 */
public class Line {
    public final List<Word> words = new ArrayList<>();
    public float leftPadding = 0;

    public int size() {
        return words.size();
    }
}
