/*
 * Copies a remote project into a new local folder: the server builds a zip, the task downloads it
 * next to the folder, extracts it with a path check, and deletes it. doInBackground first calls
 * publishProgress so onProgressUpdate shows a non-cancelable wait dialog on the UI thread.
 * onPostExecute dismisses that dialog and hands the StatusResult to the activity's
 * handleCopyToLocalMode. The same activity is held weakly for building the dialog and strongly as
 * the result handler. Outcomes are STATUS_NOK, STATUS_PROJECT_EXISTS,
 * STATUS_NO_INTERNET_CONNECTION, or the status of the server's zip result.
 */
package dorberix.verbtex.backend.asynctask;

import android.app.Dialog;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import dorberix.verbtex.R;
import dorberix.verbtex.backend.IRemote;
import dorberix.verbtex.backend.Remote;
import dorberix.verbtex.backend.model.GenerateZipData;
import dorberix.verbtex.backend.model.GenerateZipResult;
import dorberix.verbtex.backend.model.StatusResult;
import dorberix.verbtex.common.exception.ConnectException;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.VelaraUtility;
import dorberix.verbtex.frontend.ICopyToLocalModeHandler;
import dorberix.verbtex.frontend.remote.RemoteProjectListActivity;

/**
 * Task for copying project to local mode.
 */
public class CopyToLocalModeTask extends AsyncTask<Void, Void, StatusResult>
{
    private static final ILogger logger = LogManager.getLogger();

    protected IRemote remote;
    private final WeakReference<RemoteProjectListActivity> contextWeak;
    private final ICopyToLocalModeHandler handler;
    private final String message;
    private final GenerateZipData generateZipData;
    private final File newLocalFile;
    /**
     * Read and written only in onProgressUpdate and onPostExecute, which AsyncTask runs on the UI
     * thread.
     */
    private Dialog dialog = null;

    /**
     * Constructs a new {@link CopyToLocalModeTask}.
     *
     * @param handler {@link RemoteProjectListActivity}.
     * @param message The message to be displayed when this task is executed.
     * @param generateZipData {@link GenerateZipData}.
     * @param newLocalFile The new file.
     */
    public CopyToLocalModeTask(RemoteProjectListActivity handler, String message, GenerateZipData generateZipData, File newLocalFile)
    {
        this.contextWeak = new WeakReference<>(handler);
        this.handler = handler;
        this.message = message;
        this.generateZipData = generateZipData;
        this.newLocalFile = newLocalFile;
        // The remote is resolved once, with the activity, at construction time.
        remote = Remote.getInstance(handler);
    }

    @Override
    protected void onProgressUpdate(Void... units)
    {
        // Dismisses an earlier dialog first, so a second progress update replaces the dialog
        // instead of stacking a new one on top.
        if (dialog != null)
        {
            dialog.dismiss();
        }

        // If the activity has already been collected, no dialog is built; onPostExecute still
        // calls the handler.
        final RemoteProjectListActivity activity = contextWeak.get();
        if (activity == null)
        {
            return;
        }

        final View dialogLayout = LayoutInflater.from(activity).inflate(R.layout.dialog_wait, null);
        final TextView tv = dialogLayout.findViewById(R.id.tvProgress);
        tv.setText(this.message);

        dialog = new Dialog(activity);
        dialog.setContentView(dialogLayout);
        // Non-cancelable, so the user cannot close the wait dialog while the download and
        // extraction run.
        dialog.setCancelable(false);
        dialog.show();
    }
    
