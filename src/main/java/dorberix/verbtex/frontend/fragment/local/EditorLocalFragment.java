/*
 * Provides the editor for projects stored on the device. A single-thread scheduler lives from
 * onResume to onPause. It runs a quiet save at the autosave interval and a loud save when the user
 * asks for one. Both save runnables lock syncObject, copy editor data into the current project
 * with cumulateData and start a SaveProjectLocalTask, whose callback clears the changed flags on
 * the UI thread. Adding and removing documents run as background tasks behind a progress dialog,
 * while move, rename and file import work on files directly and refuse destinations whose
 * canonical path falls outside the project directory. PDF generation queues a quiet save first,
 * then hands a local generate task the resource files found by a depth-limited directory walk.
 */
package dorberix.verbtex.frontend.fragment.local;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import dorberix.verbtex.R;
import dorberix.verbtex.VelaraApplication;
import dorberix.verbtex.backend.model.GeneratePdfData;
import dorberix.verbtex.backend.model.GeneratePdfResult;
import dorberix.verbtex.backend.model.SaveResult;
import dorberix.verbtex.backend.model.StatusResult;
import dorberix.verbtex.backend.model.local.CreateDocumentLocalData;
import dorberix.verbtex.backend.model.local.CreateDocumentLocalResult;
import dorberix.verbtex.backend.task.BaseAsyncCallback;
import dorberix.verbtex.backend.task.BaseAsyncTask;
import dorberix.verbtex.backend.task.local.AddDocumentLocalTask;
import dorberix.verbtex.backend.task.local.GeneratePdfLocalTask;
import dorberix.verbtex.backend.task.local.RemoveDocumentLocalTask;
import dorberix.verbtex.backend.task.local.SaveProjectLocalTask;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.AppFile;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.DocumentUtility;
import dorberix.verbtex.common.utility.FileUtility;
import dorberix.verbtex.common.utility.Filesystem;
import dorberix.verbtex.common.utility.StringUtility;
import dorberix.verbtex.common.utility.Validator;
import dorberix.verbtex.common.utility.VelaraUtility;
import dorberix.verbtex.domain.Document;
import dorberix.verbtex.domain.DocumentType;
import dorberix.verbtex.domain.ProjectBase;
import dorberix.verbtex.domain.SelectedFolderInfo;
import dorberix.verbtex.domain.SelectedRenameFileInfo;
import dorberix.verbtex.domain.UploadFileInformation;
import dorberix.verbtex.domain.local.LocalProject;
import dorberix.verbtex.editor.DorberixEditor;
import dorberix.verbtex.frontend.fragment.EditorFragment;

/**
 * The project editor, used for local browsing and editing a project.
 */
public class EditorLocalFragment extends EditorFragment {

    /**
     * Logging.
     */
    private static final ILogger logger = LogManager.getLogger();

    /**
     * Quiet save thread.
     */
    private final Runnable threadQuiet = new SaveThreadQuiet();

    /**
     * Loud save thread.
     */
    private final Runnable threadLoud = new SaveThreadLoud();

    /**
     * Used to schedule save operations.
     */
    private ScheduledThreadPoolExecutor scheduledThreadPoolExecutor = null;

    /**
     * Create instance.
     */
    public static EditorLocalFragment createInstance() {
        return new EditorLocalFragment();
    }

    @Override
    public void onResume() {

        super.onResume();

        // Create the scheduler for the auto-save thread
        this.scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1);

