/*
 * Drives the app's git screens end to end against real JGit repositories in a temporary folder,
 * and checks both what the screens show and what ends up on disk. openGit goes from the start
 * screen through the local project list and the editor to GitActivity, and keeps the editor's
 * controller and the intents in fields, so later steps can return results to the editor or open
 * the git settings. A remote is either a bare repository made by remote, whose extra clone acts as
 * a second user, or refusingServer, a local HTTP server that answers 401 and records the
 * credentials sent. Git work runs in the background, so the helpers wait for dialogs to close,
 * rows to change or toasts to appear.
 */
package dorberix.verbtex.frontend;

import static dorberix.verbtex.frontend.local.EditorTesting.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.transport.RefSpec;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import dorberix.verbtex.R;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.frontend.local.EditorTesting;
import dorberix.verbtex.frontend.local.LocalEditorActivity;
import dorberix.verbtex.frontend.local.LocalProjectListActivity;

@RunWith(RobolectricTestRunner.class)
public class GitActivityTest {
    /**
     * Holds the bare remotes and the second user's clones; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Root of the local projects; projects made by openGit and cloned projects are created under
     * it.
     */
    private final File local = local();
    private ActivityController<LocalProjectListActivity> list;
    private ActivityController<LocalEditorActivity> editor;
    /**
     * The intent that started GitActivity, needed later to hand its result back to the editor.
     */
    private Intent gitIntent;
    /**
     * edit stops and restarts this controller to simulate leaving the git screen and coming back.
     */
    private ActivityController<GitActivity> gitController;
    /**
     * Set by openSettings and used by closeSettings to deliver the settings screen's result.
     */
    private Intent settingsIntent;

    @After
    public void tearDown() {
        stopEditors();
    }

