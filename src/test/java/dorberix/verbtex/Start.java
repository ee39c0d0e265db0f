/*
 * Launches the app under Robolectric as the launcher would and reports what the first screen
 * shows. It asks the package manager for the launcher intent and resolves the activity class. It
 * builds that activity through its full setup and lets queued main-thread work run. It then walks
 * the window's view tree, printing visible non-empty texts, and draws the window into a PNG. If a
 * dialog is still showing afterwards, the same two steps repeat for the dialog's window.
 */
package dorberix.verbtex;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app as Android would (the manifest's Application and launcher activity), prints the texts
 * its window shows and writes a PNG of the window, and of a dialog on top. Not a test: run it with
 * `mvn -B -q test -Dtest=Start`; a plain `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent comes from the manifest's launcher entry, so no activity class is
        // named here.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
        // Fails with ClassCastException if the resolved class is not an Activity.
        Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        // setup drives the activity through create, start and resume, and makes it visible.
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        // Runs work posted to the main thread during startup, such as a dialog shown from a
        // handler, before the window is read.
        ShadowLooper.idleMainLooper();

        View decor = activity.getWindow().getDecorView();
        System.out.println("== " + app.getClass().getSimpleName() + " started " + type.getSimpleName());
        print(decor);
        // The start.png system property overrides the target path; the dialog image always goes to
        // target/start-dialog.png.
        System.out.println("== screenshot: " + save(decor, System.getProperty("start.png", "target/start.png")));

        // Only the most recent dialog is checked, and only if it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogDecor = dialog.getWindow().getDecorView();
            System.out.println("== dialog on top");
            print(dialogDecor);
            System.out.println("== screenshot: " + save(dialogDecor, "target/start-dialog.png"));
        }
    }

    private static void print(View view) {
        // An invisible view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }

    private static String save(View view, String path) throws Exception {
        // The bitmap takes the laid-out size of the view; native graphics mode makes draw produce
        // real pixels.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File(path);
        try (OutputStream out = new FileOutputStream(file)) {
            // Quality 100 is passed, which PNG ignores since it is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Returns the path with the pixel size, for example "target/start.png (720x1280)" at xhdpi
        // for 360x640 dp.
        return file.getPath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")";
    }
}
