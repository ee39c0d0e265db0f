/*
 * Opens a local file in another app through a FileProvider content URI, with a MIME type guessed
 * from the file's extension; a null file does nothing.
 */
package dorberix.verbtex.frontend.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Locale;

import dorberix.verbtex.R;
import dorberix.verbtex.VelaraApplication;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;

/**
 * This class is responsible for views in the app.
 */
public class ViewUtility {

    private static final ILogger logger = LogManager.getLogger();

    /**
     * Opens the file with another suitable app on the android system, e.g. opens a PDF with PDF Viewer.
     * @param file The file to open.
     * @param activity The parent activity.
     */
    public static void openFileSystem(final File file, Activity activity) {
        MimeTypeMap myMime = MimeTypeMap.getSingleton();

        final String type;
        if(file != null) {
            // The text after the last dot is lowercased before the lookup, so "Report.PDF" is
            // looked up as "pdf"; a name without a dot is looked up with an empty extension.
            int dot = file.getName().lastIndexOf('.');
            type = myMime.getMimeTypeFromExtension(dot < 0 ? "" : file.getName().substring(dot + 1).toLowerCase(Locale.ROOT));
        } else {
            type = null;
        }

        String mimeType = null;
        // When the map knows no type, the wildcard type is used so the intent is not tied to one
        // type.
        if(type == null) {
            mimeType = "*/*";
        } else {
            mimeType = type;
        }

        if(file != null) {
            // The file must lie in a path that the provider for this authority exposes; the
            // receiving app gets a content URI, not a file path.
            Uri uri = FileProvider.getUriForFile(
                    VelaraApplication.getAppContext(),
                    "dorberix.verbtex.provider",
                    file);

            Intent intent = new Intent();
            // Grants the receiving app read and write access to this one URI.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mimeType);
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                logger.error(e, "[openFileSystem] Activity not found to open file.");
                Toast.makeText(activity, R.string.errorNoSuitableAppFound, Toast.LENGTH_SHORT).show();
            }
        }
    }

}
