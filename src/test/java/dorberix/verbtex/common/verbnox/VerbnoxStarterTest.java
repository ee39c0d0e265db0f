/*
 * Tests compiling a local project on the device. setUp turns offline compiling on, makes the user
 * pro and turns off the PDF timestamp, so a successful run writes paper/paper.pdf under a name the
 * tests can predict. generateFromEditor follows one full document from the progress dialog through
 * the viewer intent, the alert list and the raw log, and back to the editor at the warned line.
 * The other two tests cover a run that stops on an error and the free user's resource limit, which
 * opens a dialog before any compiling starts.
 */
package dorberix.verbtex.common.verbnox;

import static dorberix.verbtex.frontend.local.EditorTesting.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;


import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import dorberix.verbtex.R;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.frontend.LogVerbnoxActivity;
import dorberix.verbtex.frontend.local.LocalEditorActivity;

@RunWith(RobolectricTestRunner.class)
public class VerbnoxStarterTest {

    /**
     * A minimal document that compiles, for tests that only care whether a PDF appears.
     */
    private static final String HELLO = "\\documentclass{article}\n\\begin{document}\nHello.\n\\end{document}\n";

    private final File project = new File(local(), "paper");
    /**
     * A fixed name is possible because prefAppendTimestampToPdf is false.
     */
    private final File pdf = new File(project, "paper.pdf");

    /**
     * commit() writes the preferences synchronously, so they hold before any activity reads them.
     */
    @Before
    public void setUp() {
        // Three .tex/.bib files lie beyond a free user's limit.
        prefs().edit()
                .putBoolean("prefIsOfflineCompilationEnabled", true)
                .putBoolean("prefIsVerbtexPro", true)
                .putBoolean("prefAppendTimestampToPdf", false).commit();
    }

    @After
    public void tearDown() {
        stopEditors();
    }

