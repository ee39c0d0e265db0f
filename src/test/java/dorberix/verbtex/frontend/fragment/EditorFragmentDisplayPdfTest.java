package dorberix.verbtex.frontend.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import dorberix.verbtex.R;
import dorberix.verbtex.frontend.PDFViewerActivity;
import dorberix.verbtex.frontend.PDFViewerActivityTest;
import dorberix.verbtex.frontend.VerbTexActivity;
import dorberix.verbtex.frontend.local.LocalEditorActivity;
import dorberix.verbtex.frontend.local.LocalProjectListActivity;

@RunWith(RobolectricTestRunner.class)
public class EditorFragmentDisplayPdfTest {

    /**
     * A compiled PDF in a local project's editor on a tablet in landscape: the editor's own viewer
     * beside the text; with side by side turned off, a PDF app through the FileProvider; without
     * such an app, PDFViewerActivity. displayPdf, which a finished compile calls, is given a
     * ready PDF.
     */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void displayPdfChoosesSideBySideAppOrViewerScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocalEditorActivity editor = openEditor();
        EditorFragment fragment = (EditorFragment) editor.getSupportFragmentManager().findFragmentById(R.id.flRoot);
        File pdf = new File(app.getExternalFilesDir(null), "Local/alpha_1.pdf");
        PDFViewerActivityTest.writePdf(pdf, Color.RED, Color.BLUE);
        Method displayPdf = EditorFragment.class.getDeclaredMethod("displayPdf", File.class);
        displayPdf.setAccessible(true);

        assertEquals(View.VISIBLE, editor.findViewById(R.id.vwRight).getVisibility());
        displayPdf.invoke(fragment, pdf);
        idle();
        assertNull(shadowOf(editor).getNextStartedActivity());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.pdfViewer).getVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.llNotSetView).getVisibility());
        ViewPager2 pager = editor.findViewById(R.id.pdfView);
        assertEquals(2, pager.getAdapter().getItemCount());

        shadowOf(editor).clickMenuItem(android.R.id.home);   // the outline drawer
        idle();
        editor.findViewById(R.id.btnSideBySide).performClick();
        idle();
        assertEquals(View.GONE, editor.findViewById(R.id.vwRight).getVisibility());
        displayPdf.invoke(fragment, pdf);
        Intent view = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = app.getContentResolver().openInputStream(view.getData())) {
            assertArrayEquals(Files.readAllBytes(pdf.toPath()), in.readAllBytes());
        }

        shadowOf(app).checkActivities(true);   // no app resolves ACTION_VIEW application/pdf
        displayPdf.invoke(fragment, pdf);
        Intent viewer = shadowOf(editor).getNextStartedActivity();
        assertEquals(PDFViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(pdf, viewer.getSerializableExtra("pdfFile"));
    }

    /** Start menu, terms accepted, local mode, a new project "alpha" opened in the editor. */
    private static LocalEditorActivity openEditor() throws Exception {
        VerbTexActivity start = Robolectric.buildActivity(VerbTexActivity.class).setup().get();
        idle();
        ((DialogFragment) start.getSupportFragmentManager().findFragmentByTag("dialog_termsofuse")).getDialog()
                .findViewById(R.id.btnAccept).performClick();
        idle();
        start.findViewById(R.id.btnLocal).performClick();
        LocalProjectListActivity list = Robolectric.buildActivity(LocalProjectListActivity.class,
                shadowOf(start).getNextStartedActivity()).setup().get();
        ListView lv = list.findViewById(R.id.lvProjects);
        waitFor(() -> lv.getAdapter() != null);
        list.findViewById(R.id.btnAddProject).performClick();
        idle();
        DialogFragment add = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag("dialogAddProject");
        ((EditText) add.getDialog().findViewById(R.id.etAddProject)).setText("alpha");
        add.getDialog().findViewById(R.id.btnAdd).performClick();
        idle();
        lv.performItemClick(null, 0, 0);
        idle();
        LocalEditorActivity editor = Robolectric.buildActivity(LocalEditorActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        waitFor(() -> editor.getSupportFragmentManager().findFragmentById(R.id.flRoot) instanceof EditorFragment);
        return editor;
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            idle();
        }
    }
}