    /** A new repository on the project, committed, joined to a bare remote, pushed, and pulled back. */
    @Test
    public void commitPushAndPullBack() throws Exception {
        File bare = new File(tmp.getRoot(), "remote.git");
        // other is a clone with one commit of notes.txt, so the remote's history is unrelated to
        // the project's.
        Git other = remote(bare, "notes.txt", "todo\n");

        GitActivity git = openGit("paper");
        // A project without a repository shows the init button.
        assertEquals(View.VISIBLE, git.findViewById(R.id.btnInit).getVisibility());
        git.findViewById(R.id.btnInit).performClick();
        waitFor(() -> !rows(git, R.id.llChanges).isEmpty());
        // Right after init, the project's one file, document.tex, is listed as Added.
        assertEquals(List.of("document.tex Added"), rows(git, R.id.llChanges));

        commit(git, "first", "Ann", "ann@x", R.string.git_commit_success);
        waitFor(() -> git.findViewById(R.id.tvNoChanges).getVisibility() == View.VISIBLE);

        // A plain absolute path works as the remote's URL.
        addRemote(git, bare.getAbsolutePath());
        waitFor(() -> !rows(git, R.id.llRemotes).isEmpty());
        // The branch name is read from the screen rather than assumed, and the remote must list
        // the same name.
        String branch = rows(git, R.id.llLocalBranches).get(0);
        assertEquals(List.of(branch), rows(git, R.id.llRemotes));
        // Push stays hidden until the branch tracks an upstream.
        assertEquals(View.GONE, git.findViewById(R.id.btnPush).getVisibility());

        // The branch takes the remote's branch as upstream: the app pushes it there (refused, the
        // histories are unrelated) and then shows pull and push.
        row(git, R.id.llLocalBranches, branch).findViewById(R.id.btnTrack).performClick();
        click(shown(git, "dialogGitTrackBranch"), R.id.btnYes);
        waitFor(() -> git.findViewById(R.id.btnPush).getVisibility() == View.VISIBLE);
        // One behind is the remote's start commit, and one ahead is the local first commit.
        assertEquals("1 behind", ((TextView) git.findViewById(R.id.tvBehind)).getText().toString());
        assertEquals("1 ahead", ((TextView) git.findViewById(R.id.tvAhead)).getText().toString());

        click(git, R.id.btnPull);
        waitForToast(app().getString(R.string.git_msg_pull_count, 2));
        // Ahead goes from 1 to 2: the local commit plus the merge commit that joins the two
        // histories.
        waitFor(() -> "2 ahead".equals(((TextView) git.findViewById(R.id.tvAhead)).getText().toString()));
        assertTrue(new File(local, "paper/notes.txt").isFile());
        // A push the remote refuses for another reason (a stale lock on its branch) fails.
        File lock = new File(bare, "refs/heads/" + branch + ".lock");
        // A lock file beside the branch's ref makes the bare repository refuse the ref update;
        // createNewFile returning true shows the lock didn't exist before.
        assertTrue(lock.createNewFile());
        git.findViewById(R.id.btnPush).performClick();
        // message waits for the generic error dialog, reads it and closes it.
        assertEquals(app().getString(R.string.git_error_general), message(git));
        assertTrue(lock.delete());
        git.findViewById(R.id.btnPush).performClick();
        waitForToast(app().getString(R.string.git_msg_push_count));
        // After the push, the remote holds both local commits, so nothing is ahead.
        waitFor(() -> "0 ahead".equals(((TextView) git.findViewById(R.id.tvAhead)).getText().toString()));

        // The second user's pull confirms that the project's document.tex reached the remote.
        other.pull().call();
        assertTrue(new File(other.getRepository().getWorkTree(), "document.tex").isFile());

        // A branch made on the remote is switched to as a local branch; once deleted there, only a
        // fetch with prune drops it from the remote's list.
        other.branchCreate().setName("old").call();
        other.push().add("old").call();
        fetch(git);
        // The fetch brings the branch created on the remote into the remote list.
        assertEquals(List.of(branch, "old"), rows(git, R.id.llRemotes));
        contextMenu(git, R.id.llRemotes, "old", app().getString(R.string.git_switch_menu));
        waitFor(() -> "old".equals(current(git)));
        // Switching to a branch that exists only on the remote creates a local branch with the
        // same name.
        assertEquals(List.of(branch, "old"), rows(git, R.id.llLocalBranches));
        contextMenu(git, R.id.llLocalBranches, branch, app().getString(R.string.git_switch_menu));
        waitFor(() -> branch.equals(current(git)));
        other.push().setRefSpecs(new RefSpec(":refs/heads/old")).call();
        fetch(git);
        // Without prune, the deleted branch's remote-tracking ref is kept.
        assertEquals(List.of(branch, "old"), rows(git, R.id.llRemotes));
        ((CheckBox) git.findViewById(R.id.cbPrune)).setChecked(true);
        fetch(git);
        assertEquals(List.of(branch), rows(git, R.id.llRemotes));

        write(other, "document.tex", "\\documentclass{article}\n% from B\n");
        other.commit().setAll(true).setMessage("edit").setAuthor("B", "b@x").call();
        other.push().call();
        git.findViewById(R.id.btnPull).performClick();
        // The second user's single commit arrives, so the pull count is 1.
        waitForToast(app().getString(R.string.git_msg_pull_count, 1));

        // A line changed in the project shows in the diff and is undone.
        File doc = new File(local, "paper/document.tex");
        String pulled = Files.readString(doc.toPath());
        // Appending "mine" makes document.tex differ from the last commit, and the fetch refreshes
        // the changes list.
        Files.writeString(doc.toPath(), pulled + "mine\n");
        fetch(git);
        assertEquals(List.of("document.tex Modified"), rows(git, R.id.llChanges));
        click(git, R.id.btnDiff);
        TextView diff = dialog(git, "dialogGitDiff").getDialog().findViewById(R.id.tvDiff);
        // The diff ends with the added line, marked with "+".
        assertTrue(diff.getText().toString(), diff.getText().toString().endsWith("\n+mine"));
        dialog(git, "dialogGitDiff").dismiss();
        tap(row(git, R.id.llChanges, "document.tex").findViewById(R.id.btnUndo));
        click(dialog(git, "dialogGitUndo"), R.id.btnYes);
        waitFor(() -> git.findViewById(R.id.tvNoChanges).getVisibility() == View.VISIBLE);
        // Undo restores the file to exactly the pulled text.
        assertEquals(pulled, Files.readString(doc.toPath()));

        // Back in the editor, which shows the pulled text.
        git.onBackPressed();
        // Leaving the git screen sets RESULT_CODE_GIT.
        assertEquals(Constant.RESULT_CODE_GIT, shadowOf(git).getResultCode());
        editor.start().resume();
        // The editor is started and resumed, then given the git screen's result by hand; after
        // that its text shows the second user's "% from B".
        shadowOf(editor.get()).receiveResult(gitIntent, Constant.RESULT_CODE_GIT, shadowOf(git).getResultIntent());
        idle();
        assertTrue(text(editor.get()).getText().toString().contains("% from B"));
    }

