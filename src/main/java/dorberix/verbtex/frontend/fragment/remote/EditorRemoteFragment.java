/*
 * An editor fragment that carries out project edits through remote tasks instead of local storage.
 * It adds, removes, moves and renames documents, saves the project and uploads a picked file, and
 * each operation handles the returned status in a callback. Successful callbacks change the
 * current project held by the base editor fragment and then refresh the outline. A save that
 * reports conflicting changes fills a merge-conflict list and opens a resolve dialog. That list
 * and its index are exposed through public accessors and survive fragment recreation through the
 * saved-instance bundle.
 */
package dorberix.verbtex.frontend.fragment.remote;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import dorberix.verbtex.R;
import dorberix.verbtex.backend.IRemote;
import dorberix.verbtex.backend.Remote;
import dorberix.verbtex.backend.model.CreateDocumentData;
import dorberix.verbtex.backend.model.CreateDocumentResult;
import dorberix.verbtex.backend.model.GeneratePdfData;
import dorberix.verbtex.backend.model.GeneratePdfResult;
import dorberix.verbtex.backend.model.MergeConflictData;
import dorberix.verbtex.backend.model.MoveFileData;
import dorberix.verbtex.backend.model.RemoveDocumentData;
import dorberix.verbtex.backend.model.RenameFileData;
import dorberix.verbtex.backend.model.ResourceData;
import dorberix.verbtex.backend.model.SaveResult;
import dorberix.verbtex.backend.model.VelaraResourceData;
import dorberix.verbtex.backend.model.VelaraUploadFileResult;
import dorberix.verbtex.backend.task.BaseAsyncCallback;
import dorberix.verbtex.backend.task.BaseAsyncTask;
import dorberix.verbtex.backend.task.RemoveFileRemoteTask;
import dorberix.verbtex.backend.task.remote.AddDocumentRemoteTask;
import dorberix.verbtex.backend.task.remote.CloudUploadFileTask;
import dorberix.verbtex.backend.task.remote.GeneratePdfRemoteTask;
import dorberix.verbtex.backend.task.remote.GetDocumentContentRemoteTask;
import dorberix.verbtex.backend.task.remote.MoveFileRemoteTask;
import dorberix.verbtex.backend.task.remote.RenameFileRemoteTask;
import dorberix.verbtex.backend.task.remote.SaveProjectRemoteTask;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.DocumentUtility;
import dorberix.verbtex.common.utility.Global;
import dorberix.verbtex.common.utility.VelaraUtility;
import dorberix.verbtex.domain.Document;
import dorberix.verbtex.domain.ProjectBase;
import dorberix.verbtex.domain.SelectedFolderInfo;
import dorberix.verbtex.domain.SelectedRenameFileInfo;
import dorberix.verbtex.domain.UploadFileInformation;
import dorberix.verbtex.editor.DorberixEditor;
import dorberix.verbtex.frontend.dialog.DialogMergeResolve;
import dorberix.verbtex.frontend.fragment.EditorFragment;

public class EditorRemoteFragment extends EditorFragment {
    /**
     * Conflicts from the most recent save whose status was a conflicting change; each such save
     * clears and rebuilds it. It stays null until onViewCreated assigns it.
     */
    private ArrayList<MergeConflictData> mergeConflictData = null;
    /**
     * Position within mergeConflictData. This class only stores it, saves it to the bundle and
     * exposes it, and never advances it itself.
     */
    private int currentMergeConflictIndex = 0;

    private final static ILogger logger = LogManager.getLogger();

    /**
     * Bundle keys under which onSaveInstanceState writes, and onViewCreated reads back, the
     * conflict list as JSON and the index as an int.
     */
    private final static String STATE_MERGE_CONFLICT_DATA = "stateMergeConflictData";
    private final static String STATE_MERGE_CONFLICT_INDEX = "stateMergeConflictIndex";

