/*
 * Lists the projects kept in the local folder under the app directory, and lets the user open,
 * create, rename, delete or clone them. The class fills in the hooks of ProjectListActivity: a
 * task that loads the local project list, the local place constant, and handlers for clicks,
 * creation, renaming and removal. Project folders are always built as appDir/PLACE_LOCAL/<name>,
 * so each project's on-disk name and list name must stay in step. Rename, remove and the
 * long-click dialog do not receive a position; they read the shared Global.projectlist_position to
 * pick the project from the list.
 */
package dorberix.verbtex.frontend.local;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.Vector;

import dorberix.verbtex.R;
import dorberix.verbtex.VelaraApplication;
import dorberix.verbtex.backend.task.BaseAsyncTask;
import dorberix.verbtex.backend.task.local.GetProjectListLocalTask;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.AppFile;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.Filesystem;
import dorberix.verbtex.common.utility.Global;
import dorberix.verbtex.common.utility.ProjectNameComparator;
import dorberix.verbtex.common.utility.Validator;
import dorberix.verbtex.common.utility.VelaraUtility;
import dorberix.verbtex.domain.ProjectBase;
import dorberix.verbtex.domain.local.LocalProject;
import dorberix.verbtex.frontend.ProjectListActivity;
import dorberix.verbtex.frontend.dialog.DialogGitClone;
import dorberix.verbtex.frontend.dialog.DialogProjectHandleLocal;

public class LocalProjectListActivity extends ProjectListActivity {

    //region Fields
    private final static ILogger logger = LogManager.getLogger();
    //endregion

    /**
     * Called when the activity starts.
     *
     * @param savedInstanceState Bundle which includes the values entered before.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The clone button is looked up by id here, so this call has to come after super.onCreate,
        // once the activity's views can exist.
        this.setProjectGitCloneEventHandler();
    }

    /**
     * Handles the clicking on an item of the project list (opens the project in LocalEditorActivity).
     *
     * @param parent Unused
     * @param view Unused
     * @param position The position in the list
     * @param id Unused
     */
    @Override
    protected void handleProjectListItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // Load project from LocalStorage to LocalEditorActivity.
            ListView listProjects = findViewById(R.id.lvProjects);
            // Items are cast to ProjectBase, so the list adapter must hold only project objects.
            ProjectBase project = (ProjectBase) listProjects.getItemAtPosition(position);

            // Do not open projects which are not valid.
            if (!project.isValid()) {
                return;
            }

            // Only open project if you do not exceed the maximum number of allowed projects.
            if (!Validator.isProVersion() && listProjects.getAdapter().getCount() > VelaraUtility.getLimitProjects()) {
                showMaximumReachedDialog(String.format(getString(R.string.errorMaximumReachedProjects), VelaraUtility.getLimitProjects()));
                return;
            }

            // Only open project if you do not exceed the maximum number of allowed files in a project.
            int countFiles = 0;
            // Only meta documents that isProjectFile accepts count toward the file limit, so other
            // entries in the project do not use up the quota.
            for (String doc : project.getMetaDocuments()) {
                if(VelaraUtility.isProjectFile(doc)) {
                    countFiles++;
                }
            }

            // The file limit depends on the place, here the local one. For example, with a limit
            // of 5, a project with 6 matching documents is refused and 5 is allowed.
            if (!Validator.isProVersion() && countFiles > VelaraUtility.getLimitFiles(getPlace())) {
                showMaximumReachedDialog(String.format(getString(R.string.errorMaximumReachedFilesPerProject), VelaraUtility.getLimitFiles(getPlace())));
                return;
            }

            Bundle extras = new Bundle();
            // The editor receives the whole project serialized under the key "project", so
            // ProjectBase and its fields must stay serializable.
            extras.putSerializable("project", project);

            Intent intent = new Intent(this, LocalEditorActivity.class);
            intent.putExtras(extras);