    /** A branch added, switched to, changed on both sides, merged with a conflict resolved by hand, removed. */
    @Test
    public void branchMergeWithConflictResolved() throws Exception {
        GitActivity git = openGit("paper");
        git.findViewById(R.id.btnInit).performClick();
        waitFor(() -> !rows(git, R.id.llChanges).isEmpty());
        commit(git, "first", "Ann", "ann@x", R.string.git_commit_success);
        // The starting branch's name comes from the screen.
        String main = current(git);

        addBranch(git, "draft");
        waitFor(() -> rows(git, R.id.llLocalBranches).size() == 2);
        // Adding "draft" a second time is refused with a toast and the dialog stays open, so its
        // cancel button closes it.
        addBranch(git, "draft").findViewById(R.id.btnCancel).performClick();
        assertEquals(app().getString(R.string.git_error_add_local_branch_exists), ShadowToast.getTextOfLatestToast());

        contextMenu(git, R.id.llLocalBranches, "draft", app().getString(R.string.git_switch_menu));
        waitFor(() -> "draft".equals(current(git)));
        edit(git, "\\documentclass{article}\n% draft\n");
        commit(git, "draft line", null, null, R.string.git_commit_success);
        contextMenu(git, R.id.llLocalBranches, main, app().getString(R.string.git_switch_menu));
        waitFor(() -> main.equals(current(git)));
        edit(git, "\\documentclass{article}\n% main\n");
        commit(git, "main line", null, null, R.string.git_commit_success);

        // contextMenu matches entries by their full text, so the entry is formatted with both
        // branch names just as the menu shows it.
        contextMenu(git, R.id.llLocalBranches, "draft", app().getString(R.string.git_merge_into_current_menu, "draft", main));
        assertEquals(app().getString(R.string.git_merge_conflict), ShadowToast.getTextOfLatestToast());
        waitFor(() -> rows(git, R.id.llChanges).equals(List.of("document.tex Conflicting")));
        // A commit while a conflict is unresolved is refused with git_error_commit_conflict.
        commit(git, "too early", null, null, R.string.git_error_commit_conflict);
        View row = row(git, R.id.llChanges, "document.tex");
        // Undo is hidden for a conflicting file.
        assertEquals(View.GONE, row.findViewById(R.id.btnUndo).getVisibility());
        tap(row.findViewById(R.id.btnMerge));
        DialogFragment merge = dialog(git, "dialogGitMerge");
        // In the merge dialog the user moves to the conflict, takes the draft side and accepts.
        merge.requireDialog().findViewById(R.id.btnNextConflict).performClick();
        merge.requireDialog().findViewById(R.id.btnTheirs).performClick();
        merge.requireDialog().findViewById(R.id.btnAccept).performClick();
        // The resolved file is listed as Changed before the commit.
        waitFor(() -> rows(git, R.id.llChanges).equals(List.of("document.tex Changed")));
        // Line ends aside (GitService.setup's core.autocrlf=true checks files out with CRLF).
        assertEquals("\\documentclass{article}\n% draft\n",
                Files.readString(new File(local, "paper/document.tex").toPath()).replace("\r", ""));
        commit(git, "merged", null, null, R.string.git_commit_success);

        contextMenu(git, R.id.llLocalBranches, "draft", app().getString(R.string.git_remove_branch_menu));
        click(dialog(git, "dialogGitRemoveBranch"), R.id.btnYes);
        // With draft removed, only the starting branch remains.
        waitFor(() -> rows(git, R.id.llLocalBranches).equals(List.of(main)));
        try (Git repo = Git.open(new File(local, "paper"))) {
            RevCommit head = repo.log().call().iterator().next();
            assertEquals("merged", head.getFullMessage());
            // The commit made after the conflict has two parents. A null author in commit keeps
            // the author the dialog offers, which is still Ann from the first commit.
            assertEquals(2, head.getParentCount());
            assertEquals("Ann", head.getAuthorIdent().getName());
        }
    }