    /**
     * A local project compiled on the device from the editor's generate action; its messages
     * in the alert list and the raw log, whose tap leads back to the file and line.
     */
    @Test
    public void generateFromEditor() throws Exception {
        write(new File(project, "main.tex"), String.join("\n",
                "\\documentclass{article}",
                "\\title{Tiny Paper}",
                "\\author{Ada Lovelace}",
                "\\date{May 2020}",
                "\\begin{document}",
                "\\maketitle",
                "\\section{Introduction}",
                "See Figure \\ref{fig:dot} and Table \\ref{tab:t}, after \\cite{knuth}.",
                "\\begin{itemize}",
                "\\item apples",
                "\\item pears",
                "\\end{itemize}",
                "Inline $x^2 + \\frac{a}{b}$ math.",
                "\\[ \\sqrt{y} = \\frac{1}{2} \\]",
                "\\begin{table}",
                "\\begin{tabular}{|l|c|}",
                "\\hline",
                "Left & Mid \\\\",
                "\\hline",
                "\\end{tabular}",
                "\\caption{Numbers}",
                "\\label{tab:t}",
                "\\end{table}",
                "\\begin{figure}",
                "\\includegraphics{dot}",
                "\\caption{A dot}",
                "\\label{fig:dot}",
                "\\end{figure}",
                "\\input{chapter}",
                "\\bibliography{refs}",
                "\\end{document}"));
        write(new File(project, "chapter.tex"), "\\section{Second}\nText from the \\textsc{second} file.\n");
        write(new File(project, "refs.bib"), "@book{knuth,\n  author = {Donald Knuth},\n  title = {The TeXbook},\n  year = {1984}\n}\n");
        // \includegraphics{dot} resolves to this file; the pixel count below checks that it was
        // drawn.
        writePng(new File(project, "dot.png"));

        ActivityController<LocalEditorActivity> controller = openProject();
        LocalEditorActivity editor = controller.get();
        shadowOf(editor).clickMenuItem(R.id.menuItemGenerateAndShowPDF);
        // The progress dialog is taken right after the click, before it can close and be replaced.
        Dialog progress = ShadowDialog.getLatestDialog();
        ProgressBar bar = progress.findViewById(R.id.pbProgress);
        waitFor(() -> !progress.isShowing());
        // When the dialog closes, the bar stands at 80 and the label reads the verbnox_pdf string.
        assertEquals(80, bar.getProgress());
        assertEquals(editor.getString(R.string.verbnox_pdf), ((TextView) progress.findViewById(R.id.tvProgress)).getText().toString());

        // The editor shows the PDF it had written.
        Intent shown = shadowOf(editor).getNextStartedActivity();
        // The PDF goes to the viewer through a content URI; reading it back and comparing it with
        // paper.pdf shows the viewer gets the file on disk.
        assertEquals("application/pdf", shown.getType());
        byte[] bytes;
        try (InputStream in = editor.getContentResolver().openInputStream(shown.getData())) {
            bytes = in.readAllBytes();
        }
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), bytes);
        String text;
        int bluePixels = 0;
        try (PDDocument document = Loader.loadPDF(bytes)) {
            text = new PDFTextStripper().getText(document);
            // Only page 0 is rendered, and every pixel whose ARGB value is exactly opaque blue is
            // counted.
            BufferedImage page = new PDFRenderer(document).renderImage(0);
            for (int x = 0; x < page.getWidth(); x++) {
                for (int y = 0; y < page.getHeight(); y++) {
                    bluePixels += page.getRGB(x, y) == 0xff0000ff ? 1 : 0;
                }
            }
        }
        // Each string must occur after the end of the previous match, so this also checks reading
        // order. "Text from the file." shows that the unsupported \textsc dropped its argument.
        assertInOrder(text, "Tiny Paper", "Ada Lovelace", "May 2020", "1 Introduction",
                "See Figure 1 and Table 1, after [1].", "\u2022 apples", "\u2022 pears", "Inline x2+a", "b math.",
                "y=1", "2", "Left Mid", "Table 1: Numbers", "Figure 1: A dot", "2 Second", "Text from the file.",
                "References", "[1] Donald Knuth, The TeXbook, 1984", "1");
        // the 40 px image at its own size: 40 pt, 2 x 2 pixels per point on the page
        assertTrue(String.valueOf(bluePixels), bluePixels > 1000);

        // The warnings, grouped per file and line in the editor's alert list.
        assertEquals(List.of("chapter.tex", "Line 2 | Command \\textsc{second} not supported yet.",
                        "main.tex", "Line 1 | Command \\documentclass in preamble is not supported."), alerts(editor));

        // The raw log, warnings first; a tap on one leads back to its file and line.
        editor.findViewById(R.id.btnViewRawLog).performClick();
        // The log is started for a result. The editor is paused and stopped, as Android does,
        // before the log activity is built from that intent.
        Intent logIntent = shadowOf(editor).getNextStartedActivityForResult().intent;
        controller.pause().stop();
        LogVerbnoxActivity log = Robolectric.buildActivity(LogVerbnoxActivity.class, logIntent).setup().get();
        LinearLayout llLog = log.findViewById(R.id.llLog);
        List<String> lines = texts(llLog);
        // Warnings come first, so the chapter warning is row 1, the same child that is tapped
        // below.
        assertEquals("Warn: Command \\textsc{second} not supported yet. (chapter.tex, line: 2)", lines.get(1));
        assertTrue(lines.contains("Info: Process: refs.bib. (main.tex, line: 30)"));
        llLog.getChildAt(1).performClick();
        assertEquals(Constant.RESULT_CODE_LOG_NOX, shadowOf(log).getResultCode());
        // Activities built separately don't pass results to each other, so the log's result is
        // handed to the editor before it resumes.
        shadowOf(editor).receiveResult(logIntent, Constant.RESULT_CODE_LOG_NOX, shadowOf(log).getResultIntent());
        controller.start().resume();
        idle();
        assertEquals(new File(project, "chapter.tex").getPath(), editor(editor).getCurrentDocument().getName());
        assertEquals("\\section{Second}\n".length(), text(editor).getSelectionStart());
    }

    /** An error ends the run without a PDF; the editor opens its alert list on the error. */
    @Test
    public void errorOpensAlerts() throws Exception {
        // The itemize is never closed, which the compiler reports as "Missing \end{itemize}." and
        // ends the run without a PDF.
        write(new File(project, "main.tex"), "\\documentclass{article}\n\\begin{document}\n\\begin{itemize}\n\\item one\n\\end{document}\n");
        LocalEditorActivity editor = openProject().get();
        shadowOf(editor).clickMenuItem(R.id.menuItemGenerateAndShowPDF);
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());

        assertFalse(pdf.exists());
        // When the run fails, no viewer activity is started.
        assertNull(shadowOf(editor).getNextStartedActivity());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.llAlert).getVisibility());
        assertTrue(alerts(editor).toString(), alerts(editor).contains("Missing \\end{itemize}."));
    }

    /** More than two resources are beyond a free user; the purchase flag alone lifts the limit. */
    @Test
    public void freeUserResourceLimit() throws Exception {
        // Pro is off, so the three PNGs exceed the free limit.
        setPro(false);
        write(new File(project, "main.tex"), HELLO);
        for (String name : new String[]{"a.png", "b.png", "c.png"}) {
            // Empty files are enough: the limit dialog appears before compiling, and HELLO doesn't
            // use the images.
            write(new File(project, name), "");
        }
        LocalEditorActivity editor = openProject().get();
        shadowOf(editor).clickMenuItem(R.id.menuItemGenerateAndShowPDF);
        idle();
        assertNotNull(dialog(editor, "DialogMaximumReached"));
        // The latest dialog has no progress bar, so no compile was started.
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.pbProgress));
        assertFalse(pdf.exists());

        // Only the pro flag changes, and the same files then compile to paper.pdf.
        setPro(true);
        shadowOf(editor).clickMenuItem(R.id.menuItemGenerateAndShowPDF);
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        assertTrue(pdf.isFile());
    }

    /**
     * Opens the editor on "paper" from the local project list.
     */
    private static ActivityController<LocalEditorActivity> openProject() throws Exception {
        return startEditor(tapProject(localList(), "paper"));
    }

    /**
     * Searches for each line from where the previous match ended, so text that repeats can't match
     * an earlier occurrence.
     */
    private static void assertInOrder(String text, String... lines) {
        int from = 0;
        for (String line : lines) {
            int at = text.indexOf(line, from);
            assertTrue(line + " in " + text, at >= 0);
            from = at + line.length();
        }
    }
}