            this.startActivity(intent);
        } catch (Exception e) {
            logger.error(e, "Could not load project.");
            Toast.makeText(this, R.string.errorCouldntLoadProject, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles the click on the "Add project" button.
     */
    @Override
    public void handleProjectNewClick(String projectName) {
        // Holds the new folder only while it exists but has no root document yet, so the catch
        // block knows whether there is a half-made project to delete.
        File createdProject = null;
        try {
            // A null name throws here. The catch only logs it, because no folder has been created
            // yet.
            String newProject = projectName.trim();

            // Create new project.
            File appDir = AppFile.getAppDir(VelaraApplication.getAppContext());
            if (appDir != null && Validator.isValidProjectName(newProject)) {
                String projectPath = appDir.getAbsolutePath() + File.separator + Constant.PLACE_LOCAL + File.separator + newProject;
                File project = new File(projectPath);
                // An existing folder with the same name counts as a duplicate, whether or not it
                // appears in the list.
                if (!project.exists()) {
                    if (project.mkdirs()) {
                        createdProject = project;

                        File documentRoot = new File(projectPath + File.separator + VelaraUtility.getDocumentRoot());
                        if (documentRoot.createNewFile()) {
                            VelaraUtility.writeNewProjectTemplateText(documentRoot, VelaraApplication.getAppContext());
                            // Cleared once the template is written, so a later exception while
                            // updating the list leaves the finished project on disk.
                            createdProject = null;

                            // The project starts with id -1 and the root document as its only meta
                            // document, so the file-count check on open sees one file.
                            ProjectBase localProject = new LocalProject(-1, project);
                            localProject.addMetaDocument(VelaraUtility.getDocumentRoot());
                            arrayAdapter.add(localProject);
                            // The list is re-sorted after each insert to keep it ordered by
                            // ProjectNameComparator.
                            arrayAdapter.sort(new ProjectNameComparator());
                            arrayAdapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(this, R.string.errorCouldntCreateRootDocument, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.errorCouldntCreateProjectDueToExternalStorage, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.projectWithNameAlreadyExists), Toast.LENGTH_SHORT).show();
                }
            } else {
                // The same message is used for a missing app directory and for an invalid name,
                // with 2 passed as the minimum length shown to the user.
                Toast.makeText(this, getString(R.string.invalidProjectNameTheProjectMustBeAtLeastCharactersLong, 2), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            logger.error(e, "Could not create project.");
            if (createdProject != null) {
                // The partly created folder is removed so that a failed attempt does not leave an
                // empty project that would block the name later.
                new Filesystem(this.getApplicationContext()).tryDeleteDirectory(createdProject);
                Toast.makeText(this, R.string.errorCouldntCreateRootDocument, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Removes the current local project.
     */
    @Override
    public void removeCurrentProject() {
        ListView listProjects = findViewById(R.id.lvProjects);
        LocalProject project = (LocalProject) listProjects.getItemAtPosition(Global.projectlist_position);

        File appDir = AppFile.getAppDir(VelaraApplication.getAppContext());
        if (appDir != null && project != null) {
            // The folder is rebuilt from the project name rather than the stored path, relying on
            // the name-to-folder rule.
            File folderproject = new File(appDir.getAbsolutePath() + File.separator + Constant.PLACE_LOCAL + File.separator + project.getName());

            // Remove project.
            if (new Filesystem(this.getApplicationContext()).tryDeleteDirectory(folderproject)) {
                this.removeGoToKeys(project.getName());
                arrayAdapter.remove(project);
            } else {
                Toast.makeText(this, getString(R.string.errorCouldntRemoveProjectPleaseRemoveByHand, project.getName()), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Renames the current local project.
     */
    @Override
    public void renameProject(String newProjectName) {
        ListView listProjects = findViewById(R.id.lvProjects);
        LocalProject project = (LocalProject) listProjects.getItemAtPosition(Global.projectlist_position);

        File appDir = AppFile.getAppDir(VelaraApplication.getAppContext());
        if (appDir != null && project != null) {

            if (Validator.isValidProjectName(newProjectName)) {

                File folderproject = new File(appDir.getAbsolutePath() + File.separator + Constant.PLACE_LOCAL + File.separator + project.getName());
                // The new folder is a sibling of the old one, so renaming never moves a project
                // out of the local place folder.
                File folderReplacementProject = new File(folderproject.getParent() + File.separator + newProjectName);

                // If a project with the new project name already exists, we don't allow renaming.
                if (folderReplacementProject.exists()) {
                    Toast.makeText(this, R.string.projectWithNameAlreadyExists, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Rename the project.
                if (folderproject.renameTo(folderReplacementProject)) {

                    // Delete old PDF file.
                    String pathToProject = folderproject.getParent() + File.separator + newProjectName;
                    // After renameTo, the old File object still names the old path, so it is
                    // pointed at the renamed folder before listing its files.
                    folderproject = new File(pathToProject);

                    File[] files = folderproject.listFiles();
                    if (files != null) {
                        for (File f : files) {
                            // Matches PDFs named after the old project, either <old> + SUFFIX_PDF
                            // or <old>_<anything> ending in SUFFIX_PDF. For example, an old name
                            // of "thesis" matches "thesis" + SUFFIX_PDF. The break stops after the
                            // first match, so at most one such file is removed.
                            if ((f.getName().startsWith(project.getName() + "_") && f.getName().endsWith(Constant.SUFFIX_PDF)) || f.getName().equals(project.getName() + Constant.SUFFIX_PDF)) {
                                if (!f.delete()) {
                                    logger.error("Could not delete project: " + newProjectName);
                                }
                                break;
                            }
                        }
                    }

                    // Go-to keys are moved while project.getName() still returns the old name, so
                    // this must run before setName.
                    this.renameGoToKeys(project.getName(), newProjectName);
                    project.setName(newProjectName);
                    // Both the name and the path are updated, because later lookups use the name
                    // while the project object also keeps its folder.
                    project.setPath(folderReplacementProject);
                    arrayAdapter.sort(new ProjectNameComparator());
                    arrayAdapter.notifyDataSetChanged();

                } else {
                    Toast.makeText(this, R.string.errorCouldntRenameProject, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, getString(R.string.invalidProjectNameTheProjectMustBeAtLeastCharactersLong, 2), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected BaseAsyncTask<Void, Vector<ProjectBase>> getProjectListTask() {
        // Loads the local project list in the background using the application context, not the
        // activity.
        return new GetProjectListLocalTask(this.getApplicationContext());
    }

    @Override
    protected String getPlace() {
        // This place value selects the per-place file limit in the open check.
        return Constant.PLACE_LOCAL;
    }

    /**
     * Handles long clicking on an item of the project list (shows a dialog with rename and delete options).
     *
     * @param parent Unused
     * @param view Unused
     * @param position Unused
     * @param id Unused
     */
    @Override
    protected void handleProjectListItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The clicked position is ignored. The dialog uses Global.projectlist_position, so that
        // value must already point at the pressed row.
        showProjectHandleDialog();
    }

    private void showProjectHandleDialog() {
        DialogProjectHandleLocal handleDialog = new DialogProjectHandleLocal();

        ListView lv = findViewById(R.id.lvProjects);
        LocalProject project = (LocalProject) lv.getItemAtPosition(Global.projectlist_position);

        Bundle args = new Bundle();
        // Only the project name is passed to the dialog, under "project-name". The dialog's rename
        // and delete actions then act on the project at the shared list position.
        args.putString("project-name", project.getName());
        handleDialog.setArguments(args);

        this.tryShowDialog(handleDialog, "DialogProjectHandleLocal");
    }

    private void setProjectGitCloneEventHandler() {
        Button btn = findViewById(R.id.btnGitCloneProject);
        btn.setOnClickListener(v -> {
            // Until the first load has set the adapter there is no count to check.
            if (arrayAdapter == null) {
                return;
            }
            // Only clone a project if you do not exceed the maximum number of allowed projects.
            if (!Validator.isProVersion() && arrayAdapter.getCount() >= VelaraUtility.getLimitProjects()) {
                this.showMaximumReachedDialog(String.format(getString(R.string.errorMaximumReachedProjects), VelaraUtility.getLimitProjects()));
                return;
            }

            DialogGitClone dialogGitClone = new DialogGitClone();
            // The dialog is shown through the support fragment manager under a fixed tag.
            dialogGitClone.show(getSupportFragmentManager(), "dialogGitClone");
        });
    }
}
