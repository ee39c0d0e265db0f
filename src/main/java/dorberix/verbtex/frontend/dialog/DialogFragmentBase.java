/*
 * Base dialog that sizes its window to a maximum width in dp, converted to pixels and capped at
 * the screen width, with content-wrapped height. The sizing runs on start and again after every
 * configuration change, such as a rotation.
 */
package dorberix.verbtex.frontend.dialog;

import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;

public class DialogFragmentBase extends DialogFragment {

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        adjustDialogWidth();
    }

    @Override
    public void onStart() {
        super.onStart();
        adjustDialogWidth();
    }

    private void adjustDialogWidth() {
        // Dialogs without a window are left at their default size.
        if (getDialog() != null && getDialog().getWindow() != null) {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            int screenWidth = displayMetrics.widthPixels;
            float density = getResources().getDisplayMetrics().density;
            // For example, 450dp at density 2.0 gives 900px, which is clamped to 720 on a
            // 720px-wide screen.
            int desiredWidth = (int) (getMaxWidthInDp() * density);
            if (desiredWidth > screenWidth)
                desiredWidth = screenWidth;
            getDialog().getWindow().setLayout(desiredWidth, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Subclasses override this hook to change the cap; the default is 450dp.
     */
    protected int getMaxWidthInDp() {
        return 450;
    }
}
