/*
 * Base activity for editing a project, where each subclass supplies the permission check and the
 * place, local or remote. onCreate checks permissions, builds currentProject from the launching
 * intent through setupProject, then shows the waiting fragment that matches the place. When the
 * intent shares or views a file, setupProject copies its bytes into a new numbered folder under
 * the local place and builds a local project around it. Otherwise the project comes from a
 * serializable extra. onSaveInstanceState keeps the opened-by-external-app flag in the bundle and
 * writes currentProject to the database as JSON.
 */
package dorberix.verbtex.frontend;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import dorberix.verbnox.VerbnoxWrapper;
import dorberix.verbtex.R;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.AppFile;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.FileUtility;
import dorberix.verbtex.common.utility.Filesystem;
import dorberix.verbtex.common.utility.IFilesystem;
import dorberix.verbtex.common.utility.SelectedFile;
import dorberix.verbtex.common.utility.VelaraUtility;
import dorberix.verbtex.database.DatabaseManager;
import dorberix.verbtex.domain.ProjectBase;
import dorberix.verbtex.editor.DorberixEditor;
import dorberix.verbtex.frontend.dialog.DialogContentMode;
import dorberix.verbtex.frontend.dialog.DialogEditorClose;
import dorberix.verbtex.frontend.fragment.EditorFragment;
import dorberix.verbtex.frontend.fragment.local.EditorWaitLocalFragment;
import dorberix.verbtex.frontend.fragment.remote.EditorWaitRemoteFragment;

public abstract class EditorActivity extends BaseActivity {
    private final static ILogger logger = LogManager.getLogger();
    /**
     * Created in onCreate only after the permission check passes. setupProject uses it to build a
     * local project from the copied file.
     */
    protected IFilesystem filesystem = null;

    /**
     * The project that was currently edited
     */
    protected ProjectBase currentProject = null;

    /**
     * For this key we store in the bundle, that the app was started by external file
     */
    private final String STATE_IS_OPENED_BY_EXTERNAL_APP = "stateIsOpenedByExternalApp";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // the saved state is deliberately not handed to the super class
        super.onCreate(null);
        setContentView(R.layout.activity_root);

        initToolbar(true);

