/*
 * Hands the result files in the temp folder to another app through a chooser. collectFiles walks
 * the folder tree recursively and turns every file that is not a zip into a content URI of the
 * app's FileProvider. shareResult then packs those URIs into one multiple-send intent that grants
 * read permission.
 */
package dorberix.verbtex.common.utility;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;

import dorberix.verbtex.R;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;

public class ShareUtility {

    private static final ILogger logger = LogManager.getLogger();

    /**
     * Shares the output files unzipped into the temp folder (the downloaded zip itself is left
     * out).
     */
    public static void shareResult(Activity activity) {
        File tempFolder = VelaraUtility.getTempFolder();
        // With no temp folder nothing is shared and no chooser opens.
        if (tempFolder == null) {
            return;
        }
        ArrayList<Uri> uris = new ArrayList<>();
        collectFiles(activity, tempFolder, uris);
        if (uris.isEmpty()) {
            logger.warn("[shareResult] No output files to share.");
            return;
        }

        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        // The wildcard type lets the shared files be of mixed kinds.
        intent.setType("*/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // The grant flags apply to the ClipData URIs only.
        ClipData clipData = ClipData.newRawUri("", uris.get(0));
        // The first URI is already item 0 of the ClipData, so the loop adds the rest from index 1.
        for (int i = 1; i < uris.size(); i++) {
            clipData.addItem(new ClipData.Item(uris.get(i)));
        }
        intent.setClipData(clipData);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
    }

    private static void collectFiles(Activity activity, File dir, ArrayList<Uri> uris) {
        File[] files = dir.listFiles();
        // listFiles gives null for an unreadable folder or a non-folder, and that branch is
        // skipped.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                collectFiles(activity, file, uris);
            } else if (!file.getName().endsWith(Constant.SUFFIX_ZIP)) {
                uris.add(FileProvider.getUriForFile(activity, "dorberix.verbtex.provider", file));
            }
        }
    }
}