    public static EditorRemoteFragment createInstance() {
        return new EditorRemoteFragment();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Any exception thrown while reading the bundle or parsing the JSON closes the activity
        // instead of leaving the fragment half restored.
        try {
            if (savedInstanceState != null) {
                // The parsed array is wrapped in a new ArrayList because Arrays.asList alone is
                // fixed-size, and save() later clears and appends to this list.
                logger.info("[onViewCreated] Restore from previously saved instance");

                // Restore values
                mergeConflictData = new ArrayList<>(Arrays.asList(SERIALIZER.fromJson(savedInstanceState.getString(STATE_MERGE_CONFLICT_DATA), MergeConflictData[].class)));
                currentMergeConflictIndex = savedInstanceState.getInt(STATE_MERGE_CONFLICT_INDEX);
            } else {
                logger.info("[onViewCreated] Created a new instance");

                // Initialize values
                mergeConflictData = new ArrayList<>();
                currentMergeConflictIndex = 0;
            }
        } catch (Exception ex) {
            closeActivity();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // The list is serialised to a JSON string so onViewCreated can parse it back into
        // MergeConflictData objects; the index needs no conversion.
        super.onSaveInstanceState(outState);

        logger.info("[onSaveInstanceState] Save the state");

        // Save values
        outState.putString(STATE_MERGE_CONFLICT_DATA, SERIALIZER.toJson(mergeConflictData));
        outState.putInt(STATE_MERGE_CONFLICT_INDEX, currentMergeConflictIndex);
    }

    @Override
    protected String getPlace() {
        // The place tag is passed to the upload task and to the upload-limit lookup in
        // handleFileSelect.
        return Constant.PLACE_REMOTE;
    }

    @Override
    protected void generatePre() {
        // Do nothing
    }

    @Override
    protected void getResourceFiles(@Nullable File tempFolder,
                                    String documentType,
                                    Vector<UploadFileInformation> uploadFiles,
                                    int fileId) {
        // Do nothing, not applicable here.
    }

    @Override
    public void addDocument(final String newFileName, String newFileType) {
        // With no context or no project the method returns quietly, before any dialog is shown or
        // request is sent.
        Context context = getContext();
        if (context == null) {
            return;
        }

        ProjectBase project = getCurrentProject();
        if (project == null) {
            return;
        }

        CreateDocumentData data[] = new CreateDocumentData[1];
        data[0] = new CreateDocumentData();
        // The request name is the type and the file name joined by the platform separator. For
        // example, type "tex" and name "intro" give "tex/intro" on Android.
        data[0].name = newFileType + File.separator + newFileName;
        data[0].lang = Global.getLanguage(context);

        // The progress dialog is dismissed first in the callback, so it closes whether the task
        // fails, returns a null status or succeeds.
        this.showDialog(R.string.dialogAddingDocument);

        IRemote remote = Remote.getInstance(getContext());

        AddDocumentRemoteTask addDocumentTask = new AddDocumentRemoteTask(remote);
        addDocumentTask.start(data, new BaseAsyncCallback<CreateDocumentResult>() {
            public void onResult(CreateDocumentResult result, Exception ex) {
                dismissDialog();

                // The result is read only when no exception came back; a null status is treated
                // like any other creation error.
                if (ex != null) {
                    Toast.makeText(getContext(), getString(R.string.errorCouldntCreateDocument), Toast.LENGTH_SHORT).show();
                } else {
                    String status = result.status;
                    if (status == null) {
                        Toast.makeText(getContext(), R.string.errorCouldntCreateDocument, Toast.LENGTH_SHORT).show();
                    } else if (status.equals(Constant.STATUS_OK)) {
                        // The new document is built from the returned id, which arrives as a
                        // string and is parsed to a long, and its type comes from the returned
                        // name. It is added to the project and shown in the outline before its
                        // content is fetched. A failed content load therefore only shows a toast,
                        // and the document stays listed.
                        Document[] docs = new Document[1];
                        docs[0] = new Document(Long.parseLong(result.newDocumentId), result.newDocumentName, VelaraUtility.getDocumentType(result.newDocumentName));
                        docs[0].setTimestamp(result.timestamp);
                        project.addDocument(docs[0]);

                        updateOutline();

                        GetDocumentContentRemoteTask getDocumentContentRemoteTask = new GetDocumentContentRemoteTask(Remote.getInstance(getContext()));
                        getDocumentContentRemoteTask.start(docs, new BaseAsyncCallback<Void>() {
                            @Override
                            public void onResult(Void result, Exception ex) {
                                if (ex != null) {
                                    Toast.makeText(getContext(), getString(R.string.errorCouldntLoadDocument), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } else if (status.equals(Constant.STATUS_DOCUMENT_INVALID_NAME)) {
                        Toast.makeText(getContext(), getString(R.string.invalidDocumentName, newFileName), Toast.LENGTH_SHORT).show();
                    } else if (status.equals(Constant.STATUS_DOCUMENT_EXISTS)) {
                        Toast.makeText(getContext(), getString(R.string.documentWithTheNameAlreadyExists, newFileName), Toast.LENGTH_SHORT).show();
                    } else if (status.equals(Constant.STATUS_SHARE_NOT_WRITABLE)) {
                        Toast.makeText(getContext(), R.string.errorCouldntModifyProject, Toast.LENGTH_SHORT).show();
                    } else if (status.equals(Constant.STATUS_ERROR_USER_NOT_LOGGED_IN)) {
                        // User is not logged in anymore. Redirect to the login page.
                        logger.warn("[onResult] Session timed out.");
                        // An expired session sends the user to login; no document is added.
                        redirectToLogin();
                    } else {
                        Toast.makeText(getContext(), R.string.errorCouldntCreateDocument, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    @Override
    public void removeDocument(String fileToRemove) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        ProjectBase project = getCurrentProject();
        if (project == null) {
            return;
        }

        // The document is looked up by its display name. That object is handed to the remove task
        // and is later compared by reference with the open document.
        final Document documentToRemove = project.getDocumentByName(fileToRemove);

        RemoveDocumentData data = new RemoveDocumentData();
        data.document = "" + documentToRemove.getId();
        // As in addDocument, the progress dialog closes first in the callback, whatever status
        // comes back.
        this.showDialog(R.string.dialogRemovingDocument);

        RemoveFileRemoteTask removeFileRemoteTask = new RemoveFileRemoteTask(activity, documentToRemove);
        removeFileRemoteTask.start(result -> {
            dismissDialog();

            String status = result.status;
            if (status == null) {
                Toast.makeText(getContext(), R.string.errorCouldntRemoveFile, Toast.LENGTH_SHORT).show();
            } else if (status.equals(Constant.STATUS_OK)) {
                // The reference check is taken before the document leaves the project. Outline
                // alerts and the jump-to-line target are cleared first, then the document is
                // removed. Only if it was the open one does the editor switch to the next document
                // of the listed types.
                boolean switchFiles = currentDocument == documentToRemove;
                removeFileFromOutlineAlerts(documentToRemove);
                resetJumpToLine();
                project.removeDocument(documentToRemove);
                if (switchFiles) {
                    switchToNextDocument(VelaraUtility.getFileDocumentTypes());
                }

                updateOutline();
            } else if (status.equals(Constant.STATUS_SHARE_NOT_WRITABLE)) {
                Toast.makeText(getContext(), R.string.errorCouldntModifyProject, Toast.LENGTH_SHORT).show();
            } else if (status.equals(Constant.STATUS_ERROR_USER_NOT_LOGGED_IN)) {
                // User is not logged in anymore. Redirect to the login page.
                logger.warn("[onResult] Session timed out.");
                redirectToLogin();
            } else {
                Toast.makeText(getContext(), R.string.errorCouldntRemoveFile, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void moveFile(final SelectedFolderInfo moveFileInfo) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            logger.error("[moveFile] Context not available.");
            return;
        }

        // The id is sent as a decimal string, together with the target path chosen in the folder
        // picker.
        MoveFileData moveFileData = new MoveFileData(moveFileInfo.getId() + "", moveFileInfo.getMoveToPath());

        MoveFileRemoteTask moveFileRemoteTask = new MoveFileRemoteTask(activity, moveFileData);
        moveFileRemoteTask.moveFile(result -> {
            // On success the server's returned name replaces the whole stored name, folder
            // included. The loop stops at the first document whose id matches.
            if (result.status.equals(Constant.STATUS_OK)) {
                for (Document doc : getCurrentProject().getDocuments()) {
                    if (doc.getId() == moveFileInfo.getId()) {
                        doc.setName(result.newFileName);
                        break;
                    }
                }

                // The label is refreshed because the moved document may be the one open in the
                // editor.
                updateDocumentLabel();
                updateOutline();
            } else if (result.status.equals(Constant.STATUS_RESOURCE_EXISTS)) {
                Toast.makeText(getContext(), R.string.fileAlreadyExists, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getContext(), R.string.errorCouldntMoveFile, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void renameFile(final SelectedRenameFileInfo renameFileInfo) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            logger.error("[renameFile] Context not available.");
            return;
        }

        // The request carries only the id, as a string, and the bare new name.
        RenameFileData renameFileData = new RenameFileData(renameFileInfo.getId() + "", renameFileInfo.getNewFileName());

        RenameFileRemoteTask renameFileRemoteTask = new RenameFileRemoteTask(activity, renameFileData);
        renameFileRemoteTask.renameFile(result -> {
            // The server returns only the bare new name, so the old folder part from
            // DocumentUtility.getPath is put back in front with "/". For example, if getPath gives
            // "chapters" for the old name and the result is "b.tex", the document becomes
            // "chapters/b.tex"; an empty path gives just "b.tex".
            if (result.status.equals(Constant.STATUS_OK)) {
                for (Document doc : getCurrentProject().getDocuments()) {
                    if (doc.getId() == renameFileInfo.getId()) {
                        String path = DocumentUtility.getPath(doc.getName());
                        if (path.isEmpty()) {
                            doc.setName(result.newFileName);
                        } else {
                            doc.setName(path + "/" + result.newFileName);
                        }
                        break;
                    }
                }

                updateDocumentLabel();
                updateOutline();
            } else if (result.status.equals(Constant.STATUS_DOCUMENT_INVALID_NAME)) {
                Toast.makeText(getContext(), getString(R.string.invalidDocumentName, renameFileInfo.getNewFileName()), Toast.LENGTH_SHORT).show();
            } else if (result.status.equals(Constant.STATUS_RESOURCE_EXISTS)) {
                Toast.makeText(getContext(), getString(R.string.documentWithTheNameAlreadyExists, renameFileData.newFileName), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getContext(), R.string.errorCouldntRenameFile, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void save() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // cumulateData runs before the project check, so it still runs when there is no current
        // project.
        cumulateData();

        ProjectBase project = getCurrentProject();
        if (project == null) {
            return;
        }

        this.showDialog(R.string.dialogSavingProject);
        SaveProjectRemoteTask saveProjectRemoteTask = new SaveProjectRemoteTask(Remote.getInstance(getContext()));
        // The project is sent as a one-element array, which matches the task's array parameter.
        saveProjectRemoteTask.start(new ProjectBase[]{project}, new BaseAsyncCallback<SaveResult>() {
            public void onResult(SaveResult saveProjectResult, Exception ex) {
                dismissDialog();

                if (ex != null) {
                    Toast.makeText(getContext(), getString(R.string.errorCouldntSaveProject), Toast.LENGTH_SHORT).show();
                } else if (saveProjectResult != null && saveProjectResult.status != null) {
                    if (saveProjectResult.status.equals(Constant.STATUS_OK)) {
                        // On success each returned file's timestamp is copied onto the local
                        // document with the same id. Then the editor's text-changed flag and every
                        // document's modified flag are cleared, so the project reads as saved.
                        for (ResourceData doc : saveProjectResult.files) {
                            Document changeDoc = project.getDocumentById(doc.getId());
                            changeDoc.setTimestamp(doc.getTimestamp());
                        }
                        // The editor view is looked up in the activity and may be absent, which is
                        // why it is null-checked.
                        DorberixEditor editor = activity.findViewById(R.id.mainTextArea);
                        if (editor != null)
                            editor.setTextChanged(false);
                        for (Document doc : project.getDocuments()) {
                            doc.setModified(false);
                        }
                        updateOutline();
                    } else if (saveProjectResult.status.equals(Constant.STATUS_SHARE_CONFLICTING_CHANGE)) {
                        FragmentManager fragmentManager = getParentFragmentManager();
                        // The conflict list is cleared and refilled from the reported file
                        // changes, keeping each file's id, name and timestamp. The dialog is then
                        // shown through the parent fragment manager.
                        mergeConflictData.clear();
                        for (ResourceData doc : saveProjectResult.fileChanges) {
                            MergeConflictData conflictData = new MergeConflictData(doc.getId(), doc.getName(), doc.getTimestamp());
                            mergeConflictData.add(conflictData);
                        }

                        DialogMergeResolve dialogMergeResolve = new DialogMergeResolve();
                        dialogMergeResolve.show(fragmentManager, "DialogMergeResolve");
                    } else if (saveProjectResult.status.equals(Constant.STATUS_SHARE_NOT_WRITABLE)) {
                        Toast.makeText(getContext(), R.string.errorCouldntModifyProject, Toast.LENGTH_SHORT).show();
                    } else if (saveProjectResult.status.equals(Constant.STATUS_ERROR_USER_NOT_LOGGED_IN)) {
                        // User is not logged in anymore. Redirect to the login page.
                        logger.warn("[onResult] Session timed out.");
                        redirectToLogin();
                    } else {
                        Toast.makeText(getContext(), R.string.errorCouldntSaveProject, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getContext(), R.string.errorCouldntSaveProject, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected BaseAsyncTask<GeneratePdfData, GeneratePdfResult> getGenerateLatexTask() {
        return new GeneratePdfRemoteTask(getContext());
    }

    @Override
    protected void handleFileSelect(String name, byte[] content) {
        try {
            FragmentActivity activity = getActivity();
            if (activity == null) {
                logger.error("[handleFileSelect] Context not available.");
                return;
            }

            // Without a temp folder the method returns quietly, with no toast.
            File tempFolder = VelaraUtility.getTempFolder();
            if (tempFolder == null) {
                return;
            }

            // The name comes from the picked file and is resolved against the temp folder.
            // Canonical paths are compared so that a name such as "../a.png", or one that resolves
            // to the folder itself, is rejected. The IOException reaches the catch below and shows
            // the error toast.
            File file = new File(tempFolder.getCanonicalPath() + File.separator + name);
            Path tempFolderPath = tempFolder.getCanonicalFile().toPath();
            Path filePath = file.getCanonicalFile().toPath();
            if (!filePath.startsWith(tempFolderPath) || filePath.equals(tempFolderPath)) {
                throw new IOException("File name resolves outside of the temp folder: " + name);
            }
            // A file left over from an earlier pick is deleted first; the delete result is only
            // logged.
            if (file.exists()) {
                boolean del = file.delete();
                logger.info("[handleFileSelect] Remove file: " + del);
            }

            Files.write(file.toPath(), content);

            // The target folder comes from a preference and is null when it has never been set; it
            // is passed to the upload as is.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            String path = prefs.getString("prefManageFilesFolder", null);

            List<UploadFileInformation> uploadFiles = new ArrayList<>();
            UploadFileInformation fi = new UploadFileInformation();
            fi.file = file;
            fi.path = path;

            uploadFiles.add(fi);
            // The same dialog object goes to the upload task and is dismissed at the start of the
            // callback.
            Dialog progressDialog = createPleaseWaitDialog(activity);
            CloudUploadFileTask cloudUploadFileTask = new CloudUploadFileTask(activity, progressDialog, uploadFiles.toArray(new UploadFileInformation[0]), getPlace());
            cloudUploadFileTask.execute((result, ex) -> {
                progressDialog.dismiss();

                // For the invalid-name, already-exists and maximum-exceeded statuses, the
                // resources in the result are still added to the project alongside the message.
                // The too-big and not-writable statuses add nothing.
                if (result.status.equals(Constant.STATUS_OK)) {
                    addDocumentFromResourceData(result);
                } else if (result.status.equals(Constant.STATUS_DOCUMENT_INVALID_NAME)) {
                    addDocumentFromResourceData(result);
                    Toast.makeText(getContext(), R.string.invalidFileName, Toast.LENGTH_SHORT).show();
                } else if (result.status.equals(Constant.STATUS_RESOURCE_FILE_TOO_BIG)) {
                    Toast.makeText(getContext(), R.string.resourceFileTooBig, Toast.LENGTH_SHORT).show();
                } else if (result.status.equals(Constant.STATUS_RESOURCE_EXISTS)) {
                    addDocumentFromResourceData(result);
                    Toast.makeText(getContext(), R.string.fileAlreadyExists, Toast.LENGTH_SHORT).show();
                } else if (result.status.equals(Constant.STATUS_SHARE_NOT_WRITABLE)) {
                    Toast.makeText(getContext(), R.string.errorCouldntModifyProject, Toast.LENGTH_SHORT).show();
                } else if (result.status.equals(Constant.STATUS_RESOURCE_MAX_EXCEEDED)) {
                    addDocumentFromResourceData(result);
                    // The dialog text includes the upload limit for this place.
                    showMaximumReachedDialog(getString(R.string.errorTooManyUploadsCloud, VelaraUtility.getLimitUpload(getPlace())));
                } else {
                    Toast.makeText(getContext(), R.string.errorCouldNotUpload, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception ex) {
            // Exceptions thrown while preparing, checking or writing the temp file end here with a
            // create-document error toast and a log entry.
            Toast.makeText(getContext(), R.string.errorCouldntCreateDocument, Toast.LENGTH_SHORT).show();
            logger.error(ex, "[handleFileSelect] Could not upload.");
        }
    }

    private void addDocumentFromResourceData(VelaraUploadFileResult result) {
        // With no current project nothing is added and the outline is not refreshed.
        ProjectBase project = getCurrentProject();
        if (project == null) {
            return;
        }

        for (VelaraResourceData data : result.resources) {
            // Each returned resource becomes a document with its id, name, a type derived from the
            // name, a timestamp and its text. The outline is refreshed once, after the whole batch
            // is added.
            Document doc = new Document(data.id, data.name, VelaraUtility.getDocumentType(data.name));
            doc.setTimestamp(data.timestamp);
            doc.setText(data.text);

            project.addDocument(doc);
        }

        updateOutline();
    }

    public ArrayList<MergeConflictData> getMergeConflictData() {
        // The live list is returned rather than a copy, so a caller's changes are what
        // onSaveInstanceState writes out.
        return mergeConflictData;
    }

    public int getCurrentMergeConflictIndex() {
        return currentMergeConflictIndex;
    }

    public void setCurrentMergeConflictIndex(int currentMergeConflictIndex) {
        // The value is stored as given and written to the bundle on the next save of the instance
        // state.
        this.currentMergeConflictIndex = currentMergeConflictIndex;
    }

    /**
     * Sets the text of the document with the given id, if it exists in the current project.
     *
     * @param fileId The file id of the document to set the text.
     * @param text   The text to set.
     */
    public void setDocumentTextById(long fileId, String text) {
        ProjectBase project = getCurrentProject();
        if (project == null) {
            return;
        }

        Document doc = project.getDocumentById(fileId);
        if (doc == null) {
            return;
        }

        // Only the document object is changed here; no remote task is started, and the change
        // reaches the server only through a later save().
        doc.setText(text);
    }

    /**
     * Sets the text of the document with the given name, if it exists in the current project.
     *
     * @param fileName The name of the file to set the text.
     * @param text     The text to set.
     */
    public void setDocumentTextByName(String fileName, String text) {
        ProjectBase project = getCurrentProject();
        if (project == null) {
            return;
        }

        Document doc = project.getDocumentByName(fileName);
        if (doc == null) {
            return;
        }

        // Same effect as setDocumentTextById; only the lookup key differs.
        doc.setText(text);
    }
}