        // Start the save thread if automatic saving is enabled
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(VelaraApplication.getAppContext());
        // The preference is stored as a string and parsed here; the default "60000" means a save
        // every 60 seconds.
        int prefAutosaveInterval = Integer.parseInt(sharedPreferences.getString("prefAutosaveInterval", "60000"));
        // An interval of zero or less turns off periodic saving, but the executor still exists, so
        // save() and generatePre() keep working.
        if (prefAutosaveInterval > 0) {
            // With fixed delay, the first save runs one interval after resume and each later one
            // an interval after the previous run ends; with 60000 that is 60 s after resume, then
            // 60 s after each run.
            this.scheduledThreadPoolExecutor.scheduleWithFixedDelay(this.threadQuiet, prefAutosaveInterval, prefAutosaveInterval, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void onPause() {

        // The executor is created anew in every onResume because a shut-down executor accepts no
        // further tasks.
        super.onPause();

        logger.debug("[onPause]");

        // Stop the save thread if it is running
        this.scheduledThreadPoolExecutor.shutdownNow();
        // shutdownNow drops queued periodic and one-shot saves and interrupts a running one;
        // nulling the field makes save() and generatePre() do nothing until the next onResume.
        this.scheduledThreadPoolExecutor = null;
    }

    @Override
    protected String getPlace() {
        return Constant.PLACE_LOCAL;
    }

    @Override
    public void addDocument(String nameString, String type) {

        // Without an open project there is nowhere to add the file, so no dialog is shown and no
        // task starts.
        ProjectBase project = this.getCurrentProject();
        if (project == null) {
            return;
        }

        // Add the file in a background thread
        CreateDocumentLocalData projectData = new CreateDocumentLocalData();
        projectData.project = this.getCurrentProject();
        projectData.name = nameString;
        // The type argument is passed on as the subfolder the new document is created in.
        projectData.subfolder = type;
        // The dialog opens before the task starts and is dismissed first thing in the callback, on
        // every result path.
        this.showDialog(R.string.dialogAddingDocument);
        AddDocumentLocalTask mTask = new AddDocumentLocalTask(this.getContext());
        mTask.start(new CreateDocumentLocalData[]{projectData}, new BaseAsyncCallback<CreateDocumentLocalResult>() {
            public void onResult(CreateDocumentLocalResult result, Exception ex) {
                dismissDialog();
                if (ex != null) {
                    // A task exception and a missing status both end in the same generic error
                    // toast; the in-memory project is left untouched.
                    Toast.makeText(getContext(), getString(R.string.errorCouldntCreateDocument), Toast.LENGTH_SHORT).show();
                } else {
                    String status = result.status;
                    if (status == null) {
                        Toast.makeText(getContext(), R.string.errorCouldntCreateDocument, Toast.LENGTH_SHORT).show();
                    } else if (status.equals(Constant.STATUS_OK)) {
                        // Only on STATUS_OK does the returned document join the in-memory project,
                        // so the outline reflects only files the task reports as created; statuses
                        // other than the four checked here give no feedback.
                        project.addDocument(result.document);
                        updateOutline();
                    } else if (status.equals(Constant.STATUS_DOCUMENT_INVALID_NAME)) {
                        Toast.makeText(getContext(), getString(R.string.invalidDocumentName, nameString), Toast.LENGTH_SHORT).show();
                    } else if (status.equals(Constant.STATUS_DOCUMENT_EXISTS)) {
                        Toast.makeText(getContext(), getString(R.string.documentWithTheNameAlreadyExists, nameString), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    @Override
    public void removeDocument(String documentName) {

        // Remove the file in a background thread
        ProjectBase project = this.getCurrentProject();
        if (project == null) {
            return;
        }
        this.showDialog(R.string.dialogRemovingDocument);
        // Documents are looked up by absolute path, built here from the local project directory
        // plus the relative name, e.g. "<project>/chapters/intro.tex".
        Document document = project.getDocumentByName(new File(((LocalProject) this.getCurrentProject()).getPath().getAbsolutePath() + File.separator + documentName).getAbsolutePath());
        RemoveDocumentLocalTask removeTask = new RemoveDocumentLocalTask();
        removeTask.start(new Document[]{document}, new BaseAsyncCallback<StatusResult>() {
            public void onResult(StatusResult result, Exception ex) {

                dismissDialog();
                if (ex != null) {
                    Toast.makeText(getContext(), getString(R.string.errorCouldntRemoveFile), Toast.LENGTH_SHORT).show();
                } else {
                    String status = result.status;
                    if (status == null) {

                        Toast.makeText(getContext(), R.string.errorCouldntRemoveFile, Toast.LENGTH_SHORT).show();

                    } else if (status.equals(Constant.STATUS_OK)) {

                        // Whether the removed document was the open one must be decided before
                        // removeDocument, since afterwards the document is no longer part of the
                        // project.
                        boolean reload = currentDocument == document;
                        // Outline alerts and the jump-to-line target are cleared before the
                        // document leaves the project, so neither keeps pointing at a removed
                        // file.
                        removeFileFromOutlineAlerts(document);
                        resetJumpToLine();
                        project.removeDocument(document);
                        if (reload) {
                            // When the open document was removed, the editor switches to another
                            // document of the file types from getFileDocumentTypes.
                            switchToNextDocument(VelaraUtility.getFileDocumentTypes());
                        }
                        updateOutline();
                    }
                }
            }
        });
    }

    @Override
    public void moveFile(SelectedFolderInfo selectedFolderInfo) {
        try {
            LocalProject project = (LocalProject) this.getCurrentProject();
            File projectDirectory    = new File(project.getPath().getAbsolutePath());
            // The source is the selected relative name under the project directory; the
            // destination is the target folder plus only the file-name part returned by
            // DocumentUtility.getFileName.
            File sourceFile      = new File(project.getPath().getAbsolutePath() + File.separator + selectedFolderInfo.getName());
            File destinationFile = new File(project.getPath().getAbsolutePath() + File.separator + selectedFolderInfo.getMoveToPath() + File.separator + DocumentUtility.getFileName(selectedFolderInfo.getName()));

            if (destinationFile.getParentFile() == null) {
                return;
            }

            // Comparing canonical paths resolves ".." and symbolic links, so a move-to path that
            // climbs out of the project directory gets an error toast instead of a rename.
            if (!destinationFile.getCanonicalPath().startsWith(projectDirectory.getCanonicalPath())) {
                Toast.makeText(getContext(), R.string.errorCouldntMoveFile, Toast.LENGTH_SHORT).show();
                return;
            }

            // Try to create the parent directory (if it doesn't exist)
            if (!destinationFile.getParentFile().exists() && !destinationFile.getParentFile().mkdirs()) {

                // We couldn't rename
                Toast.makeText(getContext(), R.string.errorCouldntMoveFile, Toast.LENGTH_SHORT).show();
                return;
            }

            // Make sure the destination file doesn't exist
            if (destinationFile.exists()) {
                // An existing destination stops the move, so renameTo never replaces another file.
                Toast.makeText(getContext(), R.string.fileAlreadyExists, Toast.LENGTH_SHORT).show();
                return;
            }

            // After a successful rename, the Document whose name equals the old absolute path
            // takes the new absolute path, keeping the in-memory project in line with disk.
            if (sourceFile.renameTo(destinationFile)) {
                boolean exists = false;
                for (Document doc : this.getCurrentProject().getDocuments()) {
                    if (doc.getName().equals(sourceFile.getAbsolutePath())) {
                        doc.setName(destinationFile.getAbsolutePath());
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    // A file renamed on disk but not tracked as a document is only logged; the
                    // move itself stands.
                    logger.warn("[moveFile] File was renamed but could not be found in project: " + sourceFile);
                }
            } else {
                // We couldn't rename
                Toast.makeText(getContext(), R.string.errorCouldntMoveFile, Toast.LENGTH_SHORT).show();
                return;
            }

            // The label and outline are refreshed only on success, since every failure path
            // returns earlier.
            this.updateDocumentLabel();
            this.updateOutline();

        } catch (Exception e) {
            // Any exception, such as an IOException from getCanonicalPath, is only logged and no
            // toast is shown.
            logger.error("[moveFile] Could not move file.");
        }
    }

    @Override
    public void renameFile(SelectedRenameFileInfo selectedRenameFileInfo) {
        try {
            String newFileName = selectedRenameFileInfo.getNewFileName();

            // Make sure the file name is valid
            if (!Validator.isFileNameOnlyValid(newFileName)) {
                // The name is validated before anything touches the file system, and a rejected
                // name is echoed back in the toast.
                Toast.makeText(getContext(), this.getString(R.string.invalidDocumentName, newFileName), Toast.LENGTH_SHORT).show();
                return;
            }

            // Make sure it ends with the correct extension
            String extension = DocumentUtility.getExtension(selectedRenameFileInfo.getName());
            // The old file's extension is appended when the new name lacks it; if getExtension
            // gives ".tex", "start" becomes "start.tex" while "start.tex" stays unchanged.
            if (!newFileName.endsWith(extension)) {
                newFileName += extension;
            }

            // Get source and destination file
            LocalProject project = (LocalProject) this.getCurrentProject();
            File projectDirectory = new File(project.getPath().getAbsolutePath());
            File sourceFile      = new File(project.getPath().getAbsolutePath() + File.separator + selectedRenameFileInfo.getName());
            // The destination stays in the folder of the original file, as given by
            // DocumentUtility.getPath, so renaming never moves a file between folders.
            File destinationFile = new File(project.getPath().getAbsolutePath() + File.separator + DocumentUtility.getPath(selectedRenameFileInfo.getName()) + File.separator + newFileName);

            if (destinationFile.getParentFile() == null) {
                return;
            }

            // The same canonical-path containment check as in moveFile keeps the renamed file
            // inside the project directory.
            if (!destinationFile.getCanonicalPath().startsWith(projectDirectory.getCanonicalPath())) {
                Toast.makeText(getContext(), R.string.errorCouldntRenameFile, Toast.LENGTH_SHORT).show();
                return;
            }

            // Make sure the destination file doesn't exist
            if (destinationFile.exists()) {
                // The existence check comes before directory creation, so a name collision aborts
                // without creating any folders.
                Toast.makeText(getContext(), R.string.fileAlreadyExists, Toast.LENGTH_SHORT).show();
                return;
            }

            // Try to create the parent directory (if it doesn't exist)
            if (!destinationFile.getParentFile().exists() && !destinationFile.getParentFile().mkdirs()) {

                // We couldn't rename
                Toast.makeText(getContext(), R.string.errorCouldntRenameFile, Toast.LENGTH_SHORT).show();
                return;
            }

            // On success the matching Document is renamed to the new absolute path; a file that is
            // not a document is only logged.
            if (sourceFile.renameTo(destinationFile)) {
                boolean exists = false;
                for (Document doc : this.getCurrentProject().getDocuments()) {
                    if (doc.getName().equals(sourceFile.getAbsolutePath())) {
                        doc.setName(destinationFile.getAbsolutePath());
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    logger.warn("[moveFile] File was renamed but could not be found in project: " + sourceFile);
                }
            } else {
                // We couldn't rename
                Toast.makeText(getContext(), R.string.errorCouldntMoveFile, Toast.LENGTH_SHORT).show();
                return;
            }

            // The label refresh shows the new name when the renamed file is the one open in the
            // editor.
            this.updateDocumentLabel();
            this.updateOutline();

        } catch (Exception e) {
            // Failures are only logged, with the moveFile tag this method shares.
            logger.error("[moveFile] Could not move file.");
        }

    }

    @Override
    public void save() {
        // Directly trigger a save action
        if (this.scheduledThreadPoolExecutor != null) {
            // A zero delay runs the loud save as soon as the executor's single thread is free, so
            // it never overlaps a periodic quiet save; while paused the field is null and the
            // request is dropped.
            this.scheduledThreadPoolExecutor.schedule(this.threadLoud, 0, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    protected void generatePre() {
        // Trigger a save action before generating the PDF
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(VelaraApplication.getAppContext());
        // The preference is read again here, so the save before generation follows the current
        // autosave setting rather than the one seen at resume.
        int prefAutosaveInterval = Integer.parseInt(sharedPreferences.getString("prefAutosaveInterval", "60000"));
        if ((prefAutosaveInterval > 0) && (this.scheduledThreadPoolExecutor != null)) {
            // The quiet save is only queued, and this method returns without waiting for it to
            // finish.
            this.scheduledThreadPoolExecutor.schedule(this.threadQuiet, 0, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    protected BaseAsyncTask<GeneratePdfData, GeneratePdfResult> getGenerateLatexTask() {

        // Get resource files
        try {
            // Get the selected project
            ProjectBase project = this.getCurrentProject();
            // Without a project there is nothing to compile; a null task is returned.
            if (project == null) {
                return null;
            }
            LocalProject localProject = (LocalProject) project;
            Vector<UploadFileInformation> resources = new Vector<>();
            // The walk starts at the project root with an empty relative path and depth 0, filling
            // the resources vector with resource files only.
            getResourceFiles(localProject.getPath(), Constant.CHARACTER_EMPTY, resources, 0);

            // Use the local version of LaTeX to generate the PDF
            return new GeneratePdfLocalTask(this.getContext(), resources.toArray(new UploadFileInformation[0]));
        } catch (Exception e) {

            // Error:  Could not generate the PDF
            Toast.makeText(getContext(), R.string.resultCouldNotBeGenerated, Toast.LENGTH_SHORT).show();
            // Any failure while collecting resources or creating the task gives a toast and a log
            // entry, then ends in the null return below.
            logger.error(String.format("Could not generate the PDF: %s", e));
        }

        return null;
    }

    @Override
    protected void getResourceFiles(File directory, String path, Vector<UploadFileInformation> resources, int depth) {

        // Depth starts at 0 for the project root and the walk returns once it exceeds 10, so
        // folders up to ten levels below the root are searched.
        if (directory == null || depth > 10) {
            return;
        }

        File[] files = directory.listFiles();

        // Directory could not be read
        if (files == null) {
            // listFiles returns null when the directory cannot be listed, which ends this branch
            // of the walk quietly.
            return;
        }

        for (File file : files) {

            // Add the files of sub-directories recursively
            if (file.isDirectory() && !Arrays.asList(Filesystem.IGNORE_FOLDERS).contains(file.getName())) {
                // The relative path grows by one folder name and separator per level, e.g. "" then
                // "images/" then "images/figs/", with the usual slash separator.
                getResourceFiles(file, path + file.getName() + Constant.CHARACTER_SEPARATOR, resources, depth + 1);
            } else if (file.isFile()) {

                // Generated PDFs are left out: for a project "thesis", "thesis" plus SUFFIX_PDF
                // matches, as does any name starting with "thesis_" and ending in that suffix.
                boolean isOutputFile = ((file.getName().startsWith(this.getCurrentProject().getName() + "_") && file.getName().endsWith(Constant.SUFFIX_PDF))) || file.getName().equals(this.getCurrentProject().getName() + Constant.SUFFIX_PDF);

                // We only accept resource files
                if ((VelaraUtility.getDocumentType(file.getName()) == DocumentType.Resource) && !isOutputFile) {
                    UploadFileInformation descriptor = new UploadFileInformation();
                    // The descriptor pairs the file with its folder path relative to the project
                    // root, so the generator can rebuild the folder layout.
                    descriptor.path = path;
                    descriptor.file = file;
                    resources.add(descriptor);
                }
            }
        }
    }

    /**
     * Handles a selected file by writing it into the project and adding it as a document.
     */
    @Override
    protected void handleFileSelect(String documentName, byte[] fileData) {

        Context context = this.getContext();
        ProjectBase project = this.getCurrentProject();
        // The method needs both a context and an open project; without either the selected data is
        // dropped silently.
        if ((context == null) || (project == null)) {
            return;
        }

        // Retrieve the app directory
        File appDirectory = AppFile.getAppDir(context);
        if (appDirectory == null) {
            return;
        }

        // Get the user-selected folder
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String folder = sharedPreferences.getString("prefManageFilesFolder", null);
        if ((folder != null) && !folder.isEmpty()) {
            // The folder preference is joined to the name without adding a separator, so "images/"
            // plus "a.png" gives "images/a.png".
            documentName = folder + documentName;
        }

        // Generate the document file
        File projectDirectory = new File(appDirectory.getAbsolutePath() + File.separator + Constant.PLACE_LOCAL + File.separator + project.getName());
        File file = new File(projectDirectory.getAbsolutePath() + File.separator + documentName);

        // Make sure the file stays inside the project directory
        boolean insideProject;
        try {
            // Adding the separator means a sibling folder sharing a name prefix, such as "thesis2"
            // next to "thesis", fails the check, as does a name that resolves to the project
            // directory itself.
            insideProject = file.getCanonicalPath().startsWith(projectDirectory.getCanonicalPath() + File.separator);
        } catch (IOException e) {
            // A path that cannot be made canonical is treated as outside the project.
            insideProject = false;
        }
        if (!insideProject) {
            Toast.makeText(context, getString(R.string.invalidDocumentName, StringUtility.trimSlash(documentName)), Toast.LENGTH_SHORT).show();
            return;
        }

        // Make sure the file doesn't exist yet
        if (file.exists()) {
            // An existing file is never overwritten; the user sees the name without its
            // surrounding slashes.
            Toast.makeText(context, getString(R.string.documentWithTheNameAlreadyExists, StringUtility.trimSlash(documentName)), Toast.LENGTH_SHORT).show();
            return;
        }

        // Create sub-directories if necessary
        File parentFolder = file.getParentFile();
        if (parentFolder != null) {
            parentFolder.mkdirs();
        }

        // Write the data to local file
        logger.info("[handleFileSelect] Write file data to " + file.getAbsolutePath());
        // The bytes are written before the document is registered, so the project only lists the
        // file after this write.
        FileUtility.write(file, fileData);

        // Determine the document type and whether it is editable
        DocumentType documentType = VelaraUtility.getDocumentType(documentName);
        boolean editableDocument = VelaraUtility.isDocumentEditable(documentName);

        // Add the document to the project
        Document document = new Document(-1L, file.getAbsolutePath(), documentType);

        // Set document text
        if (editableDocument) {
            // Only editable types get their bytes decoded as UTF-8 text; other files such as
            // images carry no text in the project.
            document.setText(new String(fileData, StandardCharsets.UTF_8));
        }

        project.addDocument(document);
        this.updateOutline();
    }

    /**
     * Save thread.
     */
    private class SaveThreadQuiet implements Runnable {

        /**
         * Constructor.
         */
        public SaveThreadQuiet() {}

        /**
         * Runs on the executor thread, so any view work is posted to the UI thread.
         */
        @Override
        public void run() {

            // This save shows no dialog and no error toast; only a successful save has a visible
            // effect.
            logger.debug("[run] Saving (quiet).");

            // Holding syncObject keeps this collection and save from interleaving with the loud
            // save or other code that locks the same object.
            synchronized (syncObject) {
                Activity activity = getActivity();
                if (activity == null){
                    // A fragment no longer attached to an activity has no editor to read and no UI
                    // thread to report to, so the save is skipped.
                    return;
                }

                // Cumulate the editor data to the project
                cumulateData();

                // Retrieve the local project
                ProjectBase project = getCurrentProject();
                if (project == null) {
                    return;
                }

                // Save the project on the device
                SaveProjectLocalTask task = new SaveProjectLocalTask(getContext());
                task.start(new ProjectBase[]{project}, new BaseAsyncCallback<SaveResult>() {
                    public void onResult(SaveResult result, Exception ex) {
                        // The result arrives through the task callback and is handed to the UI
                        // thread, because the editor view and outline may only be touched there.
                        activity.runOnUiThread(() -> {
                            if (ex == null && result != null) {
                                if (result.status.equals(Constant.STATUS_OK)) {

                                    // Retrieve the editor and mark the editor as unchanged
                                    DorberixEditor editor = activity.findViewById(R.id.mainTextArea);
                                    if (editor == null) {
                                        logger.error("[SaveThreadQuiet] Editor not available.");
                                        return;
                                    }
                                    // The changed flag is cleared only after the task reports
                                    // STATUS_OK, so a failed save leaves edits marked as unsaved.
                                    editor.setTextChanged(false);

                                    // Mark all documents as unchanged
                                    for (Document document : project.getDocuments()) {
                                        // Every document in the saved project is marked
                                        // unmodified, not just the one open in the editor.
                                        document.setModified(false);
                                    }

                                    updateOutline();
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Save thread exposing messages to the user.
     */
    private class SaveThreadLoud implements Runnable {

        /**
         * Constructor.
         */
        public SaveThreadLoud() {
        }

        @Override
        public void run() {

            // Unlike the quiet save, this one shows a progress dialog and reports failures with a
            // toast.
            logger.debug("[run] Saving (loud).");

            // The same lock as the quiet save means an explicit save never collects editor data
            // while a periodic save is doing so.
            synchronized (syncObject) {

                // Cumulate the editor data to the project
                cumulateData();

                // Retrieve the local project
                ProjectBase project = getCurrentProject();
                if (project == null) {
                    return;
                }

                // Show a dialog asking the user to wait and perform the save action
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                // The dialog is posted to the UI thread because run executes on the executor
                // thread.
                activity.runOnUiThread(() -> showDialog(R.string.dialogSavingProject));
                SaveProjectLocalTask task = new SaveProjectLocalTask(getContext());
                task.start(new ProjectBase[]{project}, new BaseAsyncCallback<SaveResult>() {
                    public void onResult(SaveResult result, Exception ex) {
                        activity.runOnUiThread(() -> {
                            // The dialog closes before anything else in the callback, whatever the
                            // outcome.
                            dismissDialog();
                            // A task exception or a missing result gives the same error toast as a
                            // status other than STATUS_OK.
                            if (ex != null || result == null) {
                                // Error:  Could not save
                                Toast.makeText(getContext(), getString(R.string.errorCouldntSaveProject), Toast.LENGTH_SHORT).show();
                            } else if (result.status.equals(Constant.STATUS_OK)) {

                                // Retrieve the editor and mark the editor as unchanged
                                DorberixEditor editor = activity.findViewById(R.id.mainTextArea);
                                if (editor == null) {
                                    logger.error("[SaveThreadLoud] Editor not available.");
                                    return;
                                }
                                // Marking the editor unchanged only after STATUS_OK means a failed
                                // save keeps the editor's unsaved-edits state.
                                editor.setTextChanged(false);

                                // Mark all documents as unchanged
                                for (Document document : project.getDocuments()) {
                                    document.setModified(false);
                                }

                                // The outline is refreshed so it no longer shows the documents as
                                // modified.
                                updateOutline();
                            } else {
                                // Error:  Could not save
                                Toast.makeText(getContext(), getString(R.string.errorCouldntSaveProject), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
            }
        }
    }
}
