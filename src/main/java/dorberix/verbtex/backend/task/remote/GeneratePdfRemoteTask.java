/*
 * Asks the server to generate a PDF on a background task while a non-cancelable wait dialog is
 * shown. doAsync accepts exactly one request and publishes progress 0 to open the dialog before
 * calling remote.generatePdf. A connection failure becomes a result with the no-internet status
 * instead of an exception. onProgressUpdate rebuilds the dialog on each call, and onPostExecute
 * and onCancelled both dismiss it and clear the field before handing off to the base class.
 */
package dorberix.verbtex.backend.task.remote;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import dorberix.verbtex.R;
import dorberix.verbtex.backend.IRemote;
import dorberix.verbtex.backend.Remote;
import dorberix.verbtex.backend.model.GeneratePdfData;
import dorberix.verbtex.backend.model.GeneratePdfResult;
import dorberix.verbtex.backend.task.BaseAsyncTask;
import dorberix.verbtex.common.exception.ApplicationException;
import dorberix.verbtex.common.exception.ConnectException;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.Constant;

public class GeneratePdfRemoteTask extends BaseAsyncTask<GeneratePdfData, GeneratePdfResult> {

    private final static ILogger logger = LogManager.getLogger();
    private final IRemote remote;
    private final WeakReference<Context> contextWeak;
    /**
     * Created by the first progress update; null before then and again after completion or
     * cancellation.
     */
    private Dialog dialog = null;

    public GeneratePdfRemoteTask(Context context) {
        super();
        this.contextWeak = new WeakReference<>(context);
        this.remote = Remote.getInstance(context);
    }

    @Override
    protected dorberix.verbtex.backend.Result<GeneratePdfResult> doAsync(GeneratePdfData[] data)
            throws ApplicationException {
        if (data.length != 1) {
            throw new ApplicationException("[doAsync] Please provide exactly 1 data to generate.");
        }

        // Progress 0 is the value onProgressUpdate turns into the indeterminate "please wait"
        // dialog.
        publishProgress(0);

        GeneratePdfData generateData = data[0];
        GeneratePdfResult result;

        try {
            // Only ConnectException is turned into a status; any other exception from the call
            // leaves doAsync unhandled.
            result = remote.generatePdf(generateData);
        } catch (ConnectException e) {
            result = new GeneratePdfResult();
            result.status = Constant.STATUS_NO_INTERNET_CONNECTION;
        }

        return new dorberix.verbtex.backend.Result<>(result);
    }

    @Override
    protected void onProgressUpdate(Integer... progressParams) {
        int progress = progressParams[0];
        // Any earlier dialog is dismissed first, so repeated updates replace it rather than stack
        // new dialogs.
        if (dialog != null) {
            dialog.dismiss();
        }

        Context context = contextWeak.get();
        // Without a context no new dialog is built; the field still points to the one just
        // dismissed.
        if (context == null) {
            return;
        }

        LayoutInflater li = LayoutInflater.from(context);
        View view = li.inflate(R.layout.dialog_wait, null);

        ProgressBar pbProgress = view.findViewById(R.id.pbProgress);
        TextView tvProgress = view.findViewById(R.id.tvProgress);

        dialog = new Dialog(context);
        dialog.setContentView(view);
        dialog.setCancelable(false);

        // Only progress 0 sets the indeterminate bar and wait text; other values show the layout's
        // defaults.
        if (progress == 0) {
            pbProgress.setIndeterminate(true);
            tvProgress.setText(
                    context.getString(R.string.generatePleaseWait));
        }

        dialog.show();
    }

    @Override
    protected void onPostExecute(dorberix.verbtex.backend.Result<GeneratePdfResult> result) {
        if (dialog != null) {
            // Dismissal failures are logged rather than rethrown, and finally clears the field so
            // the dialog is never dismissed twice.
            try {
                dialog.dismiss();
            } catch (Exception e) {
                logger.error(e, "[onPostExecute] Could not close dialog");
            } finally {
                dialog = null;
            }
        }

        // Called only after the dialog is closed and the field cleared.
        super.onPostExecute(result);
    }

    @Override
    protected void onCancelled() {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                logger.error(e, "[onCancelled] Could not close dialog");
            } finally {
                dialog = null;
            }
        }
        super.onCancelled();
    }
}
