/*
 * Shows and drives the git state of the currently selected local project. onResume builds the
 * project's working directory under the app directory and points the injected GitService at it.
 * updateStatus then either offers to initialise a repository or wires the repository controls and
 * calls update. update runs git reads on a single background executor and rebuilds the change,
 * remote and branch lists on the UI thread. Refreshes can also arrive as local broadcasts with the
 * action "update" and an int "action" extra, delivered only between onStart and onStop. Branch
 * rows carry a MoreInfo tag that the context menu turns into switch, merge or remove commands.
 */
package dorberix.verbtex.frontend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import dorberix.verbnox.utility.Injector;
import dorberix.verbtex.R;
import dorberix.verbtex.VelaraApplication;
import dorberix.verbtex.backend.task.DataHolder;
import dorberix.verbtex.backend.task.local.LocalProjectManager;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.AppFile;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.ThemeUtility;
import dorberix.verbtex.domain.BranchModel;
import dorberix.verbtex.domain.GitFileModel;
import dorberix.verbtex.domain.ProjectBase;
import dorberix.verbtex.domain.RemoteModel;
import dorberix.verbtex.domain.local.LocalProject;
import dorberix.verbtex.frontend.dialog.DialogGenericTextOk;
import dorberix.verbtex.frontend.dialog.DialogGitAddBranch;
import dorberix.verbtex.frontend.dialog.DialogGitAddRemote;
import dorberix.verbtex.frontend.dialog.DialogGitCommit;
import dorberix.verbtex.frontend.dialog.DialogGitDiff;
import dorberix.verbtex.frontend.dialog.DialogGitMerge;
import dorberix.verbtex.frontend.dialog.DialogGitRemoveBranch;
import dorberix.verbtex.frontend.dialog.DialogGitRemoveRemote;
import dorberix.verbtex.frontend.dialog.DialogGitTrackBranch;
import dorberix.verbtex.frontend.dialog.DialogGitUndo;
import dorberix.verbtex.service.GitAction;
import dorberix.verbtex.service.GitBranchInfo;
import dorberix.verbtex.service.GitResult;
import dorberix.verbtex.service.GitService;
import dorberix.verbtex.service.GitStatus;
import dorberix.verbtex.service.GitUtility;

public class GitActivity extends BaseActivity {
    private static final ILogger logger = LogManager.getLogger();

    /**
     * One worker thread runs every background git task (pull, push, refreshes, checkout, the
     * tracking lookup), so they execute strictly in submission order and never overlap. It is shut
     * down in onDestroy, and update checks isShutdown before submitting anything.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Launches the settings screen; the callback ignores the result code and always calls
     * updateStatus when that screen returns.
     */
    private ActivityResultLauncher activityLauncher;

