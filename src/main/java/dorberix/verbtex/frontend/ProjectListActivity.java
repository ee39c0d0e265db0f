/*
 * Abstract base activity that lists projects for one place (local or remote), where the place and
 * the loading task come from subclasses through getPlace and getProjectListTask. A load runs
 * through refresh, then executeGetProjectListTask, then loadProjects, and a one-permit semaphore
 * lets only one load run at a time; every path that ends a load releases the permit. When the
 * place is local and cloud sync is running, a single-thread executor polls the syncer once a
 * second for about a minute, showing progress, before the load starts. A local broadcast receiver
 * is active between onStart and onStop; it either clones a git repository on the executor and
 * reports the result, or just refreshes. Subclasses handle clicks, new projects, removal and
 * renaming, and the helpers here keep the per-project "go to" preference keys in step.
 */
package dorberix.verbtex.frontend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import dorberix.verbnox.utility.Injector;
import dorberix.verbtex.R;
import dorberix.verbtex.VelaraApplication;
import dorberix.verbtex.adapter.ProjectListAdapter;
import dorberix.verbtex.backend.task.BaseAsyncTask;
import dorberix.verbtex.common.exception.ApplicationException;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.Filesystem;
import dorberix.verbtex.common.utility.Global;
import dorberix.verbtex.common.utility.IFilesystem;
import dorberix.verbtex.common.utility.ThemeUtility;
import dorberix.verbtex.common.utility.Validator;
import dorberix.verbtex.common.utility.VelaraUtility;
import dorberix.verbtex.domain.ProjectBase;
import dorberix.verbtex.frontend.dialog.DialogAddProject;
import dorberix.verbtex.frontend.dialog.DialogGenericTextOk;
import dorberix.verbtex.service.CloudSynchronizerFactory;
import dorberix.verbtex.service.GitAction;
import dorberix.verbtex.service.GitCredentials;
import dorberix.verbtex.service.GitService;
import dorberix.verbtex.service.GitStatus;
import dorberix.verbtex.service.GitUtility;
import dorberix.verbtex.service.ISyncer;
import dorberix.verbtex.service.SyncerProgress;

/**
 * Activity for showing the project list.
 */
public abstract class ProjectListActivity extends BaseActivity {

    /**
     * The logger.
     */
    private static final ILogger logger = LogManager.getLogger();

    /**
     * A semaphore object.
     */
    private final Semaphore semGetProjectListTask = new Semaphore(1, true);

    /**
     * The array adapter of the project list.
     */
    protected ArrayAdapter<ProjectBase> arrayAdapter = null;

    /**
     * The filesystem object.
     */
    protected IFilesystem filesystem = null;

    /**
     * The executor service of the activity.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * The broadcast receiver for the activity.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        /**
         * On receive broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            logger.info("[onReceive] Received update.");
            // A missing action extra gives -1, which skips the clone branch, so every "update"
            // broadcast that is not a Clone action only triggers a refresh.
            int val = intent.getIntExtra("action", -1);
            if (val >= 0 && GitAction.valueOf(val) == GitAction.Clone) {
                String url = intent.getStringExtra("url");
                String basePath = intent.getStringExtra("basePath");

                String userName = intent.getStringExtra("userName");
                String password = intent.getStringExtra("password");

                showWait(R.string.cloningPleaseWait);
                // The clone runs off the UI thread on the single-thread executor, so it queues
                // behind any sync polling already submitted and runs in submission order.
                executorService.execute(() -> {
                    GitCredentials credentials = null;
                    // Credentials are passed only when the user name or the password is non-empty;
                    // when both are empty the clone gets null credentials.
                    if (!(userName.isEmpty() && password.isEmpty())) {
                        credentials = new GitCredentials(userName, password);
                    }

                    GitService gitService = Injector.inject(GitService.class);
                    GitStatus status = gitService.clone(url, basePath, credentials);
                    // Toasts and refresh must run on the UI thread. dismissWait comes first so
                    // that the wait dialog opened before the clone closes on every outcome.
                    runOnUiThread(() -> {
                        dismissWait();

                        if (status == GitStatus.Ok) {
                            Toast.makeText(getApplicationContext(), R.string.git_clone_success, Toast.LENGTH_SHORT).show();
                            // Credentials are stored only after a successful clone and only if at
                            // least one of them is non-empty, so a failed attempt leaves the
                            // stored values as they were.
                            if ((!userName.isEmpty()) || (!password.isEmpty())) {
                                GitUtility.setCredentials(new GitCredentials(userName, password), context);
                            }
                            // Reloads the list so the newly cloned project shows up.
                            refresh();
                        } else if (status == GitStatus.NoConnection) {
                            Toast.makeText(getApplicationContext(), R.string.git_clone_no_connection, Toast.LENGTH_SHORT).show();
                        } else if (status == GitStatus.InvalidCredentials) {
                            Toast.makeText(getApplicationContext(), R.string.git_clone_invalid_credentials, Toast.LENGTH_SHORT).show();
                        } else if (status == GitStatus.AlreadyExists) {
                            Toast.makeText(getApplicationContext(), R.string.git_clone_already_exists, Toast.LENGTH_SHORT).show();
                        } else if (status == GitStatus.AndroidVersion) {
                            Toast.makeText(getApplicationContext(), R.string.git_clone_android_version, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.git_clone_error, Toast.LENGTH_SHORT).show();
                        }

                    });
                });

            } else {
                refresh();
            }

        }
    };

    /**
     * Method onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        logger.debug("[onCreate]");
        setContentView(R.layout.projectlist);

        initToolbar(true);

        setProjectListEventHandler();
        setProjectNewEventHandler();

        filesystem = new Filesystem(getApplicationContext());

        // The clone button is hidden only for the remote place and stays visible for every other
        // place value.
        if (getPlace().equals(Constant.PLACE_REMOTE)) {
            View btnGitCloneProject = findViewById(R.id.btnGitCloneProject);
            btnGitCloneProject.setVisibility(View.GONE);
        }

        // Sets the orientation of the action row for the current screen at creation;
        // onConfigurationChanged applies it again on later rotations.
        setLayoutOrientation(getResources().getConfiguration().orientation);
    }

    /**
     * Method onResume.
     */
    public void onResume() {
        super.onResume();

        // Reloads the list on every resume, for example when returning from a project. If a load
        // is already running, the semaphore turns this call into a no-op.
        refresh();
    }