        // Keeps the window and every view inside it out of autofill, so autofill services offer
        // nothing while editing.
        getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);

        // Without the permissions, the activity finishes before the filesystem or the project is
        // set up.
        if (!hasRequiredPermissions()) {
            Toast.makeText(this, R.string.errorNotGranted, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        filesystem = new Filesystem(getApplicationContext());

        try {
            // isRestore is passed to setupProject and showFragment. In setupProject it stops the
            // content-mode dialog from being shown again when the activity is recreated.
            boolean isRestore = false;
            if (savedInstanceState != null) {
                logger.info("[onCreate] Restore from previously saved instance.");
                // The flag comes back from the bundle, and setupProject sets it again if the
                // intent carries a file.
                isOpenedByExternalApp = savedInstanceState.getBoolean(STATE_IS_OPENED_BY_EXTERNAL_APP);
                isRestore = true;
            }

            Intent intent = this.getIntent();
            if (intent == null) {
                logger.error("[onCreate] Could not load intent.");
                Toast.makeText(this, R.string.errorSetupMembers, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            logger.info("[onCreate] Created a new instance.");
            // Fills currentProject from the intent. It stays null if the intent carries neither a
            // readable file nor a project extra.
            setupProject(intent, isRestore);

            // The remote place gets the remote waiting fragment and any other value gets the local
            // one. Both use the same tag.
            if (getPlace().equals(Constant.PLACE_REMOTE)) {
                showFragment(null, EditorWaitRemoteFragment.createInstance(), "EditorWaitFragment", isRestore);
            } else {
                showFragment(null, EditorWaitLocalFragment.createInstance(), "EditorWaitFragment", isRestore);
            }

        } catch (Exception  e) {
            // Any failure while reading the intent or copying the file ends the activity with a
            // short message.
            logger.error(e, "[onCreate] Could not load members.");
            Toast.makeText(this, R.string.errorSetupMembers, Toast.LENGTH_SHORT).show();
            finish();
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The backend reset happens only for the local place and only when the offline compilation
        // preference is on; that preference defaults to off.
        boolean isLocal = getPlace().equals(Constant.PLACE_LOCAL);
        if (isLocal && prefs.getBoolean("prefIsOfflineCompilationEnabled", false)) {
            // reset the offline compilation backend
            VerbnoxWrapper.getInstance().resetAll();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        logger.info("[onSaveInstanceState] Save the state");
        // The flag is stored so that onCreate can restore it when the activity is recreated.
        savedInstanceState.putBoolean(STATE_IS_OPENED_BY_EXTERNAL_APP, isOpenedByExternalApp);
        try {
            logger.debug("[onSaveInstanceState] Store project in database.");
            // save the project in the database
            // this should better be done not on UI-thread !
            final DatabaseManager db = new DatabaseManager(this.getApplicationContext());
            // The project is turned into JSON with the shared SERIALIZER and stored as the current
            // project. Any failure is only logged, and the bundle state saved above is kept.
            final String json = BaseActivity.SERIALIZER.toJson(currentProject);
            db.updateCurrentProject(json);
        } catch (Exception e) {
            logger.error("[onSaveInstanceState] Could not save state of current project in database.");
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open navigation drawer. Next, if the editor fragment reports
        // changed text, it asks through a dialog. Only when neither applies does it finish.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawers();
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.flRoot);
        if ((fragment instanceof EditorFragment) && ((EditorFragment)fragment).isTextChanged()) {
            // changes made → ask the user what to do
            DialogEditorClose dialog = new DialogEditorClose();
            dialog.show(fm, "DialogEditorClose");
            return;
        }
        finish();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // On a finger-down outside the focused editor's visible rectangle, the code completion
        // popup is hidden. The event's raw coordinates are compared with the view's global visible
        // rectangle.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if ( v instanceof DorberixEditor) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int)event.getRawX(), (int)event.getRawY()))
                {
                    logger.debug("Clicked somewhere outside the fragment_editor");
                    ( (DorberixEditor) v).hideCodeCompletion();
                }
            }
        }

        // just do the normal handling
        try {
            // An IndexOutOfBoundsException from the normal dispatch is logged and swallowed, and
            // the event is then reported as handled.
            return super.dispatchTouchEvent( event );
        } catch(java.lang.IndexOutOfBoundsException e) {
            logger.error(e, "[dispatchTouchEvent] Could not handle dispatch touch event.");
        }

        return true;
    }

    public ProjectBase getCurrentProject() {
        return currentProject;
    }

    public void setCurrentProject(ProjectBase currentProject) {
        this.currentProject = currentProject;
    }

    /**
     * Setup the project, when a file was opened outside the App (e.g. ShareIntent)
     * → Create a new Project in PLACE_LOCAL
     * → Set as currently opened
     * @param intent the intent that started the activity
     * @param isRestore whether the activity is restored from a saved state
     * @throws IOException
     */
    private void setupProject(Intent intent, boolean isRestore) throws IOException {
        String action = intent.getAction();
        String type = intent.getType();
        String scheme = intent.getScheme();
        Uri dataURI = intent.getData();

        logger.info("[setupProject] Action: " + action);
        logger.info("[setupProject] Type: " + type);
        logger.info("[setupProject] Scheme: " + scheme);

        // Only a send action, or a view action that has a MIME type, is treated as an external
        // file. Every other intent takes the project from its extras.
        if (Intent.ACTION_SEND.equals(action) || (Intent.ACTION_VIEW.equals(action) && type != null)) {
            File appDirectory = null;
            Context context = this.getApplicationContext();
            String fileName = null;
            byte[] fileContent = null;


            appDirectory = AppFile.getAppDir(context);

            // A send intent delivers its file as the EXTRA_STREAM URI. Its content is read into a
            // buffer sized to the reported length.
            Uri fileURI = intent.getParcelableExtra(Intent.EXTRA_STREAM);

            if (fileURI != null) {
                SelectedFile selectedFile = new SelectedFile (fileURI);
                fileName = selectedFile.getName(context);
                long fileSize = selectedFile.length(context);

                byte[] buffer = new byte[ (int) fileSize];
                fileContent = buffer;
                try (InputStream textFile = context.getContentResolver().openInputStream(selectedFile.getUri())) {
                    if (textFile != null) {
                        int bytesRead = 0;
                        int n;
                        // A single read may return fewer bytes than asked for, so the loop repeats
                        // until the buffer is full or the stream ends. A read error discards the
                        // content.
                        while (bytesRead < buffer.length && (n = textFile.read(buffer, bytesRead, buffer.length - bytesRead)) != -1) {
                            bytesRead += n;
                        }
                        logger.info("[setupProject] Read " + bytesRead+ " bytes.");
                    }
                } catch (Exception e) {
                    logger.error(e,"[setupProject] Can't read file.");
                    fileContent = null;
                }
            }
            // A content-scheme data URI, as sent with a view intent, is read in 1024-byte chunks
            // until the stream ends. This replaces any name and content taken from EXTRA_STREAM
            // above.
            if (scheme != null && scheme.compareTo(ContentResolver.SCHEME_CONTENT) == 0 && dataURI != null) {
                ContentResolver contentResolver = getContentResolver();
                fileName = getContentName(contentResolver, dataURI);
                InputStream is = contentResolver.openInputStream(dataURI);
                fileContent = null;

                try {
                    if (is != null) {
                        byte[] buf = new byte[1024];

                        try (ByteArrayOutputStream stringBuilder = new ByteArrayOutputStream()) {
                            int n;
                            while ((n = is.read(buf)) != -1) {
                                stringBuilder.write(buf, 0, n);
                            }

                            // If reading fails before this point, fileContent stays null and no
                            // project is created.
                            fileContent = stringBuilder.toByteArray();
                        } catch (Exception e) {
                            logger.error(e, "[setupProject] Can't read file.");
                        }
                    }
                } finally {
                    if (is != null) {
                        is.close();
                    }
                }
            }

            // A name, content and app directory are all needed. Without any of them only a warning
            // is logged and currentProject is left unset.
            if (fileName != null && fileContent != null && appDirectory != null) {
                // Only the last path segment of the reported name is kept, so dir/main.tex becomes
                // main.tex.
                fileName = new File(fileName).getName();
                if (!VelaraUtility.isFileOpenable(fileName)) {
                    logger.error("[setupProject] File name: " + fileName + " not supported.");
                    Toast.makeText(this, R.string.errorNotSupported, Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }

                // Project folders are named Project_1, Project_2 and so on under the local place,
                // and the first unused number is taken. The search stops at 500, and that folder
                // is then used as it is.
                File projectRootDirectory = new File ( appDirectory.getAbsolutePath() + File.separator + Constant.PLACE_LOCAL);
                int counter = 1;
                String projectIdentifier = "Project_" + counter;
                File projectDirectory = new File( projectRootDirectory.getAbsolutePath() + File.separator + projectIdentifier);
                while (projectDirectory.exists() && counter < 500) {
                    counter++;
                    projectIdentifier = "Project_" + counter;
                    projectDirectory = new File( projectRootDirectory.getAbsolutePath() + File.separator + projectIdentifier);
                }
                projectDirectory.mkdirs();

                File f = new File ( projectDirectory.getAbsolutePath() + File.separator + fileName );
                // The file's canonical parent must be the project folder itself. A name that
                // resolves somewhere else, such as "..", stops the activity.
                File parentDirectory = f.getCanonicalFile().getParentFile();
                if (parentDirectory == null || !parentDirectory.equals(projectDirectory.getCanonicalFile())) {
                    logger.error("[setupProject] File name: " + fileName + " not supported.");
                    Toast.makeText(this, R.string.errorNotSupported, Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                // The bytes are written into the new folder before the project object is built
                // from it.
                FileUtility.write( f, fileContent );

                // The content-mode dialog receives the new folder name. It appears only on a fresh
                // start, not when the activity is recreated.
                if (!isRestore) {
                    // ask the user what to do as its the first start for this project
                    DialogContentMode dialog = new DialogContentMode();
                    Bundle arguments = new Bundle();
                    arguments.putString("newProjectName", projectIdentifier);
                    dialog.setArguments(arguments);
                    dialog.show(this.getSupportFragmentManager(), "DialogContentMode");
                }

                logger.info("[setupProject] We're outside a regular project");
                // The project is built from the absolute folder and the copied file, and the flag
                // records that it came from outside the app.
                setCurrentProject(filesystem.getLocalProject( projectDirectory.getAbsoluteFile(), f));
                isOpenedByExternalApp = true;


            } else {
                logger.warn("[setupProject] FileUri: " + fileURI + ". AppDir: " + appDirectory);
            }
        } else {
            logger.info("[setupProject] Created the first time inside app");
            // For launches from inside the app, the project arrives as a serializable extra under
            // the key project.
            Bundle extras = intent.getExtras();
            if (extras != null) {
                setCurrentProject((ProjectBase) extras.getSerializable("project"));
            }
        }
    }

    /**
     * Reads the display name of a content URI from the first row of a resolver query. A null
     * cursor or any exception returns VelaraUtility's document root as a fallback name. A missing
     * display-name column returns null, which leaves setupProject without a name and so without a
     * project.
     */
    private String getContentName(ContentResolver resolver, Uri uri){
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, null, null, null, null);

            // the query can return null; then use the fallback
            if (cursor == null) {
                logger.error("Cursor is not valid. Use fallback: " + VelaraUtility.getDocumentRoot() + ".");
                return VelaraUtility.getDocumentRoot();
            }
            cursor.moveToFirst();
            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            if (nameIndex >= 0) {
                return cursor.getString(nameIndex);
            }
            return null;
        } catch (Exception e) {
            logger.error("Could not get document name. Use fallback: " + VelaraUtility.getDocumentRoot() + ".");
            return VelaraUtility.getDocumentRoot();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Check whether we have enough permission to run this app.
     * @return true if the required permissions are granted
     */
    protected abstract boolean hasRequiredPermissions();

    /**
     * Return LOCAL, REMOTE
     * @return string for the place
     */
    protected abstract String getPlace();
}