    /**
     * Turns a broadcast into a refresh. A missing "action" extra defaults to 0, and that value
     * goes through GitAction.valueOf like any other. update can be called from here because it
     * posts its work to the UI thread itself.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            logger.info("[onReceive] Received update.");

            final int rawAction = intent.getIntExtra("action", 0);
            update(GitAction.valueOf(rawAction));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_git);
        initToolbar(true);

        // Registered in onCreate because androidx requires result launchers to be registered
        // before the activity reaches STARTED.
        activityLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> updateStatus());

        final Button btnInit = findViewById(R.id.btnInit);
        btnInit.setOnClickListener(view -> {
            // Unlike pull and push, init runs synchronously on the UI thread. On success
            // updateStatus redraws the screen with the repository controls.
            final GitStatus status = Injector.inject(GitService.class).init();
            if (status == GitStatus.Ok) {
                updateStatus();
            } else if(status == GitStatus.AndroidVersion) {
                showNotification(getString(R.string.git_init_android_version));
            } else {
                showNotification(getString(R.string.git_init_error));
            }
        });

        final Button btnCommit = findViewById(R.id.btnCommit);
        btnCommit.setOnClickListener(view -> new DialogGitCommit()
                .show(getSupportFragmentManager(), "dialogGitCommit"));

        final Button btnPull = findViewById(R.id.btnPull);
        // The spinner is posted to the UI thread, while pull itself runs on the executor.
        // showNotification and showGenericDialog post back to the UI thread, so calling them from
        // this worker thread is allowed.
        btnPull.setOnClickListener(view -> executorService.execute(() -> {
            runOnUiThread(() -> showWait(R.string.git_please_wait));

            final GitService gitService = Injector.inject(GitService.class);
            final GitResult result = gitService.pull(GitUtility.getCredentials(getApplicationContext()));

            runOnUiThread(this::dismissWait);

            if (result.getGitStatus() == GitStatus.Ok) {
                // The number of pulled items from GitResult is formatted into the message, and
                // update(Default) then re-reads status, branches and remotes.
                showNotification(getString(R.string.git_msg_pull_count, result.getCount()));
                update(GitAction.Default);
            } else if (result.getGitStatus() == GitStatus.Conflict) {
                showGenericDialog(getString(R.string.git_error_pull_failed),
                        getString(R.string.git_error_pull_checkout_conflict));
            } else if (result.getGitStatus() == GitStatus.InvalidCredentials) {
                showGenericDialog(getString(R.string.git_error_pull_failed),
                        getString(R.string.git_error_invalid_credentials));
            } else {
                showGenericDialog(getString(R.string.git_error_pull_failed),
                        getString(R.string.git_error_general));
            }
        }));

        final Button btnPush = findViewById(R.id.btnPush);
        // Same flow as pull, but success shows a message without a count.
        btnPush.setOnClickListener(view -> executorService.execute(() -> {
            runOnUiThread(() -> showWait(R.string.git_please_wait));

            final GitService gitService = Injector.inject(GitService.class);
            final GitResult result = gitService.push(GitUtility.getCredentials(getApplicationContext()));

            runOnUiThread(this::dismissWait);

            if (result.getGitStatus() == GitStatus.Ok) {
                showNotification(getString(R.string.git_msg_push_count));
                update(GitAction.Default);
            } else if (result.getGitStatus() == GitStatus.Conflict) {
                showGenericDialog(getString(R.string.git_error_push_failed),
                        getString(R.string.git_error_push_conflict));
            } else if (result.getGitStatus() == GitStatus.InvalidCredentials) {
                showGenericDialog(getString(R.string.git_error_push_failed),
                        getString(R.string.git_error_invalid_credentials));
            } else {
                showGenericDialog(getString(R.string.git_error_push_failed),
                        getString(R.string.git_error_general));
            }
        }));
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Paired with unregisterReceiver in onStop, so broadcasts sent while the activity is
        // stopped are lost. onResume's updateStatus redraws everything when the activity comes
        // back.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(broadcastReceiver,
                        new IntentFilter("update"));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Any of three missing prerequisites (app dir, selected project, project directory)
        // finishes the activity before GitService is configured.
        final File extStorageDir = AppFile.getAppDir(VelaraApplication.getAppContext());
        if (extStorageDir == null) {
            logger.warn("App dir doesn't exist. Do nothing.");
            finish();
            return;
        }

        final LocalProject project = getProject();
        if (project == null) {
            logger.warn("Project not set. Do nothing.");
            finish();
            return;
        }

        // The path is <appDir>/<PLACE_LOCAL>/<project name>. For a project named "thesis" it is
        // appDir + separator + PLACE_LOCAL + separator + "thesis".
        final File workingDir = new File(extStorageDir.getAbsolutePath() + File.separator +
                Constant.PLACE_LOCAL + File.separator + project.getName());
        logger.info("Working dir: " + workingDir.getAbsolutePath() + ".");

        if (!workingDir.exists()) {
            logger.warn(workingDir.getAbsolutePath() + " doesn't exist. Do nothing.");
            finish();
            return;
        }

        final GitService gitService = Injector.inject(GitService.class);
        // setup must come before updateStatus, because exists, getStatus and the branch queries
        // all act on the directory given here.
        gitService.setup(workingDir);

        // Exceptions from the first redraw are only logged, and the activity stays open with
        // whatever views were already set.
        try {
            updateStatus();
        } catch (Exception e) {
            logger.error(e, "Could not start activity.");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(broadcastReceiver);
    }

    @Override
    protected void onDestroy() {
        executorService.shutdown();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Before leaving, the project is reloaded from disk and stored back in DataHolder, and
        // RESULT_CODE_GIT is set for the caller. DataHolder is updated even when getProject
        // returns null.
        final LocalProjectManager localProjectManager = Injector.inject(LocalProjectManager.class);
        final DataHolder dataHolder = Injector.inject(DataHolder.class);

        final LocalProject currentProject;

        try {
            currentProject = getProject();
            if(currentProject != null) {
                localProjectManager.fillProject(currentProject);
            }
            dataHolder.setProject(currentProject);
            setResult(Constant.RESULT_CODE_GIT, new Intent());
        } catch (Exception e) {
            // If fillProject throws, setProject and setResult are skipped, so DataHolder keeps its
            // previous project and no result is set. super.onBackPressed still runs.
            logger.warn("Could not fill project. Fallback to existing one.");
        }

        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu m) {
        // Stored in the inherited menu field before inflation; initSpinner is called only after
        // the themed menu has been inflated into it.
        this.menu = m;

        MenuInflater menuInflater = getMenuInflater();
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        final int theme = ThemeUtility.getAppTheme(sp);
        // Only the light app theme selects the light menu resource; every other theme value gets
        // the dark one.
        if(theme == R.style.AppThemeLight) {
            menuInflater.inflate(R.menu.menu_git_theme_light, this.menu);
        } else {
            menuInflater.inflate(R.menu.menu_git_theme_dark, this.menu);
        }

        initSpinner();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home arrow goes through onBackPressed, so the project refresh and result
        // code are applied exactly as for the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        if (item.getItemId() == R.id.menuItemGitSettings) {
            showSettings();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns null when no project is held. A non-null ProjectBase is cast without a type check,
     * so it must be a LocalProject or the cast throws ClassCastException.
     */
    private LocalProject getProject() {
        final DataHolder dataHolder = Injector.inject(DataHolder.class);

        final ProjectBase project = dataHolder.getProject();
        if (project != null) {
            return (LocalProject) project;
        }

        return null;
    }

