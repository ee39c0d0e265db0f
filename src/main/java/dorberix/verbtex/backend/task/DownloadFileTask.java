/*
 * Downloads a URL into a local file on a background task and shows a non-cancelable horizontal
 * progress dialog while it runs. doAsync publishes progress 0, which makes onProgressUpdate open
 * the dialog on the UI thread. FileDownloader then notifies this observer with the size of each
 * chunk, and update adds it to a running total to set the bar as a percentage of overallFileSize.
 * onPostExecute dismisses the dialog before handing the result to the base class.
 */
package dorberix.verbtex.backend.task;

import android.app.ProgressDialog;
import android.content.Context;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

import dorberix.verbtex.R;
import dorberix.verbtex.backend.Result;
import dorberix.verbtex.common.exception.ConnectException;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.synctask.FileDownloader;

public class DownloadFileTask extends BaseAsyncTask<Void, File> implements Observer {

    private static final ILogger logger = LogManager.getLogger();
    /**
     * Held weakly so the task does not keep the Context alive; if the Context has been collected,
     * no dialog is shown.
     */
    private WeakReference<Context> contextWeak;
    private File localFile;
    private String downloadUrl;
    private ProgressDialog dialog = null;
    private int downloadedBytes = 0;
    private long overallFileSize = 0;
    private FileDownloader fileDownloader;

    public DownloadFileTask(Context context, String downloadUrl, File localFile, long overallFileSize) {
        this.contextWeak = new WeakReference<>(context);
        this.downloadUrl = downloadUrl;
        this.localFile = localFile;
        this.fileDownloader = new FileDownloader(context);
        // Registering here means chunk notifications reach update from the very first byte that is
        // downloaded.
        this.fileDownloader.addObserver(this);
        this.overallFileSize = overallFileSize;
    }

    @Override
    protected Result<File> doAsync(Void[] p) throws ConnectException {

        // Mode 0 is MODE_FILE in onProgressUpdate, which creates the file progress dialog before
        // any bytes arrive.
        publishProgress(0);
        fileDownloader.download(downloadUrl, localFile);
        return new Result<File>(localFile);

    }

    @Override
    protected void onPostExecute(Result<File> r) {

        if (dialog != null) {
            try {
                dialog.dismiss();
                dialog = null;
            } catch (Exception e) {
                logger.error(e, "Could not close dialog");
            }
        }

        super.onPostExecute(r);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        final int MODE_FILE = 0;

        int mode = values[0];

        // Each progress update builds a new dialog, so the previous one is dismissed first to
        // avoid leaving a stray dialog on screen.
        if (dialog != null) {
            dialog.dismiss();
        }

        Context context = contextWeak.get();

        if (context == null) {
            return;
        }

        dialog = new ProgressDialog(context);
        dialog.setCancelable(false);

        if (mode == MODE_FILE) {
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setMessage(context.getString(R.string.downloadPdfPleaseWait));
        }

        dialog.show();
    }

    @Override
    public void update(Observable o, Object arg) {
        int max = 100;
        // The notification argument is parsed from its string form as a byte count; an argument
        // that is not numeric throws NumberFormatException.
        downloadedBytes += Integer.parseInt(arg.toString());
        // When the total size is unknown (zero or negative), the bytes are still counted but the
        // bar is not moved.
        if (overallFileSize > 0) {

            if (dialog != null) {
                // The division is done in double so it does not truncate to 0; for example, 250000
                // of 1000000 bytes gives 100 × 0.25 = 25.
                dialog.setProgress((int) (max * (downloadedBytes / (double) overallFileSize)));
            } else {
                logger.warn("Something is wrong here. No dialog present.");
            }
        }
    }
}
