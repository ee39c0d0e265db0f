/*
 * Confirmation dialog that removes a git remote named by the "remote-name" argument, showing that
 * name in the description text. Yes calls removeRemote on the injected GitService, notifies the
 * caller with GitAction.Default through DialogHelper and closes; No only closes.
 */
package dorberix.verbtex.frontend.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dorberix.verbnox.utility.Injector;
import dorberix.verbtex.R;
import dorberix.verbtex.VelaraApplication;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.service.GitAction;
import dorberix.verbtex.service.GitService;

public class DialogGitRemoveRemote extends DialogFragmentBase {
    private static final ILogger logger = LogManager.getLogger();

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        var view = inflater.inflate(R.layout.dialog_git_are_you_sure, container);
        var context = VelaraApplication.getAppContext();
        var arguments = getArguments();

        var remoteName = (arguments != null) ? arguments.getString("remote-name") : null;
        // Without an app context or a remote name, the dialog dismisses at once but still returns
        // the inflated view, so onCreateView never returns null.
        if(context == null || remoteName == null) {
            dismiss();
            return view;
        }

        TextView tvDesc = view.findViewById(R.id.tvDesc);
        tvDesc.setText(getString(R.string.git_remove_remote_desc, remoteName));

        var btnNo = view.findViewById(R.id.btnNo);
        btnNo.setOnClickListener(v -> dismiss());

        var btnYes = view.findViewById(R.id.btnYes);
        btnYes.setOnClickListener(v -> {
            var gitService = Injector.inject(GitService.class);
            // Here arguments cannot be null, because a non-null remoteName could only have come
            // from it; the name is read again from the bundle.
            gitService.removeRemote(arguments.getString("remote-name"));
            DialogHelper.notifyCaller(context, GitAction.Default);
            dismiss();
        });

        return view;
    }

}
