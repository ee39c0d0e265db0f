/*
 * Compiles a cloud project on the server from the remote editor and checks three outcomes in order
 * on the same activity: a PDF built from the server's files together with the editor's unsaved
 * text, an alert naming the open file for a typed mistake, and a no-connection toast once the
 * server is stopped. Each step relies on the open document and server state left by the step
 * before it.
 */
package dorberix.verbtex.backend.task.remote;

import static dorberix.verbtex.frontend.local.EditorTesting.*;
import static dorberix.verbtex.frontend.remote.CloudEditorTesting.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import dorberix.verbtex.R;
import dorberix.verbtex.editor.DorberixEditor;
import dorberix.verbtex.frontend.remote.CloudEditorTesting;
import dorberix.verbtex.frontend.remote.RemoteEditorActivity;

/** A cloud project compiled on the server from the editor's generate action. */
@RunWith(RobolectricTestRunner.class)
public class GeneratePdfRemoteTaskTest {

    private CloudEditorTesting cloud;

    @Before
    public void setUp() throws Exception {
        cloud = new CloudEditorTesting();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /** The project's files with the editor's unsaved text: the PDF is shown; then a mistake: alerts; then no server. */
    @Test
    public void compileOnServerFromEditor() throws Exception {
        // alice's session builds the project directly on the server before the app logs in as
        // alice.
        CloudEditorTesting.Session alice = cloud.register("alice");
        createProject(alice, "Paper");
        // document.tex inputs chapter, so chapter.tex has to exist for the first compile to
        // succeed.
        alice.write(fileId(alice, "document.tex"), "\\documentclass{article}\n\\begin{document}\nMain text.\n\\input{chapter}\n\\end{document}\n");
        createDocument(alice, "chapter.tex", "Chapter text.\n");
        RemoteEditorActivity activity = open(logIn("alice"), "Paper").get();
        DorberixEditor text = text(activity);
        // Pins the document that setText changes: chapter.tex, the file the main document inputs.
        assertEquals("chapter.tex", title(activity));
        // The edit isn't saved, so finding "Edited chapter." in the PDF shows that the compile
        // sends the editor's unsaved text.
        text.setText("Edited chapter.\n");

        shadowOf(activity).clickMenuItem(R.id.menuItemGenerateAndShowPDF);
        waitFor(() -> activity.findViewById(R.id.pdfViewer).getVisibility() == View.VISIBLE);
        List<File> pdfs = pdfs(activity.getExternalFilesDir(null));
        assertEquals(1, pdfs.size());
        // A remote project's PDF is stored under Remote/<project name> in the app's external files
        // folder, here Remote/Paper.
        assertEquals(new File(activity.getExternalFilesDir(null), "Remote/Paper"), pdfs.get(0).getParentFile());
        try (PDDocument pdf = Loader.loadPDF(pdfs.get(0))) {
            String shown = new PDFTextStripper().getText(pdf).replaceAll("\\s+", " ");
            assertTrue(shown, shown.contains("Main text. Edited chapter."));
        }

        // a mistake in the open document: named in the alerts, with its line
        text.setText("\\undefinedmacro\n" + text.getText());
        shadowOf(activity).clickMenuItem(R.id.menuItemGenerateAndShowPDF);
        waitForToast(activity.getString(R.string.couldNotGenerate));
        // The alert list holds the file name row followed by its single message row, and nothing
        // else.
        assertEquals(List.of("chapter.tex", "Line 1 | Undefined control sequence., l.1 \\undefinedmacro"), alerts(activity));

        // the server out of reach: a message
        cloud.server.stop();
        // Clears earlier toasts, so the wait below can only be met by this last compile's message.
        ShadowToast.reset();
        shadowOf(activity).clickMenuItem(R.id.menuItemGenerateAndShowPDF);
        waitForToast(activity.getString(R.string.errorNoInternetConnection));
    }
}