    /** A repository cloned from the local project list becomes a project; the credentials are kept. */
    @Test
    public void cloneFromProjectList() throws Exception {
        File bare = new File(tmp.getRoot(), "thesis.git");
        remote(bare, "main.tex", "\\documentclass{article}\n").close();
        list = openProjectList();
        ListView lv = list.get().findViewById(R.id.lvProjects);

        // A file URL needs no credentials; they are given here so the app stores them.
        clone(list.get(), "file://" + bare.getAbsolutePath(), "ann", "secret");
        waitForToast(app().getString(R.string.git_clone_success));
        waitFor(() -> lv.getCount() == 1);
        // The project takes its name from the repository, so thesis.git becomes "thesis".
        assertEquals("thesis", lv.getItemAtPosition(0).toString());
        View row = lv.getAdapter().getView(0, null, lv);
        // The row of a cloned project shows the git marker.
        assertEquals(View.VISIBLE, row.findViewById(R.id.tvProjectGit).getVisibility());
        assertTrue(new File(local, "thesis/main.tex").isFile());

        // The dialog offers the kept credentials; the same repository again is refused.
        View d = clone(list.get(), "file://" + bare.getAbsolutePath(), null, null);
        assertEquals("ann", ((EditText) d.findViewById(R.id.etUsername)).getText().toString());
        assertEquals("secret", ((EditText) d.findViewById(R.id.etPassword)).getText().toString());
        // A second clone of the same repository is refused.
        waitForToast(app().getString(R.string.git_clone_already_exists));
    }

    /**
     * Credentials kept in the git settings are sent to the remote; a refusing or unreachable remote
     * gives a message; the remote and then the repository are removed.
     */
    @Test
    public void credentialsRemoteErrorsAndRemoval() throws Exception {
        List<String> authorizations = new ArrayList<>();
        // Every request is refused, so the credentials in each request are recorded.
        HttpServer server = refusingServer(authorizations);
        GitActivity git = openGit("paper");
        try {
            git.findViewById(R.id.btnInit).performClick();
            waitFor(() -> !rows(git, R.id.llChanges).isEmpty());

            GitSettingsActivity settings = openSettings(git);
            ((EditText) settings.findViewById(R.id.tfUsername)).setText("ann");
            ((EditText) settings.findViewById(R.id.tfPassword)).setText("secret");
            settings.findViewById(R.id.btnSave).performClick();
            // The settings are saved and the user goes back to the git screen before adding the
            // remote.
            closeSettings(git, settings);

            // Adding the remote contacts it at once, and the 401 becomes the invalid-credentials
            // message.
            addRemote(git, "http://127.0.0.1:" + server.getAddress().getPort() + "/paper.git");
            assertEquals(app().getString(R.string.git_error_invalid_credentials), message(git));
            // basic("ann:secret") builds the Basic header value, so a match shows the saved
            // credentials were sent.
            assertTrue(authorizations.toString(), authorizations.contains(basic("ann:secret")));
        } finally {
            // The server is stopped in finally, so it is stopped even when an assertion fails.
            server.stop(0);
        }

        // Unreachable now: the generic fetch message.
        git.findViewById(R.id.btnFetch).performClick();
        // With the server stopped the connection fails, which gives the generic fetch message and
        // not the credentials one.
        assertEquals(app().getString(R.string.git_fetch_error_desc), message(git));

        click(git, R.id.btnRemove);
        click(dialog(git, "dialogGitRemoveRemote"), R.id.btnYes);
        waitFor(() -> git.findViewById(R.id.tvNoRemotes).getVisibility() == View.VISIBLE);

        GitSettingsActivity settings = openSettings(git);
        // Removing the remote keeps the stored password.
        assertEquals("secret", ((EditText) settings.findViewById(R.id.tfPassword)).getText().toString());
        click(settings, R.id.btnRemoveGit);
        click(dialog(settings, "dialogGitRemoveGit"), R.id.btnYes);
        assertEquals(app().getString(R.string.git_remove_git_success), ShadowToast.getTextOfLatestToast());
        // Removing git deletes only .git; the project's files stay.
        assertFalse(new File(local, "paper/.git").exists());
        assertTrue(new File(local, "paper/document.tex").isFile());
        closeSettings(git, settings);
        // The git screen is back to an uninitialised project: init shown, commit hidden.
        assertEquals(View.VISIBLE, git.findViewById(R.id.btnInit).getVisibility());
        assertEquals(View.GONE, git.findViewById(R.id.btnCommit).getVisibility());
    }

