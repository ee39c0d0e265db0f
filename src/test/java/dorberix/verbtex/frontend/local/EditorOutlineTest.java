/*
 * Walks through the outline drawer of the Thesis project in four parts: file rows, the tree of
 * sections, search in all files, and the alerts of the last build. Before each part the drawer is
 * opened again through the toolbar's home button. The expected rows, titles and cursor positions
 * are worked out from MAIN and INTRO. The alerts are supplied by writing a build result into the
 * database rather than by compiling.
 */
package dorberix.verbtex.frontend.local;

import static dorberix.verbtex.frontend.local.EditorTesting.*;
import static org.junit.Assert.*;

import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import dorberix.verbtex.R;
import dorberix.verbtex.backend.model.GenerateError;
import dorberix.verbtex.backend.model.GenerateErrorItem;
import dorberix.verbtex.database.DatabaseManager;

@RunWith(RobolectricTestRunner.class)
public class EditorOutlineTest {

    /**
     * Pauses the editors so their autosave thread stops.
     */
    @After
    public void tearDown() {
        stopEditors();
    }

    @Test
    public void filesSectionsSearchAndAlertsJumpToFileAndLine() throws Exception {
        LocalEditorActivity activity = openThesis().get();
        openDrawer(activity);
        // The header shows the project's name through a format string.
        assertEquals(activity.getString(R.string.outlineHeaderTemplate, "Thesis"),
                ((TextView) activity.findViewById(R.id.tvOutlineProjectName)).getText().toString());

        // a file row opens the file
        tap(outlineRow(activity, "chapters/main.tex"));
        assertEquals("chapters/main.tex", title(activity));

        // the sections of the main file and of the file it inputs, past an \input without braces
        openDrawer(activity);
        click(activity, R.id.btnToggleTreeMode);
        // Only two sections are listed. Intro comes from main.tex and Background from intro.tex,
        // which is read through \input{chapters/intro}; the brace-less \input macros before it
        // does not stop the outline.
        assertEquals(Arrays.asList("Intro", "Background"), outlineRows(activity));
        // The row's second text is the section's level.
        assertEquals("subsection", ((TextView) outlineRow(activity, "Background").getChildAt(1)).getText().toString());
        tap(outlineRow(activity, "Background"));
        assertEquals("chapters/intro.tex", title(activity));
        tap(outlineRow(activity, "Intro"));
        assertEquals("chapters/main.tex", title(activity));
        // Tapping a section opens its file and puts the cursor at the section's offset.
        assertEquals(MAIN.indexOf("\\section"), text(activity).getSelectionStart());

        // search in all files, ignoring case
        openDrawer(activity);
        click(activity, R.id.btnSearch);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.clSearchInFiles).getVisibility());
        ((EditText) activity.findViewById(R.id.etSearchInFiles)).setText("BIRDS");
        // "BIRDS" matches "Birds" in intro.tex and in refs.bib. Each file's row is followed by a
        // row with its matching line.
        click(activity, R.id.btnSearchInFiles);
        assertEquals(Arrays.asList("chapters/intro.tex", "Birds sing.", "refs.bib", "@book{b, title={Birds}}"),
                rows(activity, R.id.llOutlineSearchInFiles));
        // the match is drawn in the theme's text colour over the grey line, not transparent
        Spanned hit = (Spanned) ((TextView) row(activity, R.id.llOutlineSearchInFiles, "Birds sing.").getChildAt(0)).getText();
        // The theme's text colour must be opaque, or the check below could pass with an invisible
        // match.
        TypedValue textColor = new TypedValue();
        assertTrue(activity.getTheme().resolveAttribute(android.R.attr.textColor, textColor, true));
        assertEquals(255, Color.alpha(textColor.data));
        List<Integer> matchColors = new ArrayList<>();
        for (ForegroundColorSpan span : hit.getSpans(0, hit.length(), ForegroundColorSpan.class)) {
            // Only spans covering exactly the five characters of "Birds" are kept, so other spans
            // on the line are ignored and exactly one matching span is expected.
            if (hit.getSpanStart(span) == hit.toString().indexOf("Birds") && hit.getSpanEnd(span) == hit.getSpanStart(span) + 5) {
                matchColors.add(span.getForegroundColor());
            }
        }
        assertEquals(Collections.singletonList(textColor.data), matchColors);
        tap(row(activity, R.id.llOutlineSearchInFiles, "Birds sing."));
        assertEquals("chapters/intro.tex", title(activity));
        // Tapping a match opens its file with the cursor at the match.
        assertEquals(INTRO.indexOf("Birds"), text(activity).getSelectionStart());

        // the alerts of the last build
        try (DatabaseManager db = new DatabaseManager(app())) {
            db.updateGenericData(new Gson().toJson(new GenerateError[]{new GenerateError("chapters/main.tex",
                    Collections.singletonList(new GenerateErrorItem(6, "File refs.bib not found", GenerateErrorItem.Type.error)))}), 1);
        }
        openDrawer(activity);
        click(activity, R.id.btnAlert);
        assertEquals(View.GONE, activity.findViewById(R.id.llOutlineAlertEmpty).getVisibility());
        // The first alert row names the file, and the row after it holds the error.
        assertEquals("chapters/main.tex", rows(activity, R.id.llOutlineAlert).get(0));
        tap(((ViewGroup) activity.findViewById(R.id.llOutlineAlert)).getChildAt(1));
        assertEquals("chapters/main.tex", title(activity));
        assertEquals(MAIN.indexOf("\\bibliography"), text(activity).getSelectionStart());

        openDrawer(activity);
        // Clearing all issues leaves the list empty, so the empty message becomes visible.
        click(activity, R.id.btnClearAllIssues);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llOutlineAlertEmpty).getVisibility());
    }
}