    /**
     * Every section and control is hidden first, so each call starts from the same blank layout
     * whatever the previous state was. Runs on the UI thread from onResume, the init button and
     * the settings result. The exists check itself is also synchronous here.
     */
    private void updateStatus() {
        findViewById(R.id.tvInitDesc).setVisibility(View.GONE);
        findViewById(R.id.btnInit).setVisibility(View.GONE);
        findViewById(R.id.tvCurrentBranch).setVisibility(View.GONE);
        findViewById(R.id.llBehindAhead).setVisibility(View.GONE);
        findViewById(R.id.btnCommit).setVisibility(View.GONE);
        findViewById(R.id.btnPush).setVisibility(View.GONE);
        findViewById(R.id.btnPull).setVisibility(View.GONE);
        findViewById(R.id.tvChanges).setVisibility(View.GONE);
        findViewById(R.id.btnDiff).setVisibility(View.GONE);
        findViewById(R.id.tvNoChanges).setVisibility(View.GONE);
        findViewById(R.id.llChanges).setVisibility(View.GONE);
        findViewById(R.id.tvLocalBranches).setVisibility(View.GONE);
        findViewById(R.id.tvNoLocalBranches).setVisibility(View.GONE);
        findViewById(R.id.llLocalBranches).setVisibility(View.GONE);
        findViewById(R.id.tvRemotes).setVisibility(View.GONE);
        findViewById(R.id.tvNoRemotes).setVisibility(View.GONE);
        findViewById(R.id.llRemotes).setVisibility(View.GONE);

        // Kept in locals because their listeners are set again on every call. setOnClickListener
        // replaces the previous listener, so repeated calls do not stack handlers.
        final Button btnAddRemote = findViewById(R.id.btnAddRemote);
        btnAddRemote.setVisibility(View.GONE);
        final CheckBox cbPrune = findViewById(R.id.cbPrune);
        cbPrune.setVisibility(View.GONE);
        final Button btnFetch = findViewById(R.id.btnFetch);
        btnFetch.setVisibility(View.GONE);
        final Button btnRemove = findViewById(R.id.btnRemove);
        btnRemove.setVisibility(View.GONE);
        final Button btnAddBranch = findViewById(R.id.btnAddBranch);
        btnAddBranch.setVisibility(View.GONE);

        final GitService gitService = Injector.inject(GitService.class);
        if (gitService.exists()) {
            logger.info("[updateStatus] Git already exists.");

            findViewById(R.id.tvChanges).setVisibility(View.VISIBLE);
            findViewById(R.id.btnDiff).setVisibility(View.VISIBLE);
            findViewById(R.id.btnDiff).setOnClickListener(
                    v -> new DialogGitDiff().show(getSupportFragmentManager(), "dialogGitDiff"));
            findViewById(R.id.tvLocalBranches).setVisibility(View.VISIBLE);
            findViewById(R.id.tvRemotes).setVisibility(View.VISIBLE);
            btnAddRemote.setVisibility(View.VISIBLE);
            btnAddRemote.setOnClickListener(view -> new DialogGitAddRemote()
                    .show(getSupportFragmentManager(), "dialogGitRemotes"));
            btnFetch.setVisibility(View.VISIBLE);
            cbPrune.setVisibility(View.VISIBLE);
            btnRemove.setVisibility(View.VISIBLE);
            btnFetch.setOnClickListener(view -> {
                // The prune checkbox is read at click time, so checking it after this method ran
                // still takes effect.
                final GitAction action = cbPrune.isChecked() ? GitAction.DoFetchAndPrune : GitAction.DoFetch;
                update(action);
            });
            btnAddBranch.setVisibility(View.VISIBLE);
            btnAddBranch.setOnClickListener(view -> new DialogGitAddBranch()
                    .show(getSupportFragmentManager(), "dialogGitAddBranch"));

            // This is the only caller that passes StageAllChanges. Staging therefore happens
            // before the change list is read, and the list shows the staged state.
            update(GitAction.StageAllChanges);
        } else {
            // Without a repository, only the init description and button stay visible; every other
            // control stays hidden from the loop above.
            findViewById(R.id.tvInitDesc).setVisibility(View.VISIBLE);
            findViewById(R.id.btnInit).setVisibility(View.VISIBLE);
        }
    }