    /**
     * Method onStart.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The receiver listens only for the "update" action and only while the activity is
        // started; registering here is paired with unregistering in onStop.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("update"));

    }

    /**
     * Method onStop.
     */
    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }

    /**
     * Method onDestroy.
     */
    @Override
    protected void onDestroy() {
        // Shutdown accepts no new tasks but lets already queued clone or polling tasks finish.
        executorService.shutdown();
        super.onDestroy();
    }

    /**
     * Method setLayoutOrientation.
     */
    private void setLayoutOrientation(int orientation) {
        LinearLayout llProjectListActions = findViewById(R.id.llProjectListActions);
        // Orientation values other than landscape and portrait leave the current layout
        // orientation unchanged.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            llProjectListActions.setOrientation(LinearLayout.HORIZONTAL);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            llProjectListActions.setOrientation(LinearLayout.VERTICAL);
        }
    }

    /**
     * Method executeGetProjectListTask.
     */
    private void executeGetProjectListTask() {
        try {
            logger.info("[executeGetProjectListTask]");
            // tryAcquire does not block: if the single permit is held by a running load, this call
            // returns at once, so refreshes made during a load are dropped rather than queued.
            if (!this.semGetProjectListTask.tryAcquire()) {
                logger.warn("[executeGetProjectListTask] Already processing. Do nothing.");
                return;
            }
            logger.info("[executeGetProjectListTask] Start");

            ISyncer cloudSynchronizer = CloudSynchronizerFactory.getSynchronizer(getApplicationContext());
            // Waiting happens only for the local place when a syncer exists and is syncing right
            // now; in every other case the projects load straight away.
            if (getPlace().equals(Constant.PLACE_LOCAL) && cloudSynchronizer != null && cloudSynchronizer.isSyncing()) {
                showWait(R.string.synchronizingPleaseWait, false);
                executorService.execute(() -> {

                    // The loop sleeps 1000 ms per pass and breaks once counter goes above 60, so
                    // it waits about 61 seconds at most. An interrupted sleep skips counter++, so
                    // that pass does not count toward the limit.
                    int counter = 0;
                    while (cloudSynchronizer.isSyncing()) {
                        try {
                            logger.info("Wait until sync is finished: " + cloudSynchronizer.getProgress());
                            runOnUiThread(() -> {
                                SyncerProgress syncerProgress = cloudSynchronizer.getProgress();
                                setMessage(getString(R.string.synchronizingProgress, syncerProgress.done, syncerProgress.total));
                                int percent = 0;
                                if (syncerProgress.done != 0 && syncerProgress.total != 0) {
                                    // Example: done 3 and total 12 gives 0.25 * 100 = 25 percent.
                                    // The zero check keeps a total of 0 from producing a division
                                    // by zero; done 0 would give 0 anyway.
                                    percent = (int) (((float) syncerProgress.done / (float) syncerProgress.total) * 100);
                                }
                                setProgressValue(percent);
                            });
                            Thread.sleep(1000);

                            counter++;
                            if (counter > 60) {
                                // wait for a minute max
                                logger.warn("[loadProjectList] Stop waiting since we waited long enough.");
                                break;
                            }

                        } catch (InterruptedException e) {
                            logger.warn(e, "Could not wait.");
                        }
                    }

                    // Back on the UI thread after waiting. Sync that is still running here means
                    // the time limit was hit, so no load is started.
                    runOnUiThread(() -> {
                        if (cloudSynchronizer.isSyncing()) {
                            // If we still sync, then there is possibly an error.
                            // Inform the user about it.
                            this.semGetProjectListTask.release();
                            dismissWait();

                            DialogGenericTextOk dialog = new DialogGenericTextOk();
                            Bundle args = new Bundle();
                            args.putString("message", getString(R.string.syncTooLong));
                            dialog.setArguments(args);
                            dialog.show(getSupportFragmentManager(), "DialogGenericTextOk");
                            return;
                        }

                        try {
                            // Passing true makes loadProjects only change the message of the wait
                            // dialog that is already showing, instead of opening a second one.
                            loadProjects(true);
                        } catch (Exception ex) {
                            // loadProjects threw before its task callback could release the
                            // permit, so it is released here.
                            this.semGetProjectListTask.release();
                            Toast.makeText(getApplicationContext(), R.string.errorCouldntLoadProjectList,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                });
            } else {
                loadProjects(false);
            }

        } catch (Exception ex) {
            // Handles failures on the calling thread: the permit is released, an error is shown,
            // and the activity closes.
            this.semGetProjectListTask.release();
            Toast.makeText(getApplicationContext(), R.string.errorCouldntLoadProjectList, Toast.LENGTH_SHORT).show();
            finish();
        }

    }

    /**
     * Method loadProjects.
     */
    private void loadProjects(boolean isWaiting) {
        // The subclass supplies the task. If it returns null, the permit is freed, the error is
        // logged and the activity closes.
        BaseAsyncTask<Void, Vector<ProjectBase>> task = this.getProjectListTask();
        if (task == null) {
            this.semGetProjectListTask.release();
            logger.error("[loadProjects] The task getProjectListTask is not set.");
            finish();
            return;
        }

        logger.info("[loadProjects] Load project via task.");
        if (isWaiting) {
            setMessage(R.string.loadingProjectsPleaseWait);
        } else {
            showWait(R.string.loadingProjectsPleaseWait);
        }

        // The callback gets either a result or an exception. The finally block releases the permit
        // on every outcome, so the next refresh can run.
        task.start(new Void[0], (result, exception) -> {
            dismissWait();

            try {
                if (exception != null) {
                    // An ApplicationException is logged as a session timeout with no toast; any
                    // other exception shows an error. The activity closes in both cases.
                    if (exception instanceof ApplicationException) {
                        logger.warn("[loadProjects] Session timed out.");
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.errorCouldntLoadProjectList),
                                Toast.LENGTH_SHORT).show();
                    }
                    finish();
                    return;

                }
                // Each load builds a new adapter that replaces the old one; the add-project button
                // reads its count to enforce the project limit.
                this.arrayAdapter = new ProjectListAdapter(ProjectListActivity.this, result);
                ListView lvProjects = findViewById(R.id.lvProjects);
                lvProjects.setAdapter(this.arrayAdapter);

            } finally {
                this.semGetProjectListTask.release();
            }
        });
    }

    /**
     * Method setProjectListEventHandler.
     */
    private void setProjectListEventHandler() {
        ListView lvProjects = findViewById(R.id.lvProjects);

        lvProjects.setOnItemClickListener((parent, view, position, id) -> {
            // The clicked position is stored in Global.projectlist_position before delegating, so
            // code that reads it later sees the current item.
            Global.projectlist_position = position;
            handleProjectListItemClick(parent, view, position, id);

        });

        lvProjects.setOnItemLongClickListener((parent, view, position, id) -> {
            Global.projectlist_position = position;

            handleProjectListItemLongClick(parent, view, position, id);

            // Returning true consumes the long click, so the normal click handler does not also
            // fire.
            return true;
        });
    }

    /**
     * Method setProjectNewEventHandler.
     */
    private void setProjectNewEventHandler() {
        Button btnAddProject = findViewById(R.id.btnAddProject);
        btnAddProject.setOnClickListener(v -> {
            // Until the first load has set the adapter there is no count to check.
            if (arrayAdapter == null) {
                return;
            }
            if (!Validator.isProVersion()) {
                // Only applies to non-pro versions. Example: with a limit of 3 and 3 projects
                // already in the adapter, the limit dialog opens instead of the add dialog.
                if (arrayAdapter.getCount() >= VelaraUtility.getLimitProjects()) {
                    showMaximumReachedDialog(String.format(getString(R.string.errorMaximumReachedProjects),
                            VelaraUtility.getLimitProjects()));
                    return;
                }
            }

            DialogAddProject dialog = new DialogAddProject();
            dialog.show(getSupportFragmentManager(), "dialogAddProject");
        });
    }

    /**
     * Method handleProjectListItemClick.
     */
    protected abstract void handleProjectListItemClick(AdapterView<?> parent, View view, int position, long id);

    /**
     * Method handleProjectListItemLongClick.
     */
    protected abstract void handleProjectListItemLongClick(AdapterView<?> parent, View view, int position, long id);

    /**
     * Method handleProjectNewClick.
     */
    public abstract void handleProjectNewClick(String projectName);

    /**
     * Method onCreateOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps the menu in the inherited field for later use.
        this.menu = menu;

        MenuInflater inflater = getMenuInflater();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        int theme = ThemeUtility.getAppTheme(sharedPreferences);
        // Only the light theme uses the light menu resource; every other theme value gets the dark
        // one.
        if (theme == R.style.AppThemeLight) {
            inflater.inflate(R.menu.menu_project_list_theme_light, menu);
        } else {
            inflater.inflate(R.menu.menu_project_list_theme_dark, menu);
        }

        if (getPlace().equals(Constant.PLACE_LOCAL)) {
            // The import item is removed for the local place and kept for any other place.
            menu.removeItem(R.id.menuItemImport);
        }

        initSpinner();

        return true;
    }

    /**
     * Method onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        // Home acts as back and refresh reloads the list; any other item returns false.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            isHandled = true;
        } else if (item.getItemId() == R.id.menuItemRefresh) {
            refresh();
            isHandled = true;
        }

        return isHandled;
    }

    /**
     * Method onConfigurationChanged.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setLayoutOrientation(newConfig.orientation);
    }

    /**
     * Method refresh.
     */
    public void refresh() {
        this.executeGetProjectListTask();
    }

    /**
     * Method removeCurrentProject.
     */
    public abstract void removeCurrentProject();

    /**
     * Method renameProject.
     */
    public abstract void renameProject(String oldName);

    /**
     * Method getGoToLineKey.
     */
    private String getGoToLineKey(String projectName) {
        // Example: place P and project "thesis" give "P_thesis_go_to_line". Because the place is
        // part of the key, the same project name in different places gets separate keys.
        return getPlace() + "_" + projectName + "_go_to_line";
    }

    /**
     * Method getGoToFileKey.
     */
    private String getGoToFileKey(String projectName) {
        return getPlace() + "_" + projectName + "_go_to_file";
    }

    /**
     * Method renameGoToKeys.
     */
    protected void renameGoToKeys(String oldName, String newName) {
        String oldKeyGoTofile = getGoToFileKey(oldName);
        String oldKeyGoToLine = getGoToLineKey(oldName);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(VelaraApplication.getAppContext());
        String gotoFile = sharedPreferences.getString(oldKeyGoTofile, null);
        int gotoLine = sharedPreferences.getInt(oldKeyGoToLine, 0);

        // Copies only when a file is stored and the stored line is positive. The old keys are not
        // changed here.
        if (gotoFile == null || gotoLine <= 0) {
            return;
        }

        // The two puts use separate editors, so each apply commits one key.
        sharedPreferences.edit().putString(getGoToFileKey(newName), gotoFile).apply();
        sharedPreferences.edit().putInt(getGoToLineKey(newName), gotoLine).apply();
    }

    /**
     * Method removeGoToKeys.
     */
    protected void removeGoToKeys(String oldName) {
        String oldKeyGoTofile = getGoToFileKey(oldName);
        String oldKeyGoToLine = getGoToLineKey(oldName);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(VelaraApplication.getAppContext());
        String gotoFile = sharedPreferences.getString(oldKeyGoTofile, null);
        int gotoLine = sharedPreferences.getInt(oldKeyGoToLine, 0);

        // Removes the keys only under the same condition: a stored file and a line above 0.
        // Otherwise the method returns and nothing changes.
        if (gotoFile == null || gotoLine <= 0) {
            return;
        }

        sharedPreferences.edit().remove(getGoToFileKey(oldName)).apply();
        sharedPreferences.edit().remove(getGoToLineKey(oldName)).apply();
    }

    /**
     * Method getPlace.
     */
    protected abstract String getPlace();

    /**
     * Method getProjectListTask.
     */
    protected abstract BaseAsyncTask<Void, Vector<ProjectBase>> getProjectListTask();
}
