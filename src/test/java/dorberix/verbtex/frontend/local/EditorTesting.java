package dorberix.verbtex.frontend.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import dorberix.verbtex.R;
import dorberix.verbtex.editor.DorberixEditor;
import dorberix.verbtex.frontend.EditorActivity;
import dorberix.verbtex.frontend.ProjectListActivity;
import dorberix.verbtex.frontend.VerbTexActivity;
import dorberix.verbtex.frontend.fragment.EditorFragment;
import dorberix.verbtex.frontend.preferences.AppPreferencesActivity;

/**
 * What the tests share on the app's side: the ways a user takes through the screens (start menu,
 * project lists, editors, dialogs), waiting for background work, and the files a test writes.
 */
public final class EditorTesting {

    /** The \input without braces must not end the outline (OutlineManager). */
    public static final String MAIN = "\\documentclass{article}\n\\input macros\n\\begin{document}\n\\section{Intro}\n"
            + "\\input{chapters/intro}\n\\bibliography{refs}\n\\end{document}\n";
    public static final String INTRO = "\\subsection{Background}\nBirds sing.\n";

    private EditorTesting() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static File local() {
        return new File(app().getExternalFilesDir(null), "Local");
    }

    private static final List<ActivityController<LocalEditorActivity>> editors = new ArrayList<>();

    /** Pauses the local editors a test started: their autosave thread would run on into later tests. */
    public static void stopEditors() {
        for (ActivityController<LocalEditorActivity> controller : editors) {
            if (editor(controller.get()) != null) {
                controller.pause();
            }
        }
        editors.clear();
    }

    public static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /** Thesis/chapters/{main,intro}.tex, Thesis/refs.bib, Thesis/figure.png */
    public static void writeThesis() throws Exception {
        File project = new File(local(), "Thesis");
        write(new File(project, "chapters/main.tex"), MAIN);
        write(new File(project, "chapters/intro.tex"), INTRO);
        write(new File(project, "refs.bib"), "@book{b, title={Birds}}\n");
        writePng(new File(project, "figure.png"));
    }

    public static void write(File file, String text) throws Exception {
        write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    public static void write(File file, byte[] bytes) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    /** The file's text, null while it can't be read. */
    public static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** A blue PNG of 40 x 40 px. */
    public static void writePng(File file) throws Exception {
        Bitmap dot = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        dot.eraseColor(Color.BLUE);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            dot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** A PDF with a page per colour, each filled with its colour but for a margin. */
    public static void writePdf(File file, int... colors) throws Exception {
        file.getParentFile().mkdirs();
        try (PDDocument doc = new PDDocument()) {
            for (int color : colors) {
                PDPage page = new PDPage(PDRectangle.A6);
                doc.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                    content.setNonStrokingColor(new java.awt.Color(color, true));
                    content.addRect(20, 20, page.getMediaBox().getWidth() - 40, page.getMediaBox().getHeight() - 40);
                    content.fill();
                }
            }
            doc.save(file);
        }
    }

    /** The PDF files under the folder. */
    public static List<File> pdfs(File folder) throws IOException {
        try (Stream<Path> files = Files.walk(folder.toPath())) {
            return files.map(Path::toFile).filter(f -> f.getName().endsWith(".pdf")).toList();
        }
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** Only tests write this pref; in the app BillingService does. */
    public static void setPro(boolean pro) {
        prefs().edit().putBoolean("prefIsVerbtexPro", pro).commit();
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Idles the main looper until the condition holds (background tasks post their results there). */
    public static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            idle();
            Thread.sleep(10); // real time: SystemClock.sleep would move the looper's clock on
        }
        idle();
    }

    /** The intent of the activity started last, which must be of the given type. */
    public static Intent next(Activity activity, Class<? extends Activity> type) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Builds the activity of the type that the activity started last, as Android would start it. */
    public static <T extends Activity> T started(Activity from, Class<T> type) {
        return Robolectric.buildActivity(type, next(from, type)).setup().get();
    }

    /** Waits until the latest toast says the text. */
    public static void waitForToast(String text) throws Exception {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The start menu; on the first start the user accepts the terms of use. */
    public static VerbTexActivity start() {
        VerbTexActivity start = Robolectric.buildActivity(VerbTexActivity.class).setup().get();
        DialogFragment terms = dialog(start, "dialog_termsofuse");
        if (terms != null) {
            click(terms, R.id.btnAccept);
        }
        return start;
    }

    /** Start menu → Options: the preferences of the settings screen. */
    public static PreferenceFragmentCompat settings(VerbTexActivity start) {
        shadowOf(start).clickMenuItem(R.id.menuItemOptions);
        return (PreferenceFragmentCompat) started(start, AppPreferencesActivity.class).getSupportFragmentManager()
                .findFragmentById(R.id.appSettingsContainer);
    }

    /** Start menu → local mode: the project list, loaded. */
    public static LocalProjectListActivity localList() throws Exception {
        return localList(start());
    }

    public static LocalProjectListActivity localList(VerbTexActivity start) throws Exception {
        start.findViewById(R.id.btnLocal).performClick();
        LocalProjectListActivity list = started(start, LocalProjectListActivity.class);
        ListView lvProjects = list.findViewById(R.id.lvProjects);
        waitFor(() -> lvProjects.getAdapter() != null);
        return list;
    }

    /** Adds a project through the list's add button and DialogAddProject. */
    public static void addProject(ProjectListActivity list, String name) {
        click(list, R.id.btnAddProject);
        DialogFragment add = dialog(list, "dialogAddProject");
        setText(add, R.id.etAddProject, name);
        click(add, R.id.btnAdd);
    }

    /** Taps the named project in the list and returns the activity the list started, or null. */
    public static Intent tapProject(LocalProjectListActivity list, String name) {
        ListView lvProjects = list.findViewById(R.id.lvProjects);
        for (int i = 0; i < lvProjects.getCount(); i++) {
            if (name.equals(lvProjects.getItemAtPosition(i).toString())) {
                lvProjects.performItemClick(null, i, i);
                idle();
                return shadowOf(list).getNextStartedActivity();
            }
        }
        throw new AssertionError("no project " + name);
    }

    public static ActivityController<LocalEditorActivity> startEditor(Intent intent) throws Exception {
        ActivityController<LocalEditorActivity> controller = Robolectric.buildActivity(LocalEditorActivity.class, intent).setup();
        editors.add(controller);
        waitFor(() -> editor(controller.get()) != null);
        return controller;
    }

    /** Opens Thesis as a pro user does (a free user may open at most two .tex/.bib files): list, tap, editor. */
    public static ActivityController<LocalEditorActivity> openThesis() throws Exception {
        writeThesis();
        setPro(true);
        Intent intent = tapProject(localList(), "Thesis");
        assertNotNull(intent);
        return startEditor(intent);
    }

    /** The editor fragment once the project is loaded, else null. */
    public static EditorFragment editor(EditorActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.flRoot);
        return fragment instanceof EditorFragment && fragment.isResumed() ? (EditorFragment) fragment : null;
    }

    public static DorberixEditor text(Activity activity) {
        return activity.findViewById(R.id.mainTextArea);
    }

    public static String title(EditorActivity activity) {
        return activity.getSupportActionBar().getTitle().toString();
    }

    public static void menu(EditorActivity activity, int id) {
        editor(activity).onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    /** Ctrl (+ Shift) + key, as a hardware keyboard sends it to the editor. */
    public static void ctrl(Activity activity, int keyCode, boolean shift) {
        long now = SystemClock.uptimeMillis();
        int meta = KeyEvent.META_CTRL_ON | (shift ? KeyEvent.META_SHIFT_ON : 0);
        text(activity).dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0, meta));
        idle();
    }

