/*
 * Lists a local project's documents and resources, and lets the user import a file or delete one.
 * The project is deserialized again from the intent's "project" JSON extra on each access.
 * onCreate builds a flat list (a documents header, the documents, a resources header, then the
 * resources) and gives it to the adapter. addFile and removeFile edit that list in place and then
 * call refresh. An import starts in showSystemFileDialog and finishes in onActivityResult, which
 * copies the picked content into the project folder and inserts the new name in sorted position.
 */
package dorberix.verbtex.frontend.local;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import dorberix.verbtex.R;
import dorberix.verbtex.adapter.ManageFilesAdapter;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.AppFile;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.FileUtility;
import dorberix.verbtex.common.utility.SelectedFile;
import dorberix.verbtex.common.utility.ThemeUtility;
import dorberix.verbtex.domain.FileModel;
import dorberix.verbtex.domain.ProjectBase;
import dorberix.verbtex.domain.local.LocalProject;
import dorberix.verbtex.frontend.BaseActivity;
import dorberix.verbtex.frontend.dialog.DialogManageFileFolder;
import dorberix.verbtex.frontend.dialog.DialogRemoveFile;

public class LocalManageFilesActivity extends BaseActivity {
    /**
     * Request code that onActivityResult checks to recognise the result of the document picker.
     */
    private static final int FILE_SELECT_CODE = 1000;
    private static final ILogger logger = LogManager.getLogger();
    /**
     * Replaced in onCreate before the adapter is built; after that it is only changed in place,
     * followed by refresh.
     */
    private List<FileModel> files = new ArrayList<FileModel>();
    private ManageFilesAdapter adapter = null;

