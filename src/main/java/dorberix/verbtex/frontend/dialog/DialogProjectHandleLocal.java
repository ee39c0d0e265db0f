/*
 * Shows a three-entry menu for a project stored on the device and acts on the chosen entry.
 * Renaming and removal each open their own dialog fragment on the parent fragment manager. Sharing
 * zips the project folder into the app cache directory and hands the zip to the system share
 * chooser. The chosen entry is identified by comparing its label text with the same string
 * resources, so the three labels must stay distinct. The folder to share is named by the
 * "project-name" argument, which the caller has to set before showing the dialog.
 */
package dorberix.verbtex.frontend.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;

import java.io.File;

import dorberix.verbnox.utility.Injector;
import dorberix.verbtex.R;
import dorberix.verbtex.VelaraApplication;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.AppFile;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.Zipper;

/**
 * Handling of a pressed project from local storage.
 */
public class DialogProjectHandleLocal extends DialogFragmentBase {

    private final static ILogger logger = LogManager.getLogger();

    /**
     * Initiate the dialog.
     * @param savedInstanceState Not used.
     * @return The dialog.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final String[] items = new String[] {
                getString(R.string.share),
                getString(R.string.renameProject),
                getString(R.string.removeProject)
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(items,  (dialog, which) ->
        {
            // The menu is dismissed first for every entry, before the follow-up dialog or the
            // chooser is started.
            dismiss();
            FragmentManager fm = getParentFragmentManager();
            if (items[which].equals(getString(R.string.share))) {
                shareProject();
            } else if (items[which].equals(getString(R.string.renameProject))) {
                DialogRenameProject rdd = new DialogRenameProject();
                rdd.show(fm, "DialogRenameProject");
            } else if (items[which].equals(getString(R.string.removeProject))) {
                DialogRemoveProject rdd = new DialogRemoveProject();
                rdd.show(fm, "DialogRemoveProject");
            }

        });
        return builder.create();
    }

    /**
     * Share this project to another app from the own device.
     */
    private void shareProject() {
        // Without arguments the name stays null, and string concatenation below then turns it into
        // the literal path segment "null".
        String projectName = null;
        Bundle bundle = getArguments();
        if (bundle != null)
            projectName = bundle.getString("project-name");

        File appDirectory = AppFile.getAppDir(VelaraApplication.getAppContext());
        if (appDirectory == null) {
            logger.error("[shareProject] No app dir found. Do nothing.");
            return;
        }

        // The path is built as appDir/PLACE_LOCAL/projectName, so a project named thesis resolves
        // to the thesis folder inside the PLACE_LOCAL directory of the app directory.
        File projectDirectory = new File(appDirectory.getAbsolutePath() + File.separator + Constant.PLACE_LOCAL + File.separator + projectName);

        File cacheDirectory = VelaraApplication.getAppContext().getCacheDir();
        // The zip takes the folder name plus SUFFIX_ZIP and goes into the cache directory, so
        // every share of the same project uses the same file name.
        File projectZipFile = new File(cacheDirectory.getAbsolutePath() + File.separator + projectDirectory.getName() + Constant.SUFFIX_ZIP);

        // An empty array is passed as the third argument. A false result is logged and ends the
        // share, so no chooser appears.
        if (!Injector.inject(Zipper.class).createZipFile(projectDirectory, projectZipFile, new String[0])) {
            logger.error("[shareProject] Error while generating .zip file.");
            return;
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("application/zip");
        // FileProvider turns the cache file into a content URI under this authority. The authority
        // must match the provider declared by the app, and the file must lie under one of its
        // configured paths, or the call throws.
        Uri uri = FileProvider.getUriForFile(VelaraApplication.getAppContext(), "dorberix.verbtex.provider", projectZipFile);
        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
        // Putting the same URI into ClipData lets the URI grant flags below reach the receiving
        // app, because the chooser passes the grants along through the clip.
        sendIntent.setClipData(ClipData.newRawUri("", uri));
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
    }
}
