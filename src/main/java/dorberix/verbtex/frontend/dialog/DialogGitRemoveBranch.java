/*
 * Asks for confirmation before deleting the local branch named in the "branch" argument, and shows
 * that name in the prompt. Yes removes the branch through GitService, notifies the caller and
 * closes the dialog; No only closes it.
 */
package dorberix.verbtex.frontend.dialog;

import android.content.Context;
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

public class DialogGitRemoveBranch extends DialogFragmentBase {
    private final static ILogger logger = LogManager.getLogger();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        View view = inflater.inflate(R.layout.dialog_git_are_you_sure, container);
        Context context = VelaraApplication.getAppContext();
        Bundle args = getArguments();
        String branch = null;

        if (args != null) {
            branch = args.getString("branch");
        }

        // Without a context or a branch name, the dialog closes at once and the buttons get no
        // listeners.
        if (context == null || branch == null) {
            dismiss();
            return view;
        }

        TextView tvDesc = view.findViewById(R.id.tvDesc);
        tvDesc.setText(getString(R.string.git_remove_branch_desc, branch));

        view.findViewById(R.id.btnNo).setOnClickListener(v -> {
            dismiss();
        });

        view.findViewById(R.id.btnYes).setOnClickListener(v -> {
            GitService gitService = Injector.inject(GitService.class);
            // This reads the argument again instead of using the local variable; both hold the
            // same value, since args was checked above.
            gitService.removeLocalBranch(args.getString("branch"));
            DialogHelper.notifyCaller(context, GitAction.Default);
            dismiss();
        });

        return view;
    }
}
