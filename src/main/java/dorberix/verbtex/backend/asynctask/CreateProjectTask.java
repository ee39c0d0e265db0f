/*
 * Runs CreateProjectRemoteAction.createProject off the UI thread behind a wait dialog and hands
 * the result to the action's handler. doInBackground first calls publishProgress so
 * onProgressUpdate builds the dialog on the UI thread from the action's context and message.
 * onPostExecute dismisses that dialog before calling handleCreateRemoteProject.
 */
package dorberix.verbtex.backend.asynctask;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import dorberix.verbtex.R;
import dorberix.verbtex.backend.model.CreateProjectResult;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.frontend.remote.CreateProjectRemoteAction;

/**
 * Task for creating remote project.
 */
public class CreateProjectTask extends AsyncTask<Void, Void, CreateProjectResult>
{
    private static final ILogger logger = LogManager.getLogger();

    private CreateProjectRemoteAction action;
    private Dialog dialog = null;

    /**
     * Constructs a new {@link CreateProjectTask}.
     *
     * @param action {@link CreateProjectRemoteAction}.
     */
    public CreateProjectTask(CreateProjectRemoteAction action)
    {
        this.action = action;
    }

    @Override
    protected void onProgressUpdate(Void... units)
    {
        // Dismisses an earlier dialog so repeated progress updates never leave two dialogs open.
        if (dialog != null)
        {
            dialog.dismiss();
        }

        Context context = action.getContext();
        // Without a context no dialog is shown; the result is still delivered in onPostExecute.
        if (context == null)
        {
            return;
        }

        View dialogLayout = LayoutInflater.from(context).inflate(R.layout.dialog_wait, null);
        final TextView tv = dialogLayout.findViewById(R.id.tvProgress);
        tv.setText(action.getMessage());

        dialog = new Dialog(context);
        dialog.setContentView(dialogLayout);
        dialog.setCancelable(false);
        dialog.show();
    }
    
    @Override
    protected CreateProjectResult doInBackground(Void... params)
    {
        // Queues the dialog and carries on at once; the creation call does not wait for the dialog
        // to appear.
        publishProgress();
        return action.createProject();
    }
    
    @Override
    protected void onPostExecute(CreateProjectResult result)
    {
        // Close popup on post execute.
        if (dialog != null)
        {
            // Failures while dismissing, for example when the window is already gone, are logged
            // so the handler below is still called.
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

        action.getHandler().handleCreateRemoteProject(result);
    }
}
