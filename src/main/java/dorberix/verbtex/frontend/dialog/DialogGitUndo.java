/*
 * Confirmation dialog that asks GitService to undo the changes to one file named by the
 * "file-name" argument. It then notifies the caller with GitAction.Default and closes; No only
 * closes.
 */
package dorberix.verbtex.frontend.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dorberix.verbnox.utility.Injector;
import dorberix.verbtex.R;
import dorberix.verbtex.VelaraApplication;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.Filesystem;
import dorberix.verbtex.service.GitAction;
import dorberix.verbtex.service.GitService;

public class DialogGitUndo extends DialogFragmentBase {
    private static final ILogger logger = LogManager.getLogger();
    private final Filesystem filesystem = Injector.inject(Filesystem.class);

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        var view = inflater.inflate(R.layout.dialog_git_undo_git, container);
        var context = VelaraApplication.getAppContext();
        var arguments = getArguments();

        var modifiedFile = (arguments != null) ? arguments.getString("file-name") : null;
        // A missing context or file name dismisses immediately but still returns the inflated
        // view.
        if(context == null || modifiedFile == null) {
            dismiss();
            return view;
        }

        var btnNo = view.findViewById(R.id.btnNo);
        btnNo.setOnClickListener(v -> dismiss());

        var btnYes = view.findViewById(R.id.btnYes);
        btnYes.setOnClickListener(v -> {
            var gitService = Injector.inject(GitService.class);
            // Here arguments cannot be null, since a non-null modifiedFile could only come from
            // it; the name is read from the bundle again.
            gitService.undo(arguments.getString("file-name"));
            DialogHelper.notifyCaller(context, GitAction.Default);
            dismiss();
        });

        return view;
    }

}