    private void showSettings() {
        final LocalProject project = getProject();
        if (project == null) {
            return;
        }

        final Intent intent = new Intent(getApplicationContext(), GitSettingsActivity.class);
        // The settings screen gets just the project name under "project". Its return is handled by
        // activityLauncher, which redraws via updateStatus.
        intent.putExtra("project", project.getName());

        activityLauncher.launch(intent);
    }

    private void showGenericDialog(final String title, final String message) {
        final DialogGenericTextOk dialog = new DialogGenericTextOk();
        final Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("message", message);
        dialog.setArguments(bundle);
        // Only show is posted to the UI thread, so this helper can be called from executor tasks.
        // The dialog reads its text from the "title" and "message" arguments.
        runOnUiThread(() -> dialog.show(getSupportFragmentManager(), "DialogGenericTextOk"));
    }

    /**
     * Can be called from any thread: the outer runOnUiThread shows the spinner before the work is
     * queued. Once the executor is shut down (after onDestroy), nothing is submitted and no
     * spinner appears. When called from an executor task, the new task queues behind the one that
     * is still running.
     */
    public void update(GitAction gitAction) {
        // Show the wait spinner on the UI thread before the background work starts.
        runOnUiThread(() -> {
            if (executorService.isShutdown()) {
                return;
            }
            showWait(R.string.git_please_wait);

            executorService.execute(() -> {
                final GitService gitService = Injector.inject(GitService.class);
                if(gitAction == GitAction.StageAllChanges) {
                    // Staging runs before the exists check, so it is attempted even on a
                    // repository that has just disappeared.
                    gitService.stageAllChangesConflict();
                }

                // If the repository is gone, only the spinner is dismissed, and the lists keep
                // whatever they showed before.
                if (!gitService.exists()) {
                    logger.warn("[update] Git repo is not available. User probably removed it.");
                    runOnUiThread(GitActivity.this::dismissWait);
                    return;
                }
                // Starts as Ok so that only DoFetch or DoFetchAndPrune can lead to the fetch error
                // dialog below.
                GitStatus fetchStatus = GitStatus.Ok;
                if(gitAction == GitAction.DoFetch || gitAction == GitAction.DoFetchAndPrune) {
                    fetchStatus = gitService.fetch(gitAction,
                            GitUtility.getCredentials(getApplicationContext()));
                }

                // The three lists are read on the worker thread. Branch info and the per-row
                // lookups in setRemotes and setLocalBranches are queried later on the UI thread.
                final List<RemoteModel> remotes = gitService.getRemoteItems();
                final List<GitFileModel> changes = gitService.getStatus();
                final List<BranchModel> localBranches = gitService.getLocalBranches();

                // Copied into an effectively final local because the lambda cannot capture
                // fetchStatus, which is reassigned.
                final GitStatus finalFetchStatus = fetchStatus;
                runOnUiThread(() -> {
                    final TextView tvCurrentBranch = findViewById(R.id.tvCurrentBranch);
                    tvCurrentBranch.setVisibility(View.VISIBLE);
                    final LinearLayout llBehindAhead = findViewById(R.id.llBehindAhead);
                    final TextView tvBehind = findViewById(R.id.tvBehind);
                    final TextView tvAhead = findViewById(R.id.tvAhead);
                    findViewById(R.id.btnCommit).setVisibility(View.VISIBLE);

                    // When this is null, the branch label keeps its previous text, and pull, push
                    // and the behind/ahead row keep their previous visibility.
                    final GitBranchInfo localBranchInfo = gitService.getBranchInfo();
                    if (localBranchInfo != null) {
                        tvCurrentBranch.setText(localBranchInfo.getBranchName());

                        // Pull and push are only offered for a branch with an upstream. For
                        // example, 2 behind and 1 ahead are formatted into git_branch_behind and
                        // git_branch_ahead.
                        if (localBranchInfo.hasUpstream()) {
                            final Button btnPull = findViewById(R.id.btnPull);
                            btnPull.setVisibility(View.VISIBLE);
                            final Button btnPush = findViewById(R.id.btnPush);
                            btnPush.setVisibility(View.VISIBLE);

                            llBehindAhead.setVisibility(View.VISIBLE);
                            tvBehind.setText(getString(R.string.git_branch_behind,
                                    localBranchInfo.getBehind()));
                            tvAhead.setText(getString(R.string.git_branch_ahead,
                                    localBranchInfo.getAhead()));
                        } else {
                            final Button btnPull = findViewById(R.id.btnPull);
                            btnPull.setVisibility(View.GONE);
                            final Button btnPush = findViewById(R.id.btnPush);
                            btnPush.setVisibility(View.GONE);

                            llBehindAhead.setVisibility(View.GONE);
                        }
                    }

                    // All three lists are rebuilt before the spinner is dismissed, and the fetch
                    // error dialog appears only after that.
                    setChanges(changes);
                    setRemotes(remotes, localBranches);
                    setLocalBranches(localBranches, remotes);

                    dismissWait();
                    if(finalFetchStatus != GitStatus.Ok) {
                        // Invalid credentials get their own message; every other non-Ok fetch
                        // status gets the generic fetch error text.
                        if(finalFetchStatus == GitStatus.InvalidCredentials) {
                            showGenericDialog(getString(R.string.git_fetch_error_title),
                                    getString(R.string.git_error_invalid_credentials));
                        } else {
                            showGenericDialog(getString(R.string.git_fetch_error_title),
                                    getString(R.string.git_fetch_error_desc));
                        }
                    }
                });
            });
        });
    }

