/*
 * Collects a clone URL and credentials, then hands the clone request to the caller instead of
 * cloning here. Stored credentials prefill the username and password fields, and typing a URL that
 * mentions github.com reveals an extra hint view. On Clone, an empty URL is ignored; otherwise the
 * target directory is built under the app directory and passed with the URL and credentials
 * through DialogHelper.notifyCaller, after which the dialog closes.
 */
package dorberix.verbtex.frontend.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import dorberix.verbtex.R;
import dorberix.verbtex.VelaraApplication;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.AppFile;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.service.GitAction;
import dorberix.verbtex.service.GitCredentials;
import dorberix.verbtex.service.GitUtility;

public class DialogGitClone extends DialogFragmentBase {
    private static final ILogger logger = LogManager.getLogger();
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        View view = inflater.inflate(R.layout.dialog_git_clone, container);
        TextView tvGitCloneGithub = view.findViewById(R.id.tvGitCloneGithub);
        EditText etGitClone = view.findViewById(R.id.etGitClone);
        EditText etUsername = view.findViewById(R.id.etUsername);
        EditText etPassword = view.findViewById(R.id.etPassword);
        Context context = getContext();

        etGitClone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().toLowerCase().contains("github.com")) {
                    tvGitCloneGithub.setVisibility(View.VISIBLE);
                } else {
                    tvGitCloneGithub.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        GitCredentials gitCredentials = GitUtility.getCredentials(context);

        // With no saved credentials both fields start empty.
        if (gitCredentials != null) {
            etUsername.setText(gitCredentials.getUsername());
            etPassword.setText(gitCredentials.getPassword());
        }

        try {

            view.findViewById(R.id.btnCancel).setOnClickListener(view2 -> {
                // Close.
                dismiss();
            });

            view.findViewById(R.id.btnClone).setOnClickListener(view2 -> {
                // Clone new remote.
                String username = etUsername.getText().toString();
                String password = etPassword.getText().toString();
                String url = etGitClone.getText().toString();

                if (url.length() == 0) {
                    logger.info("No url given.");
                    return;
                }

                File appDir = AppFile.getAppDir(VelaraApplication.getAppContext());
                // Without an app directory the click does nothing and the dialog stays open, with
                // no log entry.
                if (appDir == null) return;
                // The clone target is the PLACE_LOCAL folder inside the app directory; its
                // absolute path string is what gets passed on.
                File cloneDir = new File(appDir.getAbsolutePath() + File.separator + Constant.PLACE_LOCAL);

                // After the action, the values are passed in the order URL, target path, username,
                // password.
                DialogHelper.notifyCaller(context, GitAction.Clone, url, cloneDir.getAbsolutePath(), username, password);
                dismiss();
            });
        } catch (Exception e) {
            logger.error(e, "Could not handle dialog.");
        }

        return view;

    }
}
