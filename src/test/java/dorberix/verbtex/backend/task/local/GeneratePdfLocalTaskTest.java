package dorberix.verbtex.backend.task.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;
import androidx.viewpager2.widget.ViewPager2;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import dorberix.verbtex.R;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.frontend.LogActivity;
import dorberix.verbtex.frontend.VerbTexActivity;
import dorberix.verbtex.frontend.fragment.EditorFragment;
import dorberix.verbtex.frontend.local.LocalEditorActivity;
import dorberix.verbtex.frontend.local.LocalProjectListActivity;
import server.Server;

/** J13: a local project compiled on the app's server (the stand-in), from the editor's generate action. */
@RunWith(RobolectricTestRunner.class)
public class GeneratePdfLocalTaskTest {

    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");

    private Application app;
    private Server server;
    private String defaultAddress;
    private File project;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new Server(Files.createTempDirectory("server")).start(0);
        defaultAddress = Constant.SERVER_ADDRESS;
        System.setProperty("serverAddress", "http://127.0.0.1:" + server.port());
        project = new File(app.getExternalFilesDir(null), "Local/paper");
        write("main.tex", "\\documentclass{article}\n\\usepackage{graphicx}\n\\begin{document}\nMain text \\cite{knuth}.\n"
                + "\\input{chapter}\n\\includegraphics{img/dot.png}\n\\bibliographystyle{plain}\n\\bibliography{refs}\n\\end{document}\n");
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("serverAddress");
        Constant.SERVER_ADDRESS = defaultAddress;
    }

    /** Two .tex files, a .bib and a PNG: the PDF is shown; then a mistake typed in: alerts and the log. */
    @Test
    public void compileOnServerFromEditor() throws Exception {
        write("chapter.tex", "Chapter text.\n");
        write("refs.bib", "@book{knuth, author={Donald Knuth}, title={The TeXbook}, year={1984}}\n");
        write("img/dot.png", PNG);
        // Three documents are over the free limit of two.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefIsVerbtexPro", true).commit();

        EditorFragment editor = openEditor();
        Activity activity = editor.requireActivity();
        shadowOf(activity).clickMenuItem(R.id.menuItemGenerateAndShowPDF);
        waitFor(() -> activity.findViewById(R.id.pdfViewer).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.llNotSetView).getVisibility());
        assertEquals(1, ((ViewPager2) activity.findViewById(R.id.pdfView)).getAdapter().getItemCount());
        List<File> pdfs;
        try (Stream<java.nio.file.Path> files = Files.walk(project.getParentFile().toPath())) {
            pdfs = files.map(java.nio.file.Path::toFile).filter(f -> f.getName().endsWith(".pdf")).toList();
        }
        assertEquals(1, pdfs.size());
        try (PDDocument pdf = Loader.loadPDF(pdfs.get(0))) {
            String text = new PDFTextStripper().getText(pdf).replaceAll("\\s+", " ");
            assertTrue(text, text.contains("Main text [1]. Chapter text."));
            assertTrue(text, text.contains("Donald Knuth. The TeXbook"));
            assertTrue(pdf.getPage(0).getResources().getXObjectNames().iterator().hasNext());
        }

        EditText text = activity.findViewById(R.id.mainTextArea);
        String document = project.toPath().relativize(new File(editor.getCurrentDocument().getName()).toPath()).toString();
        text.setText("\\undefinedmacro\n" + text.getText());
        shadowOf(activity).clickMenuItem(R.id.menuItemGenerateAndShowPDF);
        waitFor(() -> app.getString(R.string.couldNotGenerate).equals(ShadowToast.getTextOfLatestToast()));
        LinearLayout alerts = activity.findViewById(R.id.llOutlineAlert);
        waitFor(() -> alerts.getChildCount() > 0);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < alerts.getChildCount(); i++) {
            LinearLayout row = (LinearLayout) alerts.getChildAt(i);
            StringBuilder line = new StringBuilder();
            for (int j = 0; j < row.getChildCount(); j++) {
                if (row.getChildAt(j) instanceof TextView && row.getChildAt(j).getVisibility() == View.VISIBLE) {
                    line.append(line.length() > 0 ? " | " : "").append(((TextView) row.getChildAt(j)).getText());
                }
            }
            rows.add(line.toString());
        }
        assertTrue(rows.toString(), rows.indexOf(document) >= 0);
        assertEquals("Line 1 | Undefined control sequence., l.1 \\undefinedmacro", rows.get(rows.indexOf(document) + 1));

        activity.findViewById(R.id.btnViewRawLog).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LogActivity.class.getName(), next.getComponent().getClassName());
        LogActivity log = Robolectric.buildActivity(LogActivity.class, next).setup().get();
        CharSequence shown = ((TextView) log.findViewById(R.id.tvLog)).getText();
        int error = shown.toString().indexOf("! Undefined control sequence.");
        assertTrue(shown.toString(), error > 0 && shown.toString().contains("This is pdfTeX"));
        assertEquals(1, ((Spanned) shown).getSpans(error, error + 1, ForegroundColorSpan.class).length);
    }

    /** A resource over the server's limit names the file; a server out of reach offers offline compiling. */
    @Test
    public void fileTooLargeAndNoServer() throws Exception {
        // Over the stand-in's 10 MB limit.
        write("img/big.png", new byte[11 << 20]);
        EditorFragment editor = openEditor();
        Activity activity = editor.requireActivity();
        shadowOf(activity).clickMenuItem(R.id.menuItemGenerateAndShowPDF);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.theFileMayBeAtMostLarge, "big.png"), ShadowToast.getTextOfLatestToast());

        server.stop();
        shadowOf(activity).clickMenuItem(R.id.menuItemGenerateAndShowPDF);
        // For a local project "no internet" is the dialog that points to offline compiling in the settings.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.btnSettings) != null);
    }

    private EditorFragment openEditor() throws Exception {
        VerbTexActivity start = Robolectric.buildActivity(VerbTexActivity.class).setup().get();
        idle();
        ((DialogFragment) start.getSupportFragmentManager().findFragmentByTag("dialog_termsofuse"))
                .getDialog().findViewById(R.id.btnAccept).performClick();
        idle();
        start.findViewById(R.id.btnLocal).performClick();
        LocalProjectListActivity list = Robolectric.buildActivity(LocalProjectListActivity.class,
                shadowOf(start).getNextStartedActivity()).setup().get();
        ListView lv = list.findViewById(R.id.lvProjects);
        waitFor(() -> lv.getAdapter() != null && lv.getCount() == 1);
        lv.performItemClick(null, 0, 0);
        LocalEditorActivity editor = Robolectric.buildActivity(LocalEditorActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        waitFor(() -> editor.getSupportFragmentManager().findFragmentById(R.id.flRoot) instanceof EditorFragment);
        return (EditorFragment) editor.getSupportFragmentManager().findFragmentById(R.id.flRoot);
    }

    private void write(String name, Object content) throws Exception {
        File file = new File(project, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content instanceof byte[] ? (byte[]) content : content.toString().getBytes());
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            idle();
        }
    }
}
