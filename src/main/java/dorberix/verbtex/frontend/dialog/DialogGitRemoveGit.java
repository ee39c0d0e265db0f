/*
 * Confirmation dialog that deletes the .git folder of a project stored under the app directory,
 * then reports success with a toast. The No button only closes the dialog. The Yes handler
 * resolves the app directory, reads the "project" argument and builds the path
 * appDir/PLACE_LOCAL/project/.git. It then asks the injected Filesystem to delete that directory.
 */
package dorberix.verbtex.frontend.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.File;

import dorberix.verbnox.utility.Injector;
import dorberix.verbtex.R;
import dorberix.verbtex.VelaraApplication;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.AppFile;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.Filesystem;

public class DialogGitRemoveGit extends DialogFragmentBase {
    private static final ILogger logger = LogManager.getLogger();
    /**
     * Resolved through the Injector when the fragment is constructed, and used only by the Yes
     * handler.
     */
    private final Filesystem filesystem = Injector.inject(Filesystem.class);

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        var view = inflater.inflate(R.layout.dialog_git_remove_git, container);
        var btnNo = view.findViewById(R.id.btnNo);
        btnNo.setOnClickListener(v -> dismiss());

        var btnYes = view.findViewById(R.id.btnYes);
        btnYes.setOnClickListener(v -> {
            var appDir = AppFile.getAppDir(VelaraApplication.getAppContext());
            if(appDir == null) {
                // If app dir doesn't exist, do nothing.
                logger.warn("App dir doesn't exist. Do nothing.");
                return;
            }

            var arguments = getArguments();
            // Missing arguments or a missing "project" key return without dismissing, so the
            // dialog stays open after the tap.
            if(arguments == null) return;
            var projectName = arguments.getString("project", null);
            if(projectName == null) return;
            var gitDirectory = new File(appDir.getAbsolutePath() + File.separator + Constant.PLACE_LOCAL + File.separator + projectName + File.separator + ".git");
            // The success log and toast appear only when tryDeleteDirectory reports true; on
            // failure nothing is shown, and dismiss below runs either way.
            if(filesystem.tryDeleteDirectory(gitDirectory)) {
                logger.info("Successfully deleted .git folder.");
                var context = getContext();
                // The toast needs an attached context; a detached fragment skips it but still
                // dismisses.
                if(context != null) {
                    Toast.makeText(context, R.string.git_remove_git_success, Toast.LENGTH_SHORT).show();
                }
            }
            dismiss();
        });

        return view;
    }

}