    private void showNotification(String message) {
        // Posted to the UI thread and built with the application context, so executor tasks can
        // call it directly.
        runOnUiThread(() -> Toast.makeText(getApplicationContext(),
                message, Toast.LENGTH_SHORT).show());
    }

    /**
     * Rebuilds the change list from scratch on each refresh. With 0 items the "no changes" text
     * shows and the diff button is hidden; with 3 items three rows are inflated and diff is
     * visible.
     */
    private void setChanges(final List<GitFileModel> items) {
        final LinearLayout llChanges = findViewById(R.id.llChanges);
        final TextView tvNoChanges = findViewById(R.id.tvNoChanges);

        if (items.size() > 0) {
            llChanges.setVisibility(View.VISIBLE);
            tvNoChanges.setVisibility(View.GONE);
        } else {
            llChanges.setVisibility(View.GONE);
            tvNoChanges.setVisibility(View.VISIBLE);
        }
        llChanges.removeAllViews();

        if (items.size() == 0) {
            findViewById(R.id.btnDiff).setVisibility(View.GONE);
        } else {
            findViewById(R.id.btnDiff).setVisibility(View.VISIBLE);
        }

        for (GitFileModel item : items) {
            final View changeRow = LayoutInflater.from(GitActivity.this)
                    .inflate(R.layout.list_item_git_staged_changes, llChanges, false);
            final TextView tvName = changeRow.findViewById(R.id.tvName);
            final TextView tvStatus = changeRow.findViewById(R.id.tvStatus);
            final Button btnMerge = changeRow.findViewById(R.id.btnMerge);
            final ImageView btnUndo = changeRow.findViewById(R.id.btnUndo);

            tvName.setText(item.getName());
            // The raw enum constant name is shown as the status text.
            tvStatus.setText(item.getStatus().name());
            // Merge is hidden by default, so only conflicting rows below show it.
            btnMerge.setVisibility(View.GONE);

            // A conflicting file shows merge instead of undo. Every other status keeps undo
            // visible, although the undo listener below is attached to every row.
            if (item.getStatus() == GitFileModel.Status.Conflicting) {
                btnUndo.setVisibility(View.GONE);
                btnMerge.setVisibility(View.VISIBLE);

                btnMerge.setOnClickListener(v -> {
                    final LocalProject localProject = getProject();
                    if (localProject == null) {
                        return;
                    }

                    final DialogGitMerge dialogGitMerge = new DialogGitMerge();
                    final Bundle bundle = new Bundle();
                    // The merge dialog receives the file name and the project name; the click does
                    // nothing if no project is selected at that moment.
                    bundle.putString("file", item.getName());
                    bundle.putString("project", localProject.getName());
                    dialogGitMerge.setArguments(bundle);
                    dialogGitMerge.show(getSupportFragmentManager(), "dialogGitMerge");
                });
            }

            btnUndo.setOnClickListener(v -> {
                final DialogGitUndo dialogGitUndo = new DialogGitUndo();
                final Bundle bundle = new Bundle();
                // The undo dialog receives only the file name, under the key "file-name".
                bundle.putString("file-name", item.getName());
                dialogGitUndo.setArguments(bundle);
                dialogGitUndo.show(getSupportFragmentManager(), "dialogGitUndo");
            });

            llChanges.addView(changeRow);
        }
    }

