package dorberix.verbtex.frontend.local;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import dorberix.verbtex.R;
import dorberix.verbtex.editor.DorberixEditor;
import dorberix.verbtex.frontend.fragment.local.EditorLocalFragment;

/**
 * The project the editor tests open, and the way a user gets to it: the local project list, a tap.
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

    /**
     * Robolectric keeps one external files dir for all tests of a run: the tests call this before and
     * after they run, to empty it and to stop their editors, whose autosave would write into it.
     */
    public static void reset() {
        for (ActivityController<LocalEditorActivity> controller : editors) {
            if (editor(controller.get()) != null) {
                controller.pause();
            }
        }
        editors.clear();
        delete(local());
        local().mkdirs();
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /** Thesis/chapters/{main,intro}.tex, Thesis/refs.bib, Thesis/figure.png */
    public static File writeThesis() throws Exception {
        File project = new File(local(), "Thesis");
        write(new File(project, "chapters/main.tex"), MAIN);
        write(new File(project, "chapters/intro.tex"), INTRO);
        write(new File(project, "refs.bib"), "@book{b, title={Birds}}\n");
        Files.write(new File(project, "figure.png").toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        return project;
    }

    public static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    public static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Only tests write this pref; in the app BillingService does. */
    public static void setPro(boolean pro) {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("prefIsVerbtexPro", pro).commit();
    }

    public static void grantPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (background tasks post their results there). */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            idle();
            try {
                Thread.sleep(5); // real time: SystemClock.sleep would move the looper's clock on
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The local project list with its projects loaded. */
    public static LocalProjectListActivity projectList(Intent intent) {
        LocalProjectListActivity list = Robolectric.buildActivity(LocalProjectListActivity.class, intent).setup().get();
        ListView lvProjects = list.findViewById(R.id.lvProjects);
        waitFor("project list", () -> lvProjects.getAdapter() != null);
        return list;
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

    public static ActivityController<LocalEditorActivity> startEditor(Intent intent) {
        ActivityController<LocalEditorActivity> controller = Robolectric.buildActivity(LocalEditorActivity.class, intent).setup();
        editors.add(controller);
        waitFor("editor", () -> editor(controller.get()) != null);
        idle();
        return controller;
    }

    /** Opens Thesis as a pro user does (a free user may open at most two .tex/.bib files): list, tap, editor. */
    public static ActivityController<LocalEditorActivity> openThesis() throws Exception {
        grantPermissions();
        writeThesis();
        setPro(true);
        Intent intent = tapProject(projectList(null), "Thesis");
        assertNotNull(intent);
        return startEditor(intent);
    }

    public static EditorLocalFragment editor(LocalEditorActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.flRoot);
        return fragment instanceof EditorLocalFragment && fragment.isResumed() ? (EditorLocalFragment) fragment : null;
    }

    public static DorberixEditor text(LocalEditorActivity activity) {
        return activity.findViewById(R.id.mainTextArea);
    }

    public static String title(LocalEditorActivity activity) {
        return activity.getSupportActionBar().getTitle().toString();
    }

    public static void menu(LocalEditorActivity activity, int id) {
        editor(activity).onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    /** Ctrl (+ Shift) + key, as a hardware keyboard sends it to the editor. */
    public static void ctrl(LocalEditorActivity activity, int keyCode, boolean shift) {
        long now = SystemClock.uptimeMillis();
        int meta = KeyEvent.META_CTRL_ON | (shift ? KeyEvent.META_SHIFT_ON : 0);
        text(activity).dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0, meta));
        idle();
    }

    public static void key(LocalEditorActivity activity, int keyCode) {
        long now = SystemClock.uptimeMillis();
        text(activity).dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0));
        idle();
    }

    /** The dialog fragment shown under the tag. */
    public static DialogFragment dialog(LocalEditorActivity activity, String tag) {
        idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    public static void click(DialogFragment dialog, int id) {
        dialog.requireView().findViewById(id).performClick();
        idle();
    }

    public static void setText(DialogFragment dialog, int id, String text) {
        ((TextView) dialog.requireView().findViewById(id)).setText(text);
    }

    /** Opens the outline drawer as the toolbar's home button does. */
    public static void openDrawer(LocalEditorActivity activity) {
        menu(activity, android.R.id.home);
    }

    public static void click(LocalEditorActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** The first texts of the rows of a list in the outline. */
    public static List<String> rows(LocalEditorActivity activity, int listId) {
        LinearLayout list = activity.findViewById(listId);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) ((ViewGroup) list.getChildAt(i)).getChildAt(0)).getText().toString());
        }
        return rows;
    }

    public static List<String> outlineRows(LocalEditorActivity activity) {
        return rows(activity, R.id.outline);
    }

    public static ViewGroup row(LocalEditorActivity activity, int listId, String text) {
        LinearLayout list = activity.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            if (((TextView) row.getChildAt(0)).getText().toString().equals(text)) {
                return row;
            }
        }
        throw new AssertionError("no row " + text + " in " + rows(activity, listId));
    }

    public static ViewGroup outlineRow(LocalEditorActivity activity, String text) {
        return row(activity, R.id.outline, text);
    }

    public static void tap(View view) {
        view.performClick();
        idle();
    }
}
