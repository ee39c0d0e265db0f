/*
 * Shared base for editor screens, offering helpers to close the host activity, redirect to login,
 * swap a fragment into the root frame, show dialogs and toasts, and read or write the current
 * project held by the host. It tracks at most one blocking wait dialog in a field, which
 * showDialog replaces and dismissDialog clears. Project access casts the host to EditorActivity,
 * so subclasses must be hosted by one.
 */
package dorberix.verbtex.frontend.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;

import dorberix.verbtex.R;
import dorberix.verbtex.VelaraApplication;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.domain.ProjectBase;
import dorberix.verbtex.frontend.EditorActivity;
import dorberix.verbtex.frontend.remote.RemoteLoginRegisterActivity;

/**
 * Common BaseFragment for activities with document editor.
 */
public abstract class BaseEditorFragment extends Fragment {

    private static final ILogger logger = LogManager.getLogger();

    protected static final Gson SERIALIZER = new Gson();
    protected Menu menu;

    /**
     * Wait dialog currently shown by showDialog, or null; showDialog dismisses any earlier one
     * before replacing it.
     */
    private Dialog dialog = null;

    protected void closeActivity() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        } else {
            logger.error("[closeActivity] Can't close activity. Activity is not available.");
        }
    }

    protected void redirectToLogin() {
        Intent intent = new Intent(VelaraApplication.getAppContext(), RemoteLoginRegisterActivity.class);
        // With CLEAR_TOP, if the login activity is already in the task, the activities above it
        // are finished and it is brought forward instead of another copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivity(intent);
    }

    /**
     * Arguments are set before the transaction so the new fragment has them when created; replace
     * removes whatever is in flRoot, and no back stack entry is added.
     */
    protected void showFragment(BaseEditorFragment fragment, Bundle arguments, String identifier) {
        fragment.setArguments(arguments);
        // The manager is null when the fragment is not attached; nothing is shown then, though the
        // arguments were already set.
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager == null) {
            logger.error("Can't load fragment manager.");
            return;
        }
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.flRoot, fragment, identifier);
        fragmentTransaction.commit();
    }

    public void showDialog(@StringRes int message) {
        if (this.dialog != null) {
            this.dialog.dismiss();
        }

        Context context = this.getContext();
        if (context == null) return;
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_wait, null);

        TextView tvProgress = dialogView.findViewById(R.id.tvProgress);
        tvProgress.setText(message);

        this.dialog = new Dialog(context);
        this.dialog.setContentView(dialogView);
        // Not cancelable, so Back or an outside touch won't close it; callers must call
        // dismissDialog.
        this.dialog.setCancelable(false);
        this.dialog.show();
    }

    public void dismissDialog() {
        if (this.dialog != null) {
            try {
                this.dialog.dismiss();
            } catch (Exception e) {
                logger.error(e, "Could not close dialog");
            } finally {
                // Cleared in finally so a failed dismiss still leaves the field empty for the next
                // showDialog.
                this.dialog = null;
            }
        }
    }

    protected void tryShowDialog(DialogFragment dialogFragment, String tag) {
        try {
            // show throws IllegalStateException once the fragment manager has saved its state; the
            // dialog is then skipped and only logged.
            dialogFragment.show(this.getParentFragmentManager(), tag);
        } catch (IllegalStateException e) {
            logger.error(e, "[tryShowDialog] Could not show dialog.");
        }
    }

    public ProjectBase getCurrentProject() {
        if (this.getActivity() != null) {
            // Returns null when the fragment is detached, so callers must check the result.
            return ((EditorActivity) this.getActivity()).getCurrentProject();
        } else {
            logger.error("[getCurrentProject] Can't get current project. Activity is not available.");
            return null;
        }
    }

    public void setCurrentProject(ProjectBase proj) {
        if (this.getActivity() != null) {
            ((EditorActivity) this.getActivity()).setCurrentProject(proj);
        } else {
            logger.error("[setCurrentProject] Can't set current project. Activity is not available.");
        }
    }


    protected void showToast(@StringRes int stringRes) {
        // The application context is tried first, then the fragment's; if both are null the toast
        // is silently skipped.
        Context context = VelaraApplication.getAppContext();
        if (context == null) {
            context = getContext();
        }
        if (context == null) {
            return;
        }
        Toast.makeText(context, stringRes, Toast.LENGTH_SHORT).show();
    }

    protected void showToast(String text) {
        Context context = VelaraApplication.getAppContext();
        if (context == null) {
            context = getContext();
        }
        if (context == null) {
            return;
        }
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