    /** A remote URL that can't be parsed keeps the remote there is, and the dialog stays open. */
    @Test
    public void unparseableRemoteUrlKeepsRemote() throws Exception {
        File bare = new File(tmp.getRoot(), "remote.git");
        remote(bare, "notes.txt", "todo\n").close();
        GitActivity git = openGit("paper");
        git.findViewById(R.id.btnInit).performClick();
        waitFor(() -> !rows(git, R.id.llChanges).isEmpty());
        addRemote(git, bare.getAbsolutePath());
        waitFor(() -> !rows(git, R.id.llRemotes).isEmpty());

        // A "%" not followed by two hex digits can't be decoded, so this URL doesn't parse.
        addRemote(git, "https://example.org/100%.git");
        try (Git repo = Git.open(new File(local, "paper"))) {
            // The remote list still holds only the first remote's URL.
            assertEquals(List.of(bare.getAbsolutePath()),
                    repo.remoteList().call().stream().map(r -> r.getURIs().get(0).toString()).toList());
        }
        // The add-remote dialog is still present.
        assertNotNull(dialog(git, "dialogGitRemotes"));
    }

    /** A clone the remote refuses keeps no credentials; an unreachable one says so. */
    @Test
    public void cloneRefusedOrUnreachable() throws Exception {
        List<String> authorizations = new ArrayList<>();
        HttpServer server = refusingServer(authorizations);
        list = openProjectList();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/thesis.git";
        try {
            // Wrong credentials get a 401, and the app shows the invalid-credentials toast.
            clone(list.get(), url, "ann", "wrong");
            waitForToast(app().getString(R.string.git_clone_invalid_credentials));
            assertTrue(authorizations.toString(), authorizations.contains(basic("ann:wrong")));
        } finally {
            server.stop(0);
        }
        View d = clone(list.get(), url, null, null);
        // The refused credentials weren't kept, so the username field is empty.
        assertEquals("", ((EditText) d.findViewById(R.id.etUsername)).getText().toString());
        waitForToast(app().getString(R.string.git_clone_no_connection));
        // The unreachable clone leaves no project folder behind.
        assertFalse(new File(local, "thesis").exists());
    }

    /** A bare repository with one commit of the file, made by another user's clone of it, which is returned. */
    private Git remote(File bare, String file, String text) throws Exception {
        // The bare repository is closed at once; the clone reaches it only by its path.
        Git.init().setBare(true).setDirectory(bare).call().close();
        // newFolder fails if "other" already exists, so remote can be called only once per test.
        Git other = Git.cloneRepository().setURI(bare.getAbsolutePath()).setDirectory(tmp.newFolder("other")).call();
        write(other, file, text);
        other.add().addFilepattern(".").call();
        other.commit().setMessage("start").setAuthor("B", "b@x").call();
        other.push().call();
        return other;
    }

    /** A remote on this machine that refuses every request as unauthorized, noting what it was sent. */
    private static HttpServer refusingServer(List<String> authorizations) throws Exception {
        // Port 0 lets the system pick a free port, read back later through getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            authorizations.add(exchange.getRequestHeaders().getFirst("Authorization"));
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"git\"");
            // The challenge asks the client for Basic credentials; -1 means the response has no
            // body.
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static String basic(String userAndPassword) {
        // getBytes uses the platform charset; the ASCII strings used here encode the same in any
        // of them.
        return "Basic " + Base64.getEncoder().encodeToString(userAndPassword.getBytes());
    }

