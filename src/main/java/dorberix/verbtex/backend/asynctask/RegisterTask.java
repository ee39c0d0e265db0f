/*
 * Performs a registration through a RegisterActionBase on a background thread while a
 * non-cancelable wait dialog is shown. doInBackground first calls publishProgress so
 * onProgressUpdate builds the dialog from the action's fragment and message on the UI thread. It
 * then runs action.register(). onPostExecute dismisses the dialog and passes the StatusResult to
 * the action's IRegisterHandler.
 */
package dorberix.verbtex.backend.asynctask;

import android.app.Dialog;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import dorberix.verbtex.R;
import dorberix.verbtex.backend.model.StatusResult;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.frontend.handler.IRegisterHandler;

/**
 * Task for doing registration.
 */
public class RegisterTask extends AsyncTask<Void, Void, StatusResult>
{
    private static final ILogger logger = LogManager.getLogger();

    private RegisterActionBase action;
    private Dialog dialog = null;

    /**
     * Constructs a new {@link RegisterTask}.
     *
     * @param action {@link RegisterActionBase}.
     */
    public RegisterTask(RegisterActionBase action)
    {
        this.action = action;
    }

    @Override
    protected void onProgressUpdate(Void... units)
    {
        // Dismisses an earlier dialog first so repeated progress updates replace it instead of
        // stacking.
        if (dialog != null)
        {
            dialog.dismiss();
        }

        Fragment fragment = action.getContext();
        // getActivity is null once the fragment is detached; then no dialog is shown, but
        // registration still runs and the handler still gets the result.
        FragmentActivity activity = fragment.getActivity();
        if (activity == null)
        {
            return;
        }

        View dialogLayout = LayoutInflater.from(activity).inflate(R.layout.dialog_wait, null);
        final TextView tv = dialogLayout.findViewById(R.id.tvProgress);
        tv.setText(action.getMessage());

        dialog = new Dialog(activity);
        dialog.setContentView(dialogLayout);
        dialog.setCancelable(false);
        dialog.show();
    }
    
    @Override
    protected StatusResult doInBackground(Void... params)
    {
        // Only queues the dialog; registration starts right away and may finish before the dialog
        // appears.
        publishProgress();
        return action.register();
    }
    
    @Override
    protected void onPostExecute(StatusResult result)
    {
        // Close popup on post execute.
        if (dialog != null)
        {
            // A dismiss failure is logged and swallowed so that the registration handler is always
            // reached.
            try
            {
                dialog.dismiss();
                dialog = null;
            }
            catch (Exception e)
            {
                logger.error(e, "Could not close dialog");
            }
        }

        // For RegisterActionBase the handler is the same RemoteRegisterActivity that supplied the
        // fragment for the dialog.
        IRegisterHandler handler = action.getHandler();
        handler.handleRegister(result);
    }
}
