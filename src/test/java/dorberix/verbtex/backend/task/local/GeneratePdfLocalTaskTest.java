/*
 * Drives the local editor's generate action against the server that CloudEditorTesting runs, and
 * checks what the user sees on success, on a TeX error and on failures before or at the server.
 * setUp writes a main.tex that refers to chapter, img/dot.png and refs, and each test writes any
 * further files itself. tearDown stops the editors and then the server, so each test starts with
 * neither running.
 */
package dorberix.verbtex.backend.task.local;

import static dorberix.verbtex.frontend.local.EditorTesting.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import dorberix.verbtex.R;
import dorberix.verbtex.frontend.LogActivity;
import dorberix.verbtex.frontend.local.LocalEditorActivity;
import dorberix.verbtex.frontend.remote.CloudEditorTesting;

/** A local project compiled on the app's server (the stand-in), from the editor's generate action. */
@RunWith(RobolectricTestRunner.class)
public class GeneratePdfLocalTaskTest {

    /**
     * Built fresh in setUp; its server field is stopped partway through the tests to make the
     * server unreachable.
     */
    private CloudEditorTesting cloud;
    private File project;

    @Before
    public void setUp() throws Exception {
        cloud = new CloudEditorTesting();
        // The folder name is the one the project list shows, so tapProject(localList(), "paper")
        // finds this project.
        project = new File(local(), "paper");
        // main.tex refers to chapter, img/dot.png and refs by name, so a test that compiles fully
        // must write those files before it opens the editor.
        write(new File(project, "main.tex"), "\\documentclass{article}\n\\usepackage{graphicx}\n\\begin{document}\nMain text \\cite{knuth}.\n"
                + "\\input{chapter}\n\\includegraphics{img/dot.png}\n\\bibliographystyle{plain}\n\\bibliography{refs}\n\\end{document}\n");
    }

    @After
    public void tearDown() {
        stopEditors();
        cloud.stop();
    }

    /** Two .tex files, a .bib and a PNG: the PDF is shown; then a mistake typed in: alerts and the log. */
    @Test
    public void compileOnServerFromEditor() throws Exception {
        write(new File(project, "chapter.tex"), "Chapter text.\n");
        write(new File(project, "refs.bib"), "@book{knuth, author={Donald Knuth}, title={The TeXbook}, year={1984}}\n");
        writePng(new File(project, "img/dot.png"));
        // Three documents are over the free limit of two.
        setPro(true);

        LocalEditorActivity activity = startEditor(tapProject(localList(), "paper")).get();
        shadowOf(activity).clickMenuItem(R.id.menuItemGenerateAndShowPDF);
        // Generation finishes asynchronously, so the test polls until the viewer is visible
        // instead of asserting right after the click.
        waitFor(() -> activity.findViewById(R.id.pdfViewer).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.llNotSetView).getVisibility());
        assertEquals(1, ((ViewPager2) activity.findViewById(R.id.pdfView)).getAdapter().getItemCount());
        // Exactly one PDF must be found under the local projects folder, so the generated file is
        // written inside it.
        List<File> pdfs = pdfs(local());
        assertEquals(1, pdfs.size());
        try (PDDocument pdf = Loader.loadPDF(pdfs.get(0))) {
            // Whitespace runs are collapsed to one space so the checks don't depend on line
            // breaks. "[1]" shows the citation was resolved from refs.bib, and "Chapter text."
            // shows \input pulled in chapter.tex.
            String text = new PDFTextStripper().getText(pdf).replaceAll("\\s+", " ");
            assertTrue(text, text.contains("Main text [1]. Chapter text."));
            assertTrue(text, text.contains("Donald Knuth. The TeXbook"));
            // A non-empty set of XObject names on page 0 shows the included PNG reached the PDF.
            assertTrue(pdf.getPage(0).getResources().getXObjectNames().iterator().hasNext());
        }

        EditText text = text(activity);
        // The open document's path relative to the project, for example main.tex, is the heading
        // row the alert list uses for that file's messages.
        String document = project.toPath().relativize(new File(editor(activity).getCurrentDocument().getName()).toPath()).toString();
        text.setText("\\undefinedmacro\n" + text.getText());
        shadowOf(activity).clickMenuItem(R.id.menuItemGenerateAndShowPDF);
        waitForToast(activity.getString(R.string.couldNotGenerate));
        waitFor(() -> !alerts(activity).isEmpty());
        List<String> rows = alerts(activity);
        // The alerts form one flat list in which a file's name row is followed by its message
        // rows, so the message is read at the index just after the name.
        assertTrue(rows.toString(), rows.indexOf(document) >= 0);
        assertEquals("Line 1 | Undefined control sequence., l.1 \\undefinedmacro", rows.get(rows.indexOf(document) + 1));

        activity.findViewById(R.id.btnViewRawLog).performClick();
        LogActivity log = started(activity, LogActivity.class);
        CharSequence shown = ((TextView) log.findViewById(R.id.tvLog)).getText();
        int error = shown.toString().indexOf("! Undefined control sequence.");
        // error > 0 requires the TeX error to follow other text, and the pdfTeX banner must be
        // there too, so the full server log is shown and not only the error.
        assertTrue(shown.toString(), error > 0 && shown.toString().contains("This is pdfTeX"));
        // Exactly one colour span covers the error's first character, so the error line is
        // highlighted once.
        assertEquals(1, ((Spanned) shown).getSpans(error, error + 1, ForegroundColorSpan.class).length);
    }

    /** A resource over the server's limit names the file; a server out of reach offers offline compiling. */
    @Test
    public void fileTooLargeAndNoServer() throws Exception {
        // Over the stand-in's 10 MB limit.
        write(new File(project, "img/big.png"), new byte[11 << 20]);
        LocalEditorActivity activity = startEditor(tapProject(localList(), "paper")).get();
        shadowOf(activity).clickMenuItem(R.id.menuItemGenerateAndShowPDF);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast names only the base name, big.png, and not its path under img/. The file is 11
        // << 20 = 11,534,336 bytes.
        assertEquals(activity.getString(R.string.theFileMayBeAtMostLarge, "big.png"), ShadowToast.getTextOfLatestToast());

        // With the server stopped, the next generate can't connect at all.
        cloud.server.stop();
        shadowOf(activity).clickMenuItem(R.id.menuItemGenerateAndShowPDF);
        // For a local project "no internet" is the dialog that points to offline compiling in the settings.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.btnSettings) != null);
    }
}