    private void setRemotes(final List<RemoteModel> remotes,
                            final List<BranchModel> localBranches) {
        // Each remote becomes a row holding its branches. Remote branches without a local
        // counterpart get a menu button offering a switch.
        final LinearLayout llRemotes = findViewById(R.id.llRemotes);
        final LinearLayout llRemotesActions = findViewById(R.id.llRemotesActions);
        final TextView tvNoRemotes = findViewById(R.id.tvNoRemotes);
        final Button btnRemove = findViewById(R.id.btnRemove);
        // With no remotes, both the list and the actions row containing fetch, prune and remove
        // are hidden, even though updateStatus made those buttons visible.
        if (remotes.size() > 0) {
            llRemotes.setVisibility(View.VISIBLE);
            llRemotesActions.setVisibility(View.VISIBLE);
            tvNoRemotes.setVisibility(View.GONE);

        } else {
            llRemotes.setVisibility(View.GONE);
            llRemotesActions.setVisibility(View.GONE);
            tvNoRemotes.setVisibility(View.VISIBLE);
        }
        llRemotes.removeAllViews();

        for (RemoteModel remote : remotes) {
            final View remoteRow = LayoutInflater.from(GitActivity.this)
                    .inflate(R.layout.list_item_git_remote, llRemotes, false);
            // There is one shared remove button, and its listener is replaced on each iteration,
            // so after the loop it carries the name of the last remote in the list.
            btnRemove.setOnClickListener(view -> {
                final DialogGitRemoveRemote dialogGitRemoveRemote = new DialogGitRemoveRemote();
                final Bundle bundle = new Bundle();
                bundle.putString("remote-name", remote.getName());
                dialogGitRemoveRemote.setArguments(bundle);
                dialogGitRemoveRemote.show(getSupportFragmentManager(), "dialogGitRemoveRemote");
            });

            final LinearLayout llBranch = remoteRow.findViewById(R.id.llBranch);
            // Branch names are shortened through GitService and compared against local branches;
            // getBranchInfo is called once per remote branch on the UI thread.
            final GitService gitService = Injector.inject(GitService.class);
            for (BranchModel branch : remote.getBranches()) {
                final View branchRow = LayoutInflater.from(GitActivity.this)
                        .inflate(R.layout.list_item_git_branch, llBranch, false);
                final TextView tvName = branchRow.findViewById(R.id.tvName);
                final ImageView btnMore = branchRow.findViewById(R.id.btnMore);

                final String shortRemoteBranchName = gitService.getShortBranchName(branch.getName());

                String tmpShortBranchName = shortRemoteBranchName;
                // Only the "origin/" prefix is stripped, so substring(7) is its length. A short
                // name "origin/main" is displayed as "main", while branches of any other remote
                // keep their prefix.
                if (tmpShortBranchName.startsWith("origin/")) {
                    tmpShortBranchName = tmpShortBranchName.substring(7);
                }
                final String shortBranchName = tmpShortBranchName;
                tvName.setText(shortBranchName);

                // Does remote branch exists as local branch?
                boolean existsAsLocal = false;
                // A local branch counts as a match when its short name equals the stripped remote
                // name. For example, local "main" matches "origin/main", and that row gets no
                // menu.
                for (BranchModel localBranch : localBranches) {
                    if (gitService.getShortBranchName(localBranch.getName()).equals(shortBranchName)) {
                        existsAsLocal = true;
                        break;
                    }
                }

                final GitBranchInfo currentBranchInfo = gitService.getBranchInfo();
                String tmpCurrentBranchName = "";
                if (currentBranchInfo != null) {
                    tmpCurrentBranchName = gitService.getShortBranchName(currentBranchInfo.getBranchName());
                }
                final String currentBranchName = tmpCurrentBranchName;

                // If it is not a local branch, show menu (switch).
                if (!existsAsLocal) {
                    // isLocal false makes the context menu offer only the switch item.
                    // registerForContextMenu is what makes openContextMenu on the button show it.
                    btnMore.setTag(new MoreInfo(currentBranchName, shortBranchName, false));
                    btnMore.setOnClickListener(v -> openContextMenu(btnMore));
                    btnMore.setVisibility(View.VISIBLE);
                    registerForContextMenu(btnMore);
                }

                llBranch.addView(branchRow);
            }

            llRemotes.addView(remoteRow);
        }
    }