    private GitSettingsActivity openSettings(GitActivity git) {
        shadowOf(git).clickMenuItem(R.id.menuItemGitSettings);
        settingsIntent = shadowOf(git).getNextStartedActivity();
        // The settings screen is opened for the project named "paper".
        assertEquals("paper", settingsIntent.getStringExtra("project"));
        return Robolectric.buildActivity(GitSettingsActivity.class, settingsIntent).setup().get();
    }

    /** The settings screen's up button, back to the git screen. */
    private void closeSettings(GitActivity git, GitSettingsActivity settings) {
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
        // The result is handed to the git screen by hand, with no data intent.
        shadowOf(git).receiveResult(settingsIntent, shadowOf(settings).getResultCode(), null);
        idle();
    }

    private void addRemote(GitActivity git, String url) {
        click(git, R.id.btnAddRemote);
        DialogFragment d = dialog(git, "dialogGitRemotes");
        setText(d, R.id.etRemoteUrl, url);
        // The remote is added in the background; callers wait for its outcome themselves.
        click(d, R.id.btnAdd);
    }

    /** The message of DialogGenericTextOk, once it shows; the dialog is then closed. */
    private static String message(GitActivity git) throws Exception {
        DialogFragment d = shown(git, "DialogGenericTextOk");
        String message = ((TextView) d.getDialog().findViewById(R.id.tvMessage)).getText().toString();
        // The dialog is closed so that later dialogs can be found.
        click(d, R.id.btnOk);
        return message;
    }

    /** Taps clone on the project list and fills DialogGitClone (null keeps a field as offered). */
    private View clone(LocalProjectListActivity list, String url, String user, String password) {
        click(list, R.id.btnGitCloneProject);
        View d = dialog(list, "dialogGitClone").getDialog().getWindow().getDecorView();
        ((EditText) d.findViewById(R.id.etGitClone)).setText(url);
        // A null user leaves the offered username and password untouched.
        if (user != null) {
            ((EditText) d.findViewById(R.id.etUsername)).setText(user);
            ((EditText) d.findViewById(R.id.etPassword)).setText(password);
        }
        d.findViewById(R.id.btnClone).performClick();
        idle();
        return d;
    }

    /** The user leaves the git screen, changes document.tex, and comes back: the change is staged. */
    private void edit(GitActivity git, String text) throws Exception {
        // Stopping and then restarting makes the git screen go through its restart path and
        // refresh the changes list.
        gitController.pause().stop();
        Files.writeString(new File(local, "paper/document.tex").toPath(), text);
        gitController.restart().start().resume();
        waitFor(() -> rows(git, R.id.llChanges).equals(List.of("document.tex Changed")));
    }

    /** Adds a branch through DialogGitAddBranch, waited for until it closes or tells why not. */
    private View addBranch(GitActivity git, String name) throws Exception {
        ShadowToast.reset();
        click(git, R.id.btnAddBranch);
        View add = dialog(git, "dialogGitAddBranch").getDialog().getWindow().getDecorView();
        ((EditText) add.findViewById(R.id.etNewBranch)).setText(name);
        add.findViewById(R.id.btnAdd).performClick();
        // Waits until the dialog is gone, because the branch was added, or until a toast says why
        // not; the reset at the start keeps an older toast from ending the wait early.
        waitFor(() -> git.getSupportFragmentManager().findFragmentByTag("dialogGitAddBranch") == null
                || ShadowToast.getTextOfLatestToast() != null);
        return add;
    }

    private static String current(GitActivity git) {
        return ((TextView) git.findViewById(R.id.tvCurrentBranch)).getText().toString();
    }

