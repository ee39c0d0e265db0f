/*
 * Opens a PDF in another app and reports the result as a Status. A null context returns Error at
 * once. A missing, non-file or empty PDF shows a toast, and an empty file found there is deleted.
 * Otherwise the file is first marked modified in the cloud synchronizer and then offered through a
 * content URI to apps that view PDFs.
 */
package dorberix.verbtex.common.utility;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

import dorberix.verbtex.R;
import dorberix.verbtex.VelaraApplication;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.service.CloudSynchronizerFactory;
import dorberix.verbtex.service.ISyncer;

public class FileOpener {
    private final static ILogger logger = LogManager.getLogger();

    public enum Status {
        Error,
        Ok,
        NoPdfAppFound,
    }

    public static Status openPdf(Context context, File pdfFile) {
        // Requesting PDF file
        if (context == null) {
            return Status.Error;
        }

        if (pdfFile == null || (pdfFile != null && !pdfFile.exists() || !pdfFile.isFile() || pdfFile.length() <= 0)) {
            // Show error dialog
            Toast.makeText(context, R.string.errorNoInternetConnection, Toast.LENGTH_SHORT).show();

            if (pdfFile != null) {
                if (pdfFile.exists() && pdfFile.isFile()) {
                    if (!pdfFile.delete()) {
                        logger.error("Could not delete file.");
                    }
                }
            }
        } else {
            // Set modified time stamp
            ISyncer synchronizer = CloudSynchronizerFactory.getSynchronizer(context);
            File internalPath = AppFile.getAppDir(VelaraApplication.getAppContext());
            if (internalPath != null && synchronizer != null) {
                File appDir = new File(internalPath.getAbsolutePath() + File.separator + Constant.PLACE_LOCAL);
                try {
                    // The synchronizer gets the path relative to the app's Local folder: with app
                    // dir /d and PDF /d/Local/p/out.pdf, the key is p/out.pdf. A shorter path
                    // makes substring throw, and the catch turns that into a toast.
                    synchronizer.setModified(pdfFile.getAbsolutePath().substring(appDir.getAbsolutePath().length() + 1));
                } catch (Exception e) {
                    // tell user to contact us
                    Toast.makeText(context, R.string.errorCloudSyncStatePleaseContact, Toast.LENGTH_SHORT).show();
                }
            }

            // Open PDF file
            try {
                // The authority must match the FileProvider declared for the app; a content URI
                // lets the viewer read the file without a file path.
                Uri uri = FileProvider.getUriForFile(context, "dorberix.verbtex.provider", pdfFile);

                Intent target = new Intent();
                target.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                target.setAction(Intent.ACTION_VIEW);
                target.setDataAndType(uri, Constant.MIME_TYPE_PDF);

                context.startActivity(target);
            } catch (ActivityNotFoundException activityNotFound) {
                logger.info("No app found that displays PDF files.");
                return Status.NoPdfAppFound;
            } catch (Exception e) {
                // If we cant get the path, display the error message.
                logger.error(e, "Could not get file path.");
                Toast.makeText(context, R.string.errorPathNotAvailable, Toast.LENGTH_SHORT).show();
            }
        }
        // Also reached after the invalid-file toast and after the path error, so callers see Ok in
        // those cases too.
        return Status.Ok;
    }
}