    /**
     * Rebuilds the local branch rows. The checked-out branch may get a track button; every other
     * branch gets a menu to switch, merge or remove.
     */
    private void setLocalBranches(List<BranchModel> branches, final List<RemoteModel> remotes) {
        final TextView tvNoLocalBranches = findViewById(R.id.tvNoLocalBranches);
        final LinearLayout llLocalBranches = findViewById(R.id.llLocalBranches);

        if (branches.size() > 0) {
            llLocalBranches.setVisibility(View.VISIBLE);
            tvNoLocalBranches.setVisibility(View.GONE);
        } else {
            llLocalBranches.setVisibility(View.GONE);
            tvNoLocalBranches.setVisibility(View.VISIBLE);
        }
        llLocalBranches.removeAllViews();

        final GitService gitService = Injector.inject(GitService.class);

        for (BranchModel branch : branches) {
            final View branchRow = LayoutInflater.from(GitActivity.this)
                    .inflate(R.layout.list_item_git_branch, llLocalBranches, false);
            final TextView tvName = branchRow.findViewById(R.id.tvName);
            final Button btnTrack = branchRow.findViewById(R.id.btnTrack);
            final ImageView btnMore = branchRow.findViewById(R.id.btnMore);

            final String shortBranchName = gitService.getShortBranchName(branch.getName());
            tvName.setText(shortBranchName);

            // Local branch doesn't have upstream so it can be tracked to some remote.
            final GitBranchInfo currentBranchInfo = gitService.getBranchInfo();
            // The current branch's name is compared as returned by getBranchInfo, without
            // shortening, against the shortened row name. The track button appears only when this
            // is the checked-out branch and it has no upstream.
            final GitBranchInfo localBranchInfo = gitService.getBranchInfo(shortBranchName);
            if(localBranchInfo != null && !localBranchInfo.hasUpstream()) {
                // Tracking can only be added for the checked out branch.
                if(currentBranchInfo != null &&
                        currentBranchInfo.getBranchName().equals(shortBranchName)) {
                    btnTrack.setVisibility(View.VISIBLE);
                    // The search runs on the executor. It looks for a remote branch whose short
                    // name is "origin/" plus this branch, for example "origin/dev" for "dev". The
                    // break only leaves the inner loop, so a match in a later remote overwrites an
                    // earlier one.
                    btnTrack.setOnClickListener(v -> executorService.execute(() -> {
                        // Look for a remote branch named "origin/<branch>" and offer to track it.
                        boolean found = false;
                        String remoteBranchFullName = null;
                        final String remotePrefix = "origin/";
                        for(RemoteModel remote : remotes) {
                            for(BranchModel remoteBranch : remote.getBranches()) {
                                final String shortRemoteBranchName = gitService.getShortBranchName(remoteBranch.getName());
                                if((remotePrefix + shortBranchName).equals(shortRemoteBranchName)) {
                                    found = true;
                                    remoteBranchFullName = remoteBranch.getName();
                                    break;
                                }
                            }
                        }

                        if(found) {
                            final DialogGitTrackBranch dialogGitTrackBranch = new DialogGitTrackBranch();
                            final Bundle bundle = new Bundle();
                            // The track dialog receives the full local branch name and the full
                            // name of the matched remote branch.
                            bundle.putString("local-branch", branch.getName());
                            bundle.putString("remote-branch", remoteBranchFullName);
                            dialogGitTrackBranch.setArguments(bundle);
                            runOnUiThread(() -> dialogGitTrackBranch.show(getSupportFragmentManager(), "dialogGitTrackBranch"));
                        } else {
                            // Called from the worker thread; this works because showGenericDialog
                            // posts the dialog to the UI thread.
                            showGenericDialog(getString(R.string.git_error_no_remote_upstream_branch_failed),
                                    getString(R.string.git_error_no_remote_upstream_branch, shortBranchName));
                        }
                    }));
                }
            }

            // Other local branches get a menu to switch, merge or remove.
            if (currentBranchInfo != null && !currentBranchInfo.getBranchName().equals(shortBranchName)) {
                final String currentBranchName = gitService.getShortBranchName(currentBranchInfo.getBranchName());
                btnMore.setTag(new MoreInfo(currentBranchName, shortBranchName, true));
                btnMore.setOnClickListener(v -> openContextMenu(btnMore));
                btnMore.setVisibility(View.VISIBLE);
                registerForContextMenu(btnMore);
            }

            llLocalBranches.addView(branchRow);
        }
    }

