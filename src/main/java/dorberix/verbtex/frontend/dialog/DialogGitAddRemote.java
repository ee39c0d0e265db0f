/*
 * Replaces the repository's remotes with a single remote named origin that points at a URL the
 * user enters. When the dialog opens, the field is filled from the existing remotes. On Add, the
 * URL is parsed first, each existing remote is removed through GitService, and the new one is
 * added with a JGit RemoteAddCommand. Only when that succeeds does the caller get a fetch request
 * and the dialog close; any failure is logged, shown as a toast and leaves the dialog open.
 */
package dorberix.verbtex.frontend.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.RemoteAddCommand;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.transport.URIish;

import dorberix.verbnox.utility.Injector;
import dorberix.verbtex.R;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.domain.RemoteModel;
import dorberix.verbtex.service.GitAction;
import dorberix.verbtex.service.GitService;

public class DialogGitAddRemote extends DialogFragmentBase {
    private static final ILogger logger = LogManager.getLogger();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        View view = inflater.inflate(R.layout.dialog_git_add_remote, container);
        EditText etRemoteUrl = view.findViewById(R.id.etRemoteUrl);

        // Repository info.
        Repository repository = Injector.inject(GitService.class).getRepository();
        // Without a repository the view is returned before any click listeners are set, so neither
        // button responds.
        if (repository == null) {
            logger.error("No repository found.");
            return view;
        }

        GitService gitService = Injector.inject(GitService.class);
        List<RemoteModel> remotes = gitService.getRemoteItems();
        // Each remote overwrites the field, so with several remotes the last one's text remains.
        // For example, a remote with one URL shows that URL, one with two URLs shows the
        // multiple-remote string, and one with none shows n/a.
        for (RemoteModel remoteModel : remotes) {
            if (remoteModel.getUrls().size() == 1) {
                etRemoteUrl.setText(remoteModel.getUrls().get(0));
            } else if (remoteModel.getUrls().size() > 1) {
                etRemoteUrl.setText(R.string.git_remote_multiple);
            } else {
                etRemoteUrl.setText("n/a");
            }
        }

        try {

            view.findViewById(R.id.btnCancel).setOnClickListener(view2 -> {
                // Close.
                dismiss();
            });

            view.findViewById(R.id.btnAdd).setOnClickListener(view2 -> {
                // Replace remote.
                String remoteUrl = etRemoteUrl.getText().toString();

                if (etRemoteUrl.length() == 0) {
                    logger.info("No remote information given.");
                    return;
                }

                // try-with-resources closes the Git wrapper once the remote is added or an
                // exception is thrown.
                try (Git git = new Git(repository)) {

                    // URIish throws on an unparseable URL, which is caught and logged below.
                    // It is parsed before any existing remote is touched.
                    URIish uri = new URIish(remoteUrl);

                    // Remove existing remotes.
                    for (RemoteModel remoteModel : remotes) {
                        gitService.removeRemote(remoteModel.getName());
                    }

                    // Add new remote.
                    RemoteAddCommand command = git.remoteAdd();
                    // The new remote is always named origin, whatever the names of the removed
                    // remotes were.
                    command.setName("origin");
                    command.setUri(uri);
                    command.call();

                } catch (Exception e1) {
                    logger.error(e1, "Could not add remote.");
                    Toast.makeText(getContext(), R.string.git_error_general, Toast.LENGTH_SHORT).show();
                    return;
                }

                // This runs only when adding the remote succeeded, so the caller gets a fetch
                // request and the dialog closes.
                DialogHelper.notifyCaller(getContext(), GitAction.DoFetch);
                dismiss();
            });
        } catch (Exception e) {
            logger.error(e, "Could not handle dialog.");
        }

        return view;
    }
}
