/*
 * Checks the three ways displayPdf opens a compiled PDF in a local editor on an xlarge landscape
 * configuration. A project made through the list gets a two-page PDF, and the private displayPdf
 * is called by reflection. It is called three times: with side by side on, with it turned off, and
 * after startActivity is made to require a resolving activity. Each call builds on the state the
 * previous step left, so the order of the three cases matters.
 */
package dorberix.verbtex.frontend.fragment;

import static dorberix.verbtex.frontend.local.EditorTesting.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;

import dorberix.verbtex.R;
import dorberix.verbtex.frontend.PDFViewerActivity;
import dorberix.verbtex.frontend.local.LocalEditorActivity;
import dorberix.verbtex.frontend.local.LocalProjectListActivity;

@RunWith(RobolectricTestRunner.class)
public class EditorFragmentDisplayPdfTest {

    /**
     * Pauses the editors started here so their autosave thread does not run on into later tests.
     */
    @After
    public void tearDown() {
        stopEditors();
    }

    /**
     * A compiled PDF in a local project's editor on a tablet in landscape: the editor's own viewer
     * beside the text; with side by side turned off, a PDF app through the FileProvider; without
     * such an app, PDFViewerActivity. displayPdf, which a finished compile calls, is given a
     * ready PDF.
     */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void displayPdfChoosesSideBySideAppOrViewerScreen() throws Exception {
        // Start menu, local mode, a new project opened in the editor.
        LocalProjectListActivity list = localList();
        // The project is created through DialogAddProject, then tapped so the list starts the
        // editor.
        addProject(list, "alpha");
        LocalEditorActivity editor = startEditor(tapProject(list, "alpha")).get();
        EditorFragment fragment = editor(editor);
        File pdf = new File(local(), "alpha_1.pdf");
        // Two colours give two pages, which is why the pager's adapter is expected to count 2
        // items.
        writePdf(pdf, Color.RED, Color.BLUE);
        // displayPdf is private, so it is looked up and made accessible by reflection.
        Method displayPdf = EditorFragment.class.getDeclaredMethod("displayPdf", File.class);
        displayPdf.setAccessible(true);

        // vwRight being visible shows that side by side is on before the first call.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.vwRight).getVisibility());
        displayPdf.invoke(fragment, pdf);
        // Lets work posted to the main looper run before the viewer is checked.
        idle();
        // No activity is started in this case, because the PDF is shown inside the editor itself.
        assertNull(shadowOf(editor).getNextStartedActivity());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.pdfViewer).getVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.llNotSetView).getVisibility());
        ViewPager2 pager = editor.findViewById(R.id.pdfView);
        assertEquals(2, pager.getAdapter().getItemCount());

        openDrawer(editor);
        // The side-by-side button in the drawer turns that layout off, and vwRight disappears.
        click(editor, R.id.btnSideBySide);
        assertEquals(View.GONE, editor.findViewById(R.id.vwRight).getVisibility());
        displayPdf.invoke(fragment, pdf);
        Intent view = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading the URI through the content resolver shows that it serves the same bytes as the
        // file on disk.
        try (InputStream in = editor.getContentResolver().openInputStream(view.getData())) {
            assertArrayEquals(Files.readAllBytes(pdf.toPath()), in.readAllBytes());
        }

        // From here Robolectric's startActivity fails for intents that nothing resolves, so only
        // the app's own viewer can be started.
        shadowOf(app()).checkActivities(true);   // no app resolves ACTION_VIEW application/pdf
        displayPdf.invoke(fragment, pdf);
        Intent viewer = shadowOf(editor).getNextStartedActivity();
        assertEquals(PDFViewerActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer gets the File object itself as the Serializable extra "pdfFile".
        assertEquals(pdf, viewer.getSerializableExtra("pdfFile"));
    }
}