    @Override
    protected StatusResult doInBackground(Void... params)
    {
        // Only queues the dialog on the UI thread; the background work below starts without
        // waiting for it.
        publishProgress();

        try
        {
            // This object is only used for the early-exit statuses; the success path returns the
            // server's GenerateZipResult instead.
            final StatusResult result = new GenerateZipResult();

            // A null target fails at once with STATUS_NOK, before any network call.
            if (newLocalFile == null)
            {
                result.status = Constant.STATUS_NOK;
                return result;
            }

            // Check if needs name change.
            final File[] files = newLocalFile.listFiles();
            // listFiles returns null when the folder does not exist, so only an existing,
            // non-empty folder yields STATUS_PROJECT_EXISTS; an existing empty folder is reused.
            if (newLocalFile.exists() && files != null && files.length > 0)
            {
                result.status = Constant.STATUS_PROJECT_EXISTS;
                return result;
            }

            // Otherwise continue.
            newLocalFile.mkdirs();

            // Load zip file.
            final File destinationFile = new File(newLocalFile.getAbsolutePath() + Constant.SUFFIX_ZIP);
            // The download target is the folder path plus SUFFIX_ZIP, for example .../paper
            // becomes .../paper plus that suffix; a stale file there is removed first.
            if (destinationFile.exists())
            {
                destinationFile.delete();
            }

            // generateZip and getBinaryFile can throw ConnectException, which is handled at the
            // end; a non-OK status skips download and extraction and is returned as is.
            final GenerateZipResult generateZipResult = remote.generateZip(generateZipData);
            if (generateZipResult.status.equals(Constant.STATUS_OK))
            {
                // Download ZIP.
                remote.getBinaryFile(Constant.SERVER_ADDRESS + VelaraUtility.getDocumentPath(Constant.PLACE_REMOTE) + File.separator + generateZipResult.url, destinationFile);

                // Unzip.
                ZipInputStream zipInputStream = null;
                try
                {
                    zipInputStream = new ZipInputStream(new FileInputStream(destinationFile));
                    // The canonical form resolves ".." and symbolic links, so the check below
                    // compares real locations.
                    final String basePath = newLocalFile.getCanonicalPath();
                    ZipEntry zipEntry = null;
                    while ((zipEntry = zipInputStream.getNextEntry()) != null)
                    {
                        logger.info("Unzipping: " + zipEntry.getName());
                        final File currentFile = new File(newLocalFile.getAbsolutePath() + File.separator + zipEntry.getName());
                        final String currentPath = currentFile.getCanonicalPath();
                        // Keeps every entry inside the target: with base /data/app/paper, entry
                        // "../other/x.tex" resolves to /data/app/other/x.tex, which fails both
                        // tests and aborts with IOException; the added separator also rejects a
                        // sibling such as /data/app/paper2.
                        if (!currentPath.equals(basePath) && !currentPath.startsWith(basePath + File.separator))
                        {
                            throw new IOException("Zip entry is outside of the target folder: " + zipEntry.getName());
                        }
                        // Directory entries only create the folder; they have no content to copy.
                        if (zipEntry.isDirectory())
                        {
                            currentFile.mkdirs();
                            continue;
                        }
                        // Parent folders are created because a file entry can come before, or
                        // without, an entry for its directory.
                        final File parent = currentFile.getParentFile();
                        if (parent != null)
                        {
                            parent.mkdirs();
                        }

                        final byte[] buffer = new byte[2048];
                        final FileOutputStream fileOutputStream = new FileOutputStream(currentFile);
                        final BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream, 2048);
                        try
                        {
                            int bytesRead;
                            // read returns -1 at the end of the current entry, not the whole
                            // archive, so each loop copies exactly one file in 2048-byte chunks.
                            while ((bytesRead = zipInputStream.read(buffer, 0, 2048)) != -1)
                            {
                                bufferedOutputStream.write(buffer, 0, bytesRead);
                            }

                            bufferedOutputStream.flush();
                        }
                        finally
                        {
                            // Closing the buffered stream also closes the FileOutputStream under
                            // it, so each extracted file's handle is released even if a write
                            // fails.
                            bufferedOutputStream.close();
                        }
                    }

                    // The finally block closes the stream as well, which covers the path where an
                    // exception skipped this line.
                    zipInputStream.close();
                }
                catch (Exception e)
                {
                    logger.error(e, "Could not unzip file");
                    // Any extraction error, including the path check, turns the result into
                    // STATUS_NOK; this return skips the zip deletion below.
                    generateZipResult.status = Constant.STATUS_NOK;
                    return generateZipResult;
                }
                finally
                {
                    if (zipInputStream != null)
                    {
                        try
                        {
                            zipInputStream.close();
                        }
                        catch (IOException e)
                        {
                            logger.error(e, "Could not close zip stream");
                        }
                    }
                }

                // Remove ZIP workspace.
                destinationFile.delete();
            }

            // On success this carries the server's OK status after the archive has been extracted
            // and deleted.
            return generateZipResult;
        }
        catch (ConnectException e)
        {
            // Network failures from the zip request or the download become
            // STATUS_NO_INTERNET_CONNECTION; other exceptions are not caught here.
            final StatusResult result = new StatusResult();
            result.status = Constant.STATUS_NO_INTERNET_CONNECTION;
            return result;
        }
    }
    
    /**
     * The handler is called whether or not a dialog was ever shown, so the activity always gets
     * the result.
     */
    @Override
    protected void onPostExecute(StatusResult result)
    {
        // Close popup on post execute.
        if (dialog != null)
        {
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

        // Inform the handler about this.
        handler.handleCopyToLocalMode(result);
    }
}