    public static void key(Activity activity, int keyCode) {
        long now = SystemClock.uptimeMillis();
        text(activity).dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0));
        idle();
    }

    /** The dialog fragment showing under the tag, or null. */
    public static DialogFragment dialog(FragmentActivity activity, String tag) {
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing() ? dialog : null;
    }

    /** Waits until the dialog fragment under the tag shows, and returns it. */
    public static DialogFragment shown(FragmentActivity activity, String tag) throws Exception {
        waitFor(() -> dialog(activity, tag) != null);
        return dialog(activity, tag);
    }

    public static void click(DialogFragment dialog, int id) {
        tap(dialog.requireDialog().findViewById(id));
    }

    public static void setText(DialogFragment dialog, int id, String text) {
        ((TextView) dialog.requireDialog().findViewById(id)).setText(text);
    }

    /** Opens the outline drawer as the toolbar's home button does. */
    public static void openDrawer(EditorActivity activity) {
        menu(activity, android.R.id.home);
    }

    public static void click(Activity activity, int id) {
        tap(activity.findViewById(id));
    }

    public static void tap(View view) {
        view.performClick();
        idle();
    }

    /** The views of the type under the view, the view itself included, in the order they are laid out. */
    public static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> views = new ArrayList<>();
        if (type.isInstance(view)) {
            views.add(type.cast(view));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            views.addAll(views(((ViewGroup) view).getChildAt(i), type));
        }
        return views;
    }

    public static List<String> texts(View view) {
        return views(view, TextView.class).stream().map(text -> text.getText().toString()).toList();
    }

    /** The first texts of the rows of a list in the outline. */
    public static List<String> rows(Activity activity, int listId) {
        LinearLayout list = activity.findViewById(listId);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) ((ViewGroup) list.getChildAt(i)).getChildAt(0)).getText().toString());
        }
        return rows;
    }

    public static List<String> outlineRows(Activity activity) {
        return rows(activity, R.id.outline);
    }

    public static ViewGroup row(Activity activity, int listId, String text) {
        LinearLayout list = activity.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            if (((TextView) row.getChildAt(0)).getText().toString().equals(text)) {
                return row;
            }
        }
        throw new AssertionError("no row " + text + " in " + rows(activity, listId));
    }

    public static ViewGroup outlineRow(Activity activity, String text) {
        return row(activity, R.id.outline, text);
    }

    /** Opens the per-file actions of the outline row and picks one (0 rename, 1 move, 2 remove). */
    public static void fileAction(EditorActivity activity, String row, int item) {
        tap(outlineRow(activity, row).getChildAt(1));
        AlertDialog actions = (AlertDialog) dialog(activity, "DialogDocumentHandle").getDialog();
        actions.getListView().performItemClick(null, item, item);
        idle();
    }

    /** The outline's button for a device file: the folder typed in, the file picked in the system picker. */
    public static void pick(EditorActivity activity, String folder, File file) {
        click(activity, R.id.btnExistingFile);
        DialogFragment manage = dialog(activity, "DialogManageFileFolder");
        setText(manage, R.id.etSubfolder, folder);
        click(manage, R.id.btnChooseFile);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    /** The rows of the outline's alert list as shown: a file, or "line | message". */
    public static List<String> alerts(Activity activity) {
        LinearLayout alerts = activity.findViewById(R.id.llOutlineAlert);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < alerts.getChildCount(); i++) {
            List<String> shown = new ArrayList<>();
            for (TextView text : views(alerts.getChildAt(i), TextView.class)) {
                if (text.getVisibility() == View.VISIBLE) {
                    shown.add(text.getText().toString());
                }
            }
            rows.add(String.join(" | ", shown));
        }
        return rows;
    }
}