    /**
     * Inserts a new name into files while keeping the section layout. The duplicate check compares
     * the name with every entry, headers included, and shows a toast on a match. Names ending in
     * Constant.SUFFIX_TEX or SUFFIX_BIB, in any letter case, go into the documents section; all
     * other names go into the resources section.
     */
    private void addFile(String name, LocalProject project) {
        int flagFileAlreadyExists = 0;

        if (name == null || project == null) {
            return;
        }

        for (FileModel f : files) {
            if (f.getName().equals(name)) {
                flagFileAlreadyExists = 1;
                break;
            }
        }

        if (flagFileAlreadyExists == 0) {

            if (name.toLowerCase().endsWith(Constant.SUFFIX_TEX)
                || name.toLowerCase().endsWith(Constant.SUFFIX_BIB)) {

                // Only the first header (documents) is skipped; reaching the second header
                // (resources) stops the loop, so a document that sorts last is placed at the end
                // of the documents section. For example, adding b.tex to [Files, a.tex, c.tex,
                // Resources] stops at c.tex and inserts at index 2.
                boolean isFirst = true;
                int position = 0;

                // skip the leading header and the documents that sort before the new one
                for (; position < files.size(); position++) {
                    FileModel f = files.get(position);
                    if (f.getType() == FileModel.Type.meta && isFirst) {
                        isFirst = false;
                        continue;
                    }
                    if (f.getType() == FileModel.Type.file) {
                        // compareTo is case-sensitive, so names starting with an uppercase letter
                        // sort before lowercase ones.
                        if (f.getName().compareTo(name) > 0) {
                            break;
                        }
                        continue;
                    }

                    break;
                }

                FileModel fileModel = new FileModel(name, project.getName(), FileModel.Type.file);
                files.add(position, fileModel);
            } else {
                int position = 0;

                // skip headers, documents and the resources that sort before the new one
                for (; position < files.size(); position++) {
                    FileModel f = files.get(position);

                    // Both headers and every document are skipped, so the loop stops at the first
                    // resource that sorts after the name, or at the end. For example, adding
                    // logo.png to [Files, a.tex, Resources, img.png] goes past img.png and appends
                    // at index 4.
                    if (f.getType() == FileModel.Type.meta || f.getType() == FileModel.Type.file) {
                        continue;
                    }
                    if (f.getType() == FileModel.Type.resource) {
                        if (f.getName().compareTo(name) > 0) {
                            break;
                        }
                        continue;
                    }

                    break;
                }

                FileModel fileModel = new FileModel(name, project.getName(), FileModel.Type.resource);
                files.add(position, fileModel);
            }

        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.documentWithTheNameAlreadyExists, name), Toast.LENGTH_SHORT).show();
            return;
        }

    }

    /**
     * Returns an empty list when there is no project; otherwise it returns the two headers, each
     * followed by its names in the order the project gives them.
     */
    private List<FileModel> getFiles() {
        ProjectBase project = getProject();
        List<FileModel> result = new ArrayList<FileModel>();

        if (project != null) {
            result.add(new FileModel(getString(R.string.manageFilesFiles), null, FileModel.Type.meta));
            for (String file : project.getMetaDocuments()) {
                result.add(new FileModel(file, project.getName(), FileModel.Type.file));
            }

            result.add(new FileModel(getString(R.string.manageFilesResources), null, FileModel.Type.meta));
            for (String resources : project.getMetaResources()) {
                result.add(new FileModel(resources, project.getName(), FileModel.Type.resource));
            }
        }

        return result;
    }

    /**
     * Returns a new object on every call, so changes to it are not seen by later callers; returns
     * null when the intent has no extras.
     */
    private LocalProject getProject() {
        Bundle bundle = getIntent().getExtras();

        if (bundle == null) {
            return null;
        }

        String projectJson = bundle.getString("project");
        return SERIALIZER.fromJson(projectJson, LocalProject.class);
    }

    private void refresh() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Canonical paths resolve ".." segments and symlinks before the comparison. The trailing
     * separator stops a sibling folder with a longer name from matching; for example, /x/proj/ is
     * not a prefix of /x/proj2/a. If canonicalization fails, the path is rejected.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private void showManageFileFolderDialog() {
        tryShowDialog(new DialogManageFileFolder(), "DialogManageFileFolder");
    }

    private void showRemoveFile(FileModel fileModel) {
        final DialogRemoveFile dialog = new DialogRemoveFile();

        Bundle bundle = new Bundle();
        bundle.putString("fileModel", SERIALIZER.toJson(fileModel));
        dialog.setArguments(bundle);

        tryShowDialog(dialog, "DialogRemoveFile");
    }

    /**
     * Handles only a successful picker result. The early returns below skip the call to super,
     * while every other path reaches it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FILE_SELECT_CODE) {
            if (resultCode == RESULT_OK) {
                SelectedFile file = null;
                // Get the Uri of the selected file
                Uri uri = data.getData();
                if (uri != null) {
                    file = new SelectedFile(uri);
                } else {
                    logger.error("[onActivityResult] Could not load uri.");
                }

                LocalProject project = getProject();
                boolean isProjectSet = project != null;
                boolean isFileSet = file != null;

                // Both operands are plain booleans, so the non-short-circuit & gives the same
                // result as &&.
                if (isProjectSet & isFileSet) {
                    Context context = getApplicationContext();
                    // The buffer is sized from the length the provider reports; a length of 0
                    // gives an empty buffer, which the check below treats as a failed read.
                    int fileSize = (int) file.length(context);
                    byte[] buffer = new byte[fileSize];

                    try (InputStream inputStream = context.getContentResolver().openInputStream(file.getUri())) {
                        if (inputStream != null) {
                            int bytesRead = 0;
                            int count;
                            // read can return fewer bytes than requested, so the loop repeats
                            // until the buffer is full or read returns 0 or -1.
                            while (bytesRead < buffer.length && (count = inputStream.read(buffer, bytesRead, buffer.length - bytesRead)) > 0) {
                                bytesRead += count;
                            }
                            logger.info("[onActivityResult] Read " + bytesRead + " bytes.");
                        }
                    } catch (Exception error) {
                        logger.error(error, "[onActivityResult] Can't read file.");
                        // A null buffer marks the read as failed so that the branch below reports
                        // the error.
                        buffer = null;
                    }

                    String fileName = file.getName(context);

                    if (buffer != null && buffer.length != 0) {
                        File documentsDir = AppFile.getAppDir(context);

                        if (documentsDir != null) {
                            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
                            String folderPrefix = pref.getString("prefManageFilesFolder", null);
                            // The prefix is joined to the name exactly as stored, with no
                            // separator added; for example, "images/" + "a.png" gives
                            // "images/a.png".
                            if (folderPrefix != null && folderPrefix.length() > 0) {
                                fileName = folderPrefix + fileName;
                            }
                            File projectDir = new File(documentsDir.getAbsolutePath() + File.separator + Constant.PLACE_LOCAL + File.separator + project.getName());
                            File targetFile = new File(projectDir.getAbsolutePath() + File.separator + fileName);

                            // Both the picked name and the prefix come from outside this class;
                            // names that resolve outside the project folder, such as ones
                            // containing "..", are refused.
                            if (!isInsideDir(projectDir, targetFile)) {
                                logger.error("[onActivityResult] File name points outside of project folder: " + fileName);
                                Toast.makeText(getApplicationContext(), getString(R.string.couldNotReadFile, fileName), Toast.LENGTH_SHORT).show();
                                return;
                            }

                            // An existing file is never overwritten; the user is told that the
                            // name is taken.
                            if (targetFile.exists()) {
                                Toast.makeText(getApplicationContext(), getString(R.string.documentWithTheNameAlreadyExists, fileName), Toast.LENGTH_SHORT).show();
                                return;
                            } else {
                                File dir = targetFile.getParentFile();
                                if (dir != null) {
                                    // Creates any folders that the prefix adds; the result of
                                    // mkdirs is not checked.
                                    dir.mkdirs();
                                }
                            }

                            logger.info("[onActivityResult] Write file data to " + targetFile.getAbsolutePath());
                            FileUtility.write(targetFile, buffer);
                            // addFile receives the prefixed name, so the list entry shows the
                            // folder as part of its name.
                            addFile(fileName, project);
                            refresh();
                        }
                    } else {
                        logger.error("[onActivityResult] Didn't read data from file.");
                        Toast.makeText(getApplicationContext(), getString(R.string.couldNotReadFile, fileName), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_manage_files);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        ListView lvFiles = findViewById(R.id.lvFiles);
        ManageFilesAdapter.IFileClickListener fileClickListener = (FileModel fileModel) -> {

            if (fileModel == null) {
                return;
            }

            showRemoveFile(fileModel);
        };

        files = getFiles();
        adapter = new ManageFilesAdapter(getApplicationContext(), files, fileClickListener);
        lvFiles.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        MenuInflater inflater = getMenuInflater();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        // The menu resource depends on the theme, so the toolbar icons match the light or dark
        // style.
        if (ThemeUtility.getAppTheme(pref) == R.style.AppThemeLight) {
            inflater.inflate(R.menu.menu_manage_files_theme_light, menu);
        } else {
            inflater.inflate(R.menu.menu_manage_files_theme_dark, menu);
        }

        initSpinner();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home acts like the back button and the add item opens DialogManageFileFolder; any other
        // item returns false.
        if (item.getItemId() == android.R.id.home) {
                onBackPressed();
                return true;
            } else if (item.getItemId() == R.id.menuItemAdd) {
                showManageFileFolderDialog();
                return true;
            }

            return false;
    }

    /**
     * Builds the path as app dir / PLACE_LOCAL / project / [folder /] name and deletes it only if
     * it is a regular file. After a successful delete, it removes the first list entry with the
     * same name and folder; Objects.equals lets entries with a null folder match. A failed delete,
     * a missing path or a directory leaves the list unchanged.
     */
    public void removeFile(FileModel fileModel) {
        Context applicationContext = getApplicationContext();
        File documentsDir = AppFile.getAppDir(applicationContext);
        if (documentsDir != null) {
            File file = new File(documentsDir.getAbsolutePath() + File.separator + Constant.PLACE_LOCAL + File.separator + fileModel.getProject() + File.separator + (fileModel.getFolder() == null ? fileModel.getName() : fileModel.getFolder() + File.separator + fileModel.getName()));

            logger.info("[fileClickListener] File: " + file.getAbsolutePath());

            if (file.exists() && file.isFile()) {
                boolean isDeleted = file.delete();
                logger.info("[fileClickListener] Deleted: " + isDeleted);
                if (isDeleted) {
                    boolean isFound = false;
                    // i counts up until the break, so afterwards it is the index of the matching
                    // entry.
                    int i = 0;
                    for (FileModel f : files) {
                        if (f.getName().equals(fileModel.getName()) && Objects.equals(f.getFolder(), fileModel.getFolder())) {
                            isFound = true;
                            break;
                        }
                        i++;
                    }

                    if (isFound) {
                        files.remove(i);
                    }
                    refresh();
                }
            } else {
                logger.warn("[fileClickListener] Exists: " + file.exists() + ". IsFile: " + file.isFile());
            }
        }
    }

    /**
     * Lets the user pick any openable document of any MIME type; the chosen Uri comes back to
     * onActivityResult under FILE_SELECT_CODE.
     */
    public void showSystemFileDialog() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, FILE_SELECT_CODE);
    }
}