    /** Opens the "more" menu of a branch row and picks one entry. */
    private void contextMenu(GitActivity git, int listId, String branch, String entry) {
        tap(row(git, listId, branch).findViewById(R.id.btnMore));
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Entries are matched by their text, because the position of an entry differs from
            // list to list.
            if (items.getItemAtPosition(i).toString().equals(entry)) {
                items.performItemClick(null, i, i);
            }
        }
        idle();
    }

    /** Start menu, local mode, a new project opened in the editor, the outline's git button. */
    private GitActivity openGit(String project) throws Exception {
        // Each screen is built from the intent the previous one started, and the previous one is
        // stopped as Android does.
        list = openProjectList();
        addProject(list.get(), project);
        Intent intent = tapProject(list.get(), project);
        list.pause().stop();
        editor = startEditor(intent);
        openDrawer(editor.get());
        editor.get().findViewById(R.id.btnGit).performClick();
        // Kept so that the git screen's result can later be handed back to the editor.
        gitIntent = next(editor.get(), GitActivity.class);
        editor.pause().stop();
        gitController = Robolectric.buildActivity(GitActivity.class, gitIntent).setup();
        idle();
        return gitController.get();
    }

    /** The local project list, which is stopped when the next screen opens, as Android does. */
    private static ActivityController<LocalProjectListActivity> openProjectList() throws Exception {
        VerbTexActivity start = start();
        start.findViewById(R.id.btnLocal).performClick();
        ActivityController<LocalProjectListActivity> list =
                Robolectric.buildActivity(LocalProjectListActivity.class, next(start, LocalProjectListActivity.class)).setup();
        // The list's adapter is set only once the projects are loaded.
        waitFor(() -> ((ListView) list.get().findViewById(R.id.lvProjects)).getAdapter() != null);
        return list;
    }

    /** Commits through DialogGitCommit; a null author keeps the author and email it offers. */
    private void commit(GitActivity git, String message, String author, String email, int toast) throws Exception {
        click(git, R.id.btnCommit);
        View d = dialog(git, "dialogGitCommit").getDialog().getWindow().getDecorView();
        ((EditText) d.findViewById(R.id.etMessage)).setText(message);
        if (author != null) {
            ((EditText) d.findViewById(R.id.etAuthor)).setText(author);
            ((EditText) d.findViewById(R.id.etEmail)).setText(email);
        }
        d.findViewById(R.id.btnCommit).performClick();
        // The dialog closing marks the end of the commit; the toast then says whether it worked or
        // why not.
        waitFor(() -> git.getSupportFragmentManager().findFragmentByTag("dialogGitCommit") == null);
        assertEquals(app().getString(toast), ShadowToast.getTextOfLatestToast());
    }

    /** The rows of one list of the git screen: "name status" for changes, names for branches. */
    private static List<String> rows(GitActivity git, int listId) {
        List<String> rows = new ArrayList<>();
        collect(git.findViewById(listId), rows);
        return rows;
    }

    private static void collect(ViewGroup group, List<String> rows) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View row = group.getChildAt(i);
            TextView name = row.findViewById(R.id.tvName);
            TextView status = row.findViewById(R.id.tvStatus);
            // A row that groups branches holds them in llBranch, and these are flattened into the
            // result.
            if (row instanceof ViewGroup && row.findViewById(R.id.llBranch) != null) {
                collect(row.findViewById(R.id.llBranch), rows);
            } else if (name != null) {
                // Change rows add their status, for example "document.tex Added"; branch rows have
                // no status view and give only the name.
                rows.add(name.getText() + (status != null ? " " + status.getText() : ""));
            }
        }
    }

    /** The row of the given name in one list of the git screen (remote branches included). */
    private static View row(ViewGroup list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            View branches = row.findViewById(R.id.llBranch);
            // For a grouping row the search goes into its branches, and a null result moves on to
            // the next row; a plain row is checked itself.
            View found = branches != null ? row((ViewGroup) branches, name) : row;
            if (found != null && ((TextView) found.findViewById(R.id.tvName)).getText().toString().equals(name)) {
                return found;
            }
        }
        return null;
    }

    private static View row(GitActivity git, int listId, String name) {
        View row = row((ViewGroup) git.findViewById(listId), name);
        // Fails with the list's current rows, so a missing name is easy to diagnose.
        assertNotNull(name + " not in " + rows(git, listId), row);
        return row;
    }

    /** Fetch (refresh) on the git screen, waited for until its wait dialog closes. */
    private static void fetch(GitActivity git) throws Exception {
        git.findViewById(R.id.btnFetch).performClick();
        // The wait dialog is taken right after the click, before it can close.
        Dialog wait = ShadowDialog.getLatestDialog();
        waitFor(() -> !wait.isShowing());
    }

    private static void write(Git git, String name, String text) throws Exception {
        // Writes the file in the working tree of the given clone.
        EditorTesting.write(new File(git.getRepository().getWorkTree(), name), text);
    }
}