    @Override
    public void onCreateContextMenu(@NonNull ContextMenu menu, @NonNull View v,
                                    @Nullable ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The tag is always a MoreInfo, because only btnMore views are registered for context
        // menus in this activity.
        final MoreInfo moreInfo = (MoreInfo) v.getTag();
        if (moreInfo.isLocal) {
            // Item ids 1, 2 and 3 are the values onContextItemSelected dispatches on. The merge
            // title names both branches, for example "feature" into "main".
            final MenuItem itemSwitch = menu.add(0, 1, 1, R.string.git_switch_menu);
            final MenuItem itemMerge = menu.add(0, 2, 2,
                    getString(R.string.git_merge_into_current_menu,
                            moreInfo.shortBranchName, moreInfo.currentBranchName));
            final MenuItem itemRemove = menu.add(0, 3, 3, R.string.git_remove_branch_menu);

            // All items share one Intent that carries the short branch name and isLocal, because
            // onContextItemSelected reads its arguments only from there.
            final Intent intent = new Intent();
            intent.putExtra("short-branch-name", moreInfo.shortBranchName);
            intent.putExtra("is-local", moreInfo.isLocal);

            itemSwitch.setIntent(intent);
            itemMerge.setIntent(intent);
            itemRemove.setIntent(intent);
        } else {
            final MenuItem itemSwitch = menu.add(0, 1, 1, R.string.git_switch_menu);

            final Intent intent = new Intent();
            intent.putExtra("short-branch-name", moreInfo.shortBranchName);
            intent.putExtra("is-local", moreInfo.isLocal);

            itemSwitch.setIntent(intent);
        }
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        // Switch (id 1) runs checkout on the executor, merge (id 2) runs synchronously on the UI
        // thread, and remove (id 3) only opens a dialog. True is returned for every item.
        final GitService gitService = Injector.inject(GitService.class);

        final Intent intent = item.getIntent();
        final String shortBranchName = intent.getStringExtra("short-branch-name");
        final boolean isLocal = intent.getBooleanExtra("is-local", false);

        if (item.getItemId() == 1) {
            executorService.execute(() -> {
                // isLocal from the row's tag is passed through, so the same switch item serves
                // both local and remote-only branches.
                final GitStatus gitStatus = gitService.checkout(shortBranchName, isLocal);
                if (gitStatus == GitStatus.Ok) {
                    showNotification(getString(R.string.git_checkout_success));
                } else if (gitStatus == GitStatus.Conflict) {
                    showNotification(getString(R.string.git_checkout_conflict));
                } else {
                    showNotification(getString(R.string.git_checkout_error));
                }
                // The refresh runs whatever the checkout outcome was; update posts to the UI
                // thread, which queues a new task behind this one.
                update(GitAction.Default);
            });
        }

        if (item.getItemId() == 2) {
            final GitStatus status = gitService.merge(shortBranchName);
            if (status == GitStatus.Ok) {
                showNotification(getString(R.string.git_merge_success));
            } else if (status == GitStatus.Conflict) {
                showNotification(getString(R.string.git_merge_conflict));
            } else {
                showNotification(getString(R.string.git_merge_error));
            }
            // Merge outcome messages are shown first, then a refresh re-reads changes, which will
            // list conflicting files with their merge buttons.
            update(GitAction.Default);
        }

        if (item.getItemId() == 3) {
            final DialogGitRemoveBranch dialogGitRemoveBranch = new DialogGitRemoveBranch();
            final Bundle bundle = new Bundle();
            bundle.putString("branch", shortBranchName);
            dialogGitRemoveBranch.setArguments(bundle);
            dialogGitRemoveBranch.show(getSupportFragmentManager(), "dialogGitRemoveBranch");
        }

        return true;
    }

    /**
     * Immutable tag attached to a branch row's menu button. isLocal chooses which menu items are
     * offered, and currentBranchName is used only in the merge item's title.
     */
    private class MoreInfo {
        public final String currentBranchName;
        public final String shortBranchName;
        public final boolean isLocal;

        public MoreInfo(final String currentBranchName,
                        final String shortBranchName,
                        final boolean isLocal) {
            this.currentBranchName = currentBranchName;
            this.shortBranchName = shortBranchName;
            this.isLocal = isLocal;
        }

    }
}
