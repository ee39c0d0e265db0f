package dorberix.verbtex.frontend.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.google.gson.Gson;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import dorberix.verbnox.MetaInfo;
import dorberix.verbnox.utility.Injector;
import dorberix.verbtex.R;
import dorberix.verbtex.VelaraApplication;
import dorberix.verbtex.backend.asynctask.TimeoutTimer;
import dorberix.verbtex.backend.model.BibData;
import dorberix.verbtex.backend.model.GenerateError;
import dorberix.verbtex.backend.model.GenerateErrorItem;
import dorberix.verbtex.backend.model.GeneratePdfData;
import dorberix.verbtex.backend.model.GeneratePdfResult;
import dorberix.verbtex.backend.model.TextData;
import dorberix.verbtex.backend.model.VelaraFile;
import dorberix.verbtex.backend.model.VelaraGenerateData;
import dorberix.verbtex.backend.model.VelaraGenerateEngineType;
import dorberix.verbtex.backend.model.VelaraGenerateResult;
import dorberix.verbtex.backend.model.VelaraGenerateStateType;
import dorberix.verbtex.backend.task.BaseAsyncCallback;
import dorberix.verbtex.backend.task.BaseAsyncTask;
import dorberix.verbtex.backend.task.DataHolder;
import dorberix.verbtex.backend.task.VelaraDownloadTask;
import dorberix.verbtex.backend.task.VelaraGenerateTask;
import dorberix.verbtex.common.exception.FileTooLargeException;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.AppFile;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.DeviceUtility;
import dorberix.verbtex.common.utility.DocumentUtility;
import dorberix.verbtex.common.utility.FileOpener;
import dorberix.verbtex.common.utility.Filesystem;
import dorberix.verbtex.common.utility.IFilesystem;
import dorberix.verbtex.common.utility.Network;
import dorberix.verbtex.common.utility.SelectedFile;
import dorberix.verbtex.common.utility.TextUtility;
import dorberix.verbtex.common.utility.ThemeUtility;
import dorberix.verbtex.common.utility.Validator;
import dorberix.verbtex.common.utility.VelaraUtility;
import dorberix.verbtex.common.utility.ViewOutputUtility;
import dorberix.verbtex.common.utility.Zipper;
import dorberix.verbtex.common.verbnox.VerbnoxStarter;
import dorberix.verbtex.database.DatabaseManager;
import dorberix.verbtex.domain.Document;
import dorberix.verbtex.domain.DocumentType;
import dorberix.verbtex.domain.ProjectBase;
import dorberix.verbtex.domain.SelectedFolderInfo;
import dorberix.verbtex.domain.SelectedRenameFileInfo;
import dorberix.verbtex.domain.UploadFileInformation;
import dorberix.verbtex.domain.local.LocalProject;
import dorberix.verbtex.editor.DorberixEditor;
import dorberix.verbtex.frontend.BaseActivity;
import dorberix.verbtex.frontend.EditorActivity;
import dorberix.verbtex.frontend.EditorPreferencesActivity;
import dorberix.verbtex.frontend.PDFViewerActivity;
import dorberix.verbtex.frontend.ViewOutputActivity;
import dorberix.verbtex.frontend.dialog.DialogAddDocument;
import dorberix.verbtex.frontend.dialog.DialogGotoLine;
import dorberix.verbtex.frontend.dialog.DialogInvalidUtf8;
import dorberix.verbtex.frontend.dialog.DialogManageFileFolder;
import dorberix.verbtex.frontend.dialog.DialogMaximumReached;
import dorberix.verbtex.frontend.dialog.DialogRemoveDocument;
import dorberix.verbtex.frontend.preferences.AppPreferencesActivity;
import dorberix.verbtex.frontend.widget.EditorOutline;
import dorberix.verbtex.frontend.widget.EditorOutlineSectionType;
import dorberix.verbtex.frontend.widget.OutputFileSelector;
import dorberix.verbtex.pdf.PDFViewer;
import dorberix.verbtex.service.CloudSynchronizerFactory;
import dorberix.verbtex.service.ISyncer;
import dorberix.verbtex.synctask.FileDownloader;

/**
 * This class is used to define the flow and the logic of the editor activity.
 */
public abstract class EditorFragment extends BaseEditorFragment {
    /**
     * Defines the key to store the last orientation during runtime.
     */
    private static final String KEY_PREVIOUS_ORIENTATION = "previousOrientation";
    /**
     * Defines the maximum allowed number of trial runs during document switch with limited duration.
     */
    private final int MAX_TRY_COUNT = 512;
    /**
     * Defines an object to synchronize concurrent UI access.
     */
    protected static final Object syncObject = new Object();
    /**
     * Defines the interface to the file system.
     */
    protected IFilesystem filesystem = null;
    /**
     * Defines the current (main) document.
     */
    protected Document currentDocument = null;
    /**
     * Defines the last PDF filename that was used in a successful generation.
     */
    protected String lastPDF = "";
    /**
     * Defines the logger.
     */
    private static final ILogger logger = LogManager.getLogger();
    /**
     * Defines the executor service.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Defines the handler to update the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Defines the previous device orientation.
     */
    private int previousOrientation;
    /**
     * Defines the activity launcher to start another activity.
     */
    public ActivityResultLauncher activityLauncher;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enable the option menu
        setHasOptionsMenu(true);
        // Retrieve the previous orientation (during device rotation)
        if (savedInstanceState != null) {
            // On recreation, the stored orientation wins over the current configuration.
            // onViewCreated uses it to decide between preview and full-width editor.
            previousOrientation = savedInstanceState.getInt(KEY_PREVIOUS_ORIENTATION);
        } else {
            previousOrientation = getResources().getConfiguration().orientation;
        }
        // registerForActivityResult must be called before the fragment reaches STARTED, which is
        // why the launcher is created in onCreate. The branches are keyed on result codes 1500 and
        // 1550 and on RESULT_OK, which comes from the file picker opened by showSystemFileDialog.
        activityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // NOX log jump
            if (result.getResultCode() == Constant.RESULT_CODE_LOG_NOX) {
                // Retrieve last selected item
                if (result.getData() != null) {
                    // The jump target is not applied here. It is written to preferences under the
                    // same per-project keys that onResume reads and removes, so the jump happens
                    // when the fragment resumes.
                    MetaInfo metaInfo = SERIALIZER.fromJson(result.getData().getStringExtra("log_nox"), MetaInfo.class);
                    logger.info("[onCreate] Jump to file: " + metaInfo.file + ". Line: " + metaInfo.line + ".");
                    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(VelaraApplication.getAppContext());
                    sharedPrefs.edit().putString(getGoToFileKey(), metaInfo.file).apply();
                    sharedPrefs.edit().putInt(getGoToLineKey(), metaInfo.line).apply();
                }
            }
            // Project reloaded: mark all its documents as modified.
            else if (result.getResultCode() == Constant.RESULT_CODE_GIT) {
                if (result.getData() != null) {
                    // The reloaded project comes from the injected DataHolder and is cast to
                    // LocalProject. Any other project type there throws ClassCastException.
                    LocalProject localProject = (LocalProject)Injector.inject(DataHolder.class).getProject();
                    Activity activity = getActivity();
                    if (localProject != null && activity != null) {
                        ((EditorActivity)getActivity()).setCurrentProject(localProject);
                        // setupDocuments resets currentDocument and picks the main document again
                        // from the reloaded project.
                        setupDocuments();
                        File rootFolder = AppFile.getAppDir(VelaraApplication.getAppContext());
                        ISyncer syncer = CloudSynchronizerFactory.getSynchronizer(VelaraApplication.getAppContext());
                        if (rootFolder != null && syncer != null) {
                            File localFolder = new File(rootFolder.getAbsolutePath() + File.separator + Constant.PLACE_LOCAL);
                            for (Document document : localProject.getDocuments()) {
                                // Document names are absolute paths. Cutting the local folder path
                                // plus one separator leaves the path relative to it, e.g. folder
                                // "/a/local" and name "/a/local/p/main.tex" give "p/main.tex".
                                // Every document must therefore lie under that folder.
                                String relativeFileName = document.getName().substring(localFolder.getAbsolutePath().length() + 1);
                                syncer.setModified(relativeFileName);
                            }
                        }
                    }
                }
            }
            // Result is ok
            else if (result.getResultCode() == Activity.RESULT_OK) {
                // Resolve data (file input)
                if (result.getData() != null) {
                    // Resolve uri
                    Uri uri = result.getData().getData();
                    Context context = getContext();
                    if (uri != null && context != null) {
                        SelectedFile selectedFile = new SelectedFile(uri);
                        String filename = selectedFile.getName(context);

                        // Check for maximum files reached
                        int filesPerProject = VelaraUtility.getLimitFiles(getPlace());
                        boolean isProjectFile = VelaraUtility.isProjectFile(filename);
                        // Limits apply only outside the pro version. A limit of 0 or less means no
                        // limit. Reaching the limit shows a dialog and drops the selected file.
                        if (!Validator.isProVersion() && isProjectFile && filesPerProject > 0 && VelaraUtility.getFileCount(getCurrentProject()) >= filesPerProject) {
                            showMaximumReachedDialog(getString(R.string.errorMaximumReachedFilesPerProject, filesPerProject));
                            return;
                        }

                        // Check for maximum resources reached
                        int resourcesPerProject = VelaraUtility.getLimitFiles(getPlace());
                        if (!Validator.isProVersion() && !isProjectFile && resourcesPerProject > 0 && VelaraUtility.getResourceCount(getCurrentProject()) >= resourcesPerProject) {
                            showMaximumReachedDialog(getString(R.string.errorMaximumReachedResourcesPerProject, resourcesPerProject));
                            return;
                        }

                        // Convert file to bytes.
                        byte[] bytes = new byte[(int) selectedFile.length(context)];
                        try (InputStream inputStream = context.getContentResolver().openInputStream(selectedFile.getUri())) {
                            if (inputStream != null) {
                                int sizeRead = 0;
                                int count;
                                while (sizeRead < bytes.length && (count = inputStream.read(bytes, sizeRead, bytes.length - sizeRead)) != -1) {
                                    sizeRead += count;
                                }
                                logger.info("[onCreate] Read " + sizeRead + " bytes.");
                            }
                        } catch (Exception exception) {
                            logger.error(exception, "[onCreate] Can't read file.");
                            // Null marks a read failure, so it takes the same path as an empty
                            // file.
                            bytes = null;
                        }

                        // Only proceed if data is available.
                        if (bytes != null && bytes.length != 0) {
                            handleFileSelect(filename, bytes);
                        } else {
                            logger.error("[onCreate] Didn't read data from file.");
                            Toast.makeText(context, getString(R.string.couldNotReadFile, filename), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        logger.error("[onCreate] Could not load uri.");
                    }
                }
            }
        });
        // Remove the stored log and alerts
        try (DatabaseManager databaseManager = new DatabaseManager(VelaraApplication.getAppContext())) {
            databaseManager.removeGenericData(0);
            databaseManager.removeGenericData(1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.info("[onCreateView]");
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_editor, container, false);
        // While the keyboard is visible, the root is padded by the IME height so the editor stays
        // above the keyboard. The insets are returned unconsumed so child views still receive
        // them.
        ViewCompat.setOnApplyWindowInsetsListener(view, new OnApplyWindowInsetsListener() {
            @NonNull
            @Override
            public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat insets) {
                boolean isKeyboardVisible = insets.isVisible(WindowInsetsCompat.Type.ime());
                int bottomInset = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
                v.setPadding(0, 0, 0, !isKeyboardVisible ? 0 : bottomInset);
                return insets;
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(@NonNull final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        logger.info("[onViewCreated]");

        // Initialize file system access
        filesystem = new Filesystem(getContext());
        // Show an preview on tablets when the last orientation was landscape (2).
        if (DeviceUtility.isTablet(VelaraApplication.getAppContext()) && previousOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            showPreview();
        } else {
            hidePreview(); // Hide on other devices and other orientations.
        }

        // Disable side-by-side button on smartphones in portrait mode.
        Activity activity = getActivity();
        if (activity != null) {
            DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
            ImageButton btnSideBySide = drawerLayout.findViewById(R.id.btnSideBySide);
            // The side-by-side button is hidden only on phones in portrait. Phones in landscape
            // and all tablets keep it.
            if (!DeviceUtility.isTablet(VelaraApplication.getAppContext()) && previousOrientation != Configuration.ORIENTATION_LANDSCAPE) {
                btnSideBySide.setVisibility(View.GONE);
            } else {
                btnSideBySide.setVisibility(View.VISIBLE);
            }
         }

        // Velara: multi-line text input without suggestions.
        DorberixEditor text = view.findViewById(R.id.mainTextArea);
        if (VelaraUtility.isVelara()) {
            text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }

        logger.info("[onViewCreated] Created a new instance");
        // setupDocuments needs the view, because setText and the listener setup read it through
        // getView.
        setupDocuments();
    }

    /**
     * Returns the current document.
     * @return The document or null.
     */
    public Document getCurrentDocument() {
        return currentDocument;
    }

    /**
     * Returns the key to store the current cursor position.
     * @return The key.
     */
    private String getGoToLineKey() {
        ProjectBase project = getCurrentProject();
        // The key includes place and project name, so each project keeps its own jump target.
        // getCurrentProject must not be null here. Both callers wrap this in a try block.
        return getPlace() + "_" + project.getName() + "_go_to_line";
    }

    /**
     * Returns the key to store the current cursor position.
     * @return The key.
     */
    private String getGoToFileKey() {
        ProjectBase project = getCurrentProject();
        return getPlace() + "_" + project.getName() + "_go_to_file";
    }

    @Override
    public void onResume() {
        super.onResume();
        logger.info("[onResume]");
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // If the activity is already finishing,
        // we should abort the onResume logic.
        if (activity.isFinishing()) {
            logger.info("[onResume] Activity already finishing.");
            return;
        }

        // Keep screen on
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(VelaraApplication.getAppContext());
        boolean keepScreenOn = sharedPrefs.getBoolean("prefKeepScreenOn", false);
        if (keepScreenOn) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Preferences
        if (isToolbarActionsShown()) {
            showToolbarActions();
        } else {
            hideToolbarActions();
        }
        if (isToolbarCustomKeysShown()) {
            showToolbarCustomKeys();
        } else {
            hideToolbarCustomKeys();
        }
        updateLineNumbers();
        updateSyntaxHighlighting();
        updateFontSize();
        updateFontStyle();
        // Open last file and scroll to last line.
        try {
            String lastFile = sharedPrefs.getString(getGoToFileKey(), null);
            int lastLine = sharedPrefs.getInt(getGoToLineKey(), 1);
            // Sometimes we want to start at the beginning (catch).
            sharedPrefs.edit().remove(getGoToFileKey()).apply();
            sharedPrefs.edit().remove(getGoToLineKey()).apply();
            if (lastFile != null && lastLine > 0) {
                // The stored name is the short, relative one from onPause. switchToDocument
                // compares full names, so it is expanded first.
                switchToDocument(getDocumentNameFull(lastFile));
                switchToLine(lastLine);
            } else {
                switchToLine(1);
            }
        } catch (Exception exception) {
            logger.error("[onResume] Could not set cursor position: " + exception.getMessage() + ".");
        }
        // The document must be set, otherwise abort.
        if (currentDocument == null) {
            showToast(R.string.errorCurrentDocumentNotSetPleaseContact);
            closeActivity();
        }
        // Set auto indentation based on preferences.
        DorberixEditor text = activity.findViewById(R.id.mainTextArea);
        text.setAutoIndentEnabled();

        // Handle the outline bottom elements.
        DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);

        TextView tvEditorEngineType = drawerLayout.findViewById(R.id.tvEditorEngineType);
        TextView tvEditorBibEngineType = drawerLayout.findViewById(R.id.tvEditorBibEngineType);
        if (VelaraUtility.isVerbTeX()) {
            drawerLayout.findViewById(R.id.llBottomBar).setVisibility(View.VISIBLE);
            // Offline compilation is possible only for local projects. Engine preference "3" shows
            // LuaTeX and "2" shows XeTeX; any other value or none shows pdfTeX. Bibliography "2"
            // shows Biber; otherwise BibTeX. createGenerateLatexData sends the same preference
            // values to the server.
            if (getPlace().equals(Constant.PLACE_LOCAL) && sharedPrefs.getBoolean("prefIsOfflineCompilationEnabled", false)) {
                tvEditorEngineType.setText(getString(R.string.prefVerbnox));
                tvEditorBibEngineType.setText(Constant.CHARACTER_EMPTY);
            } else {
                String engineType = sharedPrefs.getString("prefEngine", null);
                if (engineType == null) {
                    tvEditorEngineType.setText(getString(R.string.prefPdftex));
                } else {
                    if (engineType.equals("3")) {
                        tvEditorEngineType.setText(getString(R.string.prefLuatex));
                    } else if (engineType.equals("2")) {
                        tvEditorEngineType.setText(getString(R.string.prefXetex));
                    } else {
                        tvEditorEngineType.setText(getString(R.string.prefPdftex));
                    }
                }
                String bibType = sharedPrefs.getString("prefBibliography", null);
                if (bibType == null) {
                    tvEditorBibEngineType.setText(getString(R.string.prefBibtex));
                } else {
                    if (bibType.equals("2")) {
                        tvEditorBibEngineType.setText(getString(R.string.prefBiber));
                    } else {
                        tvEditorBibEngineType.setText(getString(R.string.prefBibtex));
                    }
                }
            }
        } else {
            drawerLayout.findViewById(R.id.llBottomBar).setVisibility(View.GONE);
        }

        drawerLayout.findViewById(R.id.btnEditorGoToAppSettings).setOnClickListener(view -> startActivity(new Intent(getActivity(), AppPreferencesActivity.class)));
    }

    private int lineToSelection(Activity activity, int line) {
        int counter = 0;
        int length = 0;

        try {
            EditText editor = activity.findViewById(R.id.mainTextArea);
            String[] strings = editor.getText().toString().split(Constant.CHARACTER_NEWLINE);
            while (counter < strings.length && line != counter + 1) {
                length += strings[counter].length() + 1;
                // Do not exceed around the text length.
                if (length >= editor.getText().length()) {
                    length = editor.getText().length();
                }
                counter++;
            }
        } catch (Exception exception) {
            logger.error("[lineToSelection] Error: " + exception.getMessage());
        }
        return length;
    }

    /**
     * Returns the 1-based line that contains offset start, as the inverse of lineToSelection. For
     * "ab\ncd\nef", start 4 ('d') passes 0 → 3, then 3 → 6, stops at 6 > 4 and returns 2. A
     * negative start (no selection) returns 0, which readers treat as "no position". An exception
     * returns 1.
     */
    private int selectionToLine(Activity activity, int start) {
        int counter = 0;
        int length = 0;

        try {
            EditText editor = activity.findViewById(R.id.mainTextArea);
            String[] strings = editor.getText().toString().split(Constant.CHARACTER_NEWLINE);
            while (counter < strings.length && length <= start) {
                length += strings[counter].length() + 1;
                // Do not exceed around the text length.
                if (length >= editor.getText().length()) {
                    length = editor.getText().length();
                }
                counter++;
            }
        } catch (Exception exception) {
            logger.error("[selectionToLine] Error: " + exception.getMessage());
            return 1;
        }
        return counter;
    }

    /**
     * commit() writes synchronously, so the position is on disk before the process can be stopped
     * in the background.
     */
    @SuppressLint("ApplySharedPref")
    @Override
    public void onPause() {
        super.onPause();
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        logger.debug("[onPause] Pausing application.");
        // Remove screen on
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Store cursor position
        try {
            DorberixEditor text = activity.findViewById(R.id.mainTextArea);
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(VelaraApplication.getAppContext());
            // The caret line and the short document name are stored. onResume expands the name
            // again with getDocumentNameFull.
            sharedPrefs.edit().putInt(getGoToLineKey(), selectionToLine(activity, text.getSelectionStart())).commit();
            sharedPrefs.edit().putString(getGoToFileKey(), getDocumentNameShort()).commit();

            // Clear go to line information.
            resetJumpToLine();

        } catch (Exception exception) {
            logger.warn(exception, "[onPause] Could not store selection information.");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        logger.info("[onSaveInstanceState] Save the state");
        // Save the current orientation (e.g. device rotation).
        outState.putInt(KEY_PREVIOUS_ORIENTATION, previousOrientation);
        // Cumulate the data and store it previously.
        cumulateData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        executorService.shutdown();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Prevent the orientation change event from getting fired twice.
        if (newConfig.orientation != previousOrientation) {
            // On smartphones, we don't need to preview when it's in portrait orientation.
            if (DeviceUtility.isTablet(VelaraApplication.getAppContext()) && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Show the preview in side-by-side.
                showPreview();
            } else {
                // Hide the preview (e.g. smartphones).
                hidePreview();
            }

            // Disable side-by-side button on smartphones in portrait mode.
            Activity activity = getActivity();
            if (activity != null) {
                DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
                ImageButton btnSideBySide = drawerLayout.findViewById(R.id.btnSideBySide);
                if (!DeviceUtility.isTablet(VelaraApplication.getAppContext()) && newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE) {
                    btnSideBySide.setVisibility(View.GONE);
                } else {
                    btnSideBySide.setVisibility(View.VISIBLE);
                }
            }

            // Update the orientation.
            previousOrientation = newConfig.orientation;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Set the menu data
        this.menu = menu;
        // The menu resource depends on the app theme. The menu is also handed to BaseActivity so
        // it can enable or disable icons later.
        if (ThemeUtility.getAppTheme(PreferenceManager.getDefaultSharedPreferences(VelaraApplication.getAppContext())) == R.style.AppThemeLight) {
            inflater.inflate(R.menu.menu_editor_theme_light, menu);
        } else {
            inflater.inflate(R.menu.menu_editor_theme_dark, menu);
        }
        // Remove word count for Velara.
        if (VelaraUtility.isVelara()) {
            menu.removeItem(R.id.menuItemWordCount);
        }
        // Set the global menu so we can disable or enable icons in BaseActivity.
        FragmentActivity activity = getActivity();
        if (activity instanceof BaseActivity) {
            ((BaseActivity)activity).setMenu(menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // getActivity() could be null.
        if (getActivity() == null) {
            return false;
        }
        int itemId = item.getItemId();
        // Home button opens the file menu (drawer).
        if (itemId == android.R.id.home) {
            toggleDrawer();
            return true;
        }
        // Action generate and show PDF
        if (itemId == R.id.menuItemGenerateAndShowPDF) {
            generate();
            return true;
        }
        // Action save
        if (itemId == R.id.menuItemSave) {
            save();
            return true;
        }
        // Action go to line
        if (itemId == R.id.menuItemGoToLine) {
            showGotoLineDialog();
            return true;
        }
        // Action word count
        if (itemId == R.id.menuItemWordCount) {
            showWordCountDialog();
            return true;
        }
        // Action special keys
        if (itemId == R.id.menuItemSpecialKeys) {
            toggleToolbarCustomKeys();
            return true;
        }
        // Action preferences
        if (itemId == R.id.menuItemPreferences) {
            // Open Preferences
            showPreferences();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the outline drawer.
     */
    public void showDrawer() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // The text is copied into the document before updateOutline, so the outline reflects
        // unsaved edits.
        cumulateData(); // Cumulate the data and store it for later processing.
        updateOutline();
        DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
        drawerLayout.openDrawer(GravityCompat.START);
    }

    /**
     * Closes the outline drawer.
     */
    public void closeDrawer() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
        drawerLayout.closeDrawers();
    }

    private void toggleDrawer() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
        boolean isOpen = drawerLayout.isDrawerOpen(GravityCompat.START);
        if (isOpen) {
            closeDrawer();
        } else {
            showDrawer();
        }
    }

    /**
     * Shows the preview on the right side.
     */
    public void showPreview() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        View view = activity.findViewById(R.id.mainTextArea);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) view.getLayoutParams();
        // The editor takes half the width when the preview is shown and all of it otherwise. The
        // visibility of vwRight also works as the "preview shown" flag in displayPdf and
        // displayOutputActivity.
        params.matchConstraintPercentWidth = 0.5f;
        view.setLayoutParams(params);
        activity.findViewById(R.id.vwRight).setVisibility(View.VISIBLE);
    }

    /**
     * Hides the preview.
     */
    public void hidePreview() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        View view = activity.findViewById(R.id.mainTextArea);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) view.getLayoutParams();
        params.matchConstraintPercentWidth = 1f;
        view.setLayoutParams(params);
        activity.findViewById(R.id.vwRight).setVisibility(View.GONE);
    }

    /**
     * Returns a flag whether the toolbar actions shall be shown or not.
     * @return Returns true if the toolbar actions shall be shown; false otherwise.
     */
    private boolean isToolbarActionsShown() {
        // These flags persist the toolbar state. onResume applies them again, and the toggle
        // methods flip the stored value rather than reading the view's visibility.
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("prefIsToolbarActionsShown", false);
    }

    /**
     * Sets a flag whether the toolbar actions shall be shown or not.
     * @param isVisible Set to true to show the toolbar actions shall be shown; false otherwise.
     */
    private void setToolbarActionsShown(boolean isVisible) {
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("prefIsToolbarActionsShown", isVisible).apply();
    }

    /**
     * Returns a flag whether the toolbar custom keys shall be shown or not.
     * @return Returns true if the toolbar custom keys shall be shown; false otherwise.
     */
    private boolean isToolbarCustomKeysShown() {
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("prefIsToolbarCustomKeysShown", false);
    }

    /**
     * Sets a flag whether the toolbar custom keys shall be shown or not.
     * @param isVisible Set to true to show the toolbar custom keys shall be shown; false otherwise.
     */
    private void setToolbarCustomKeysShown(boolean isVisible) {
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("prefIsToolbarCustomKeysShown", isVisible).apply();
    }

    /**
     * Sets up the documents of the current project and selects the main document.
     */
    private void setupDocuments() {
        // Without a project there is nothing to edit, so the activity is closed.
        ProjectBase project = getCurrentProject();
        if (project == null) {
            closeActivity();
            return;
        }
        // Reset the current main document.
        currentDocument = null;
        // Loop all documents of the current project.
        LinkedList<Document> documents = project.getDocuments();
        // List of documents with invalid UTF-8
        ArrayList<String> invalidUtf8 = new ArrayList<>();
        // Loop and check all files
        for (int counter = 0; counter < documents.size(); counter++) {
            Document document = documents.get(counter);
            logger.info("[setupDocuments] Document: " + document.getName());

            // Validate UTF-8 encoding
            if (!document.isValidUtf8()) {
                // List of local files
                if (document.getId() == -1) {
                    // Remove absolute path
                    try {
                        LocalProject localProject = (LocalProject)project;
                        invalidUtf8.add(document.getName().substring(localProject.getPath().getAbsolutePath().length() + 1));
                    } catch (Exception exception) {
                        // Avoid errors.
                        invalidUtf8.add(document.getName());
                    }
                } else {
                    invalidUtf8.add(document.getName());
                }
            }

            // Use this document if it's the preferred file
            // or any document file (LaTeX, plain text, Octave file...).
            if (VelaraUtility.isDocumentFilePreferred(document) || VelaraUtility.isDocumentFile(document)) {
                currentDocument = document;
                logger.info("[setupDocuments] Found valid file: " + document.getName());
                setText(currentDocument);
                updateDocumentLabel();
                // Exit loop on preferred file.
                if (VelaraUtility.isDocumentFilePreferred(document)) {
                    break;
                }
            }
        }
        // Abort if no main document was found.
        if (currentDocument == null) {
            logger.error("[setupDocuments] No main document was found. Close the fragment_editor.");
            closeActivity();
            return;
        }
        // Key handling of the editor.
        setupTextChangeListener();
        // Connect every keyboard button with an insert action.
        setupButtonListener();
        // Drawer open/closed events.
        setupDrawerListeners();
        // Check if any documents contain invalid UTF-8 character.
        if (!invalidUtf8.isEmpty()) {
            logger.warn("[setupDocuments] Some documents contain invalid UTF-8 characters.");
            showInvalidUtf8Dialog(invalidUtf8);
        }
    }

    /**
     * Converts local documents with invalid UTF-8 encoding.
     */
    public void convertInvalidUtf8() {
        try {
            ProjectBase project = getCurrentProject();
            if (project == null) {
                closeActivity();
                return;
            }
            LinkedList<Document> documents = project.getDocuments();
            for (int counter = 0; counter < documents.size(); counter++) {
                Document document = documents.get(counter);
                // Only local documents (id -1) are read again from disk. Cloud documents and
                // already valid ones are skipped.
                if (document.isValidUtf8() || document.getId() != -1) {
                    continue;
                }

                // Convert invalid utf-8
                logger.info("[convertInvalidUtf8] Convert " + document.getName() + " to valid UTF-8 encoding.");
                String validUtf8Text = filesystem.readFileAsUtf8(new File(document.getName()));
                // If reading fails, the document keeps its text and stays flagged as invalid.
                if (validUtf8Text != null) {
                    document.setText(validUtf8Text);
                    document.setValidUtf8(true);
                    // Also update text if the current main document was changed
                    if (currentDocument == document) {
                        setText(document);
                    }
                }
            }
        } catch (Exception exception) {
            logger.error(exception, "[convertInvalidUtf8] Could not convert to valid UTF-8 encoding.");
        }
    }

    /**
     * Ignores UTF-8 encoding in cloud and local documents.
     */
    public void ignoreInvalidUtf8() {
        try {
            ProjectBase project = getCurrentProject();
            if (project == null) {
                closeActivity();
                return;
            }
            LinkedList<Document> documents = project.getDocuments();
            for (int counter = 0; counter < documents.size(); counter++) {
                Document document = documents.get(counter);
                if (document.isValidUtf8()) {
                    continue;
                }
                // Ignore invalid UTF-8.
                document.setValidUtf8(true);
            }
        } catch (Exception exception) {
            logger.error(exception, "[ignoreInvalidUtf8] Could not ignore UTF-8 encoding.");
        }
    }

    /**
     * Toggles the toolbar with actions at the bottom.
     */
    public void toggleToolbarActions() {
        View view = getView();
        if (view == null) {
            return;
        }
        closeDrawer();
        View toolbarActions = view.findViewById(R.id.toolbarActions);
            // The stored preference, not the view's visibility, decides which way the toggle goes.
            boolean visible = isToolbarActionsShown();
            if (visible) {
                toolbarActions.setVisibility(View.GONE);
            } else {
                toolbarActions.setVisibility(View.VISIBLE);
            }
            setToolbarActionsShown(!visible);
    }

    /**
     * Toggles the toolbar with custom commands at the bottom.
     */
    public void toggleToolbarCustomKeys() {
        View view = getView();
        if (view == null) {
            return;
        }
        closeDrawer();
        LinearLayout toolbarCustomKeys = view.findViewById(R.id.toolbarCustomKeys);
        boolean visible = isToolbarCustomKeysShown();
        if (visible) {
            toolbarCustomKeys.setVisibility(View.GONE);
        } else {
            toolbarCustomKeys.setVisibility(View.VISIBLE);
        }
        setToolbarCustomKeysShown(!visible);
    }

    /**
     * Shows the go to line dialog.
     */
    private void showGotoLineDialog() {
        FragmentManager manager = getParentFragmentManager();
        DialogFragment dialog = new DialogGotoLine();
        dialog.show(manager, "dialog_goto_line");
    }

    /**
     * Shows the word count dialog.
     */
    private void showWordCountDialog(){
        // The text is copied into the documents first so the count includes unsaved edits. Only
        // documents of type Tex are counted, because createGenerateLatexData filters on that type.
        cumulateData();
        GeneratePdfData data = createGenerateLatexData();
        if(data == null){
            return;
        }
        Activity activity = getActivity();
        if (activity != null){
            // Counting runs on the single background thread. The toast is posted back to the UI
            // thread.
            executorService.execute(() -> {
                try {
                    int totalWordCount = 0;
                    for (TextData textData : data.tex) {
                        totalWordCount += TextUtility.getWordCount(textData.text);
                    }
                    final int wordCount = totalWordCount;
                    activity.runOnUiThread(() -> {
                        Toast.makeText(activity, getString(R.string.wordCountTotal, wordCount), Toast.LENGTH_SHORT).show();
                    });
                } catch (Exception exception) {
                    logger.error(exception, "[showWordCountDialog] Could not get word count.");
                }
            });
        }
    }

    /**
     * Shows the invalid UTF-8 dialog.
     */
    private void showInvalidUtf8Dialog(final ArrayList<String> invalidUtf8) {
        FragmentManager manager = getParentFragmentManager();
        DialogFragment dialog = new DialogInvalidUtf8();
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("invalidUtf8DocumentNames", invalidUtf8);
        dialog.setArguments(bundle);
        dialog.show(manager, "dialog_invalid_utf8");
    }

    /**
     * Shows the editor preferences.
     */
    private void showPreferences() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, EditorPreferencesActivity.class);
        Bundle extras = new Bundle();
        extras.putString("place", getPlace());
        intent.putExtras(extras);
        startActivity(intent);
    }

    /**
     * Updates the information for the line numbers.
     */
    private void updateLineNumbers() {
        View view = getView();
        if (view == null) {
            return;
        }
        DorberixEditor editText = view.findViewById(R.id.mainTextArea);
        editText.setShowLineNumbers();
    }

    /**
     * Updates the information for the syntax highlighting.
     */
    private void updateSyntaxHighlighting() {
        View view = getView();
        if (view == null) {
            return;
        }
        DorberixEditor editText = view.findViewById(R.id.mainTextArea);
        editText.setSyntaxHighlighting();
    }

    /**
     * Updates the information for the font size.
     */
    public void updateFontSize() {
        View view = getView();
        if (view == null) {
            return;
        }
        EditText editText = view.findViewById(R.id.mainTextArea);
        float fontSize = getFontSize();
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
    }

    /**
     * Updates the information for the font style.
     */
    public void updateFontStyle() {
        View view = getView();
        if (view == null) {
            return;
        }
        EditText editText = view.findViewById(R.id.mainTextArea);
        if (getFontStyle() == 0) {
            editText.setTypeface(Typeface.DEFAULT);
        } else {
            editText.setTypeface(Typeface.MONOSPACE);
        }
    }

    /**
     * Returns the current font size read from the preferences.
     * @return The font size.
     */
    private float getFontSize() {
        return PreferenceManager.getDefaultSharedPreferences(VelaraApplication.getAppContext()).getFloat("prefFontSize", Constant.DEFAULT_FONTSIZE);
    }

    /**
     * Returns the current font style read from the preferences (0: default, otherwise monospace).
     * @return The font style.
     */
    private int getFontStyle() {
        return PreferenceManager.getDefaultSharedPreferences(VelaraApplication.getAppContext()).getInt("prefFontFamily", 1);
    }

    /**
     * Returns the text that is currently visible in the editor.
     * @return The text.
     */
    public String getText() {
        View view = getView();
        if (view == null) {
            return null;
        }
        EditText editor = view.findViewById(R.id.mainTextArea);
        return editor.getText().toString();
    }

    /**
     * Shows the given document in the editor.
     * @param document The document.
     */
    public void setText(Document document) {
        if (document == null || document.getText() == null) {
            return;
        }
        View view = getView();
        if (view == null) {
            return;
        }
        // This only logs a warning. The text is handed to the editor unchanged.
        if (document.getText().contains("\r\n")) {
            logger.warn("This document contains unexpected line endings. The fragment_editor will automatically convert \\r\\n to \\n. Please contact us if you have any questions.");
        }
        DorberixEditor editor = view.findViewById(R.id.mainTextArea);
        editor.setEditorDocument(document);
    }

    /**
     * Sets the document label for the UI.
     */
    protected void updateDocumentLabel() {
        View view = getView();
        if (view == null) {
            return;
        }
        ProjectBase project = getCurrentProject();
        if (project != null) {
            FragmentActivity activity = getActivity();
            if (activity instanceof EditorActivity) {
                ActionBar actionBar = ((EditorActivity) activity).getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setTitle(getDocumentNameShort());
                }
            }
        }
    }

    /**
     * Shows the actions.
     */
    private void showToolbarActions() {
        View view = getView();
        if (view == null) {
            return;
        }
        view.findViewById(R.id.toolbarActions).setVisibility(View.VISIBLE);
    }

    /**
     * Hides the actions.
     */
    private void hideToolbarActions() {
        View view = getView();
        if (view == null) {
            return;
        }
        view.findViewById(R.id.toolbarActions).setVisibility(View.GONE);
    }

    /**
     * Shows the custom keys.
     */
    private void showToolbarCustomKeys() {
        View view = getView();
        if (view == null) {
            return;
        }
        LinearLayout toolbarCustomKeys = view.findViewById(R.id.toolbarCustomKeys);
        toolbarCustomKeys.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the custom keys.
     */
    private void hideToolbarCustomKeys() {
        View view = getView();
        if (view == null) {
            return;
        }
        LinearLayout toolbarCustomKeys = view.findViewById(R.id.toolbarCustomKeys);
        toolbarCustomKeys.setVisibility(View.GONE);
    }

    /**
     * Inserts the selected string into the editor.
     * @param text The string to place.
     */
    private void insertString(String text) {
        View view = getView();
        if (view == null) {
            return;
        }
        EditText mainText = view.findViewById(R.id.mainTextArea);
        int selectionStart = mainText.getSelectionStart();
        int selectionEnd = mainText.getSelectionEnd();
        // -1 means the editor has no selection, so nothing is inserted.
        if (selectionStart == -1 || selectionEnd == -1) {
            return;
        }
        // A backward selection has start after end. Ordering the two values lets replace work
        // either way, and with no selection it inserts at the caret.
        int min = Math.min(selectionStart, selectionEnd);
        int max = Math.max(selectionStart, selectionEnd);
        final Editable editable = mainText.getText();
        editable.replace(min, max, text, 0, text.length());
    }

    /**
     * Method to handle search next.
     */
    private void searchNext() {
        View view = getView();
        if (view == null) {
            return;
        }
        EditText etSearchNext = view.findViewById(R.id.etSearchNext);
        if (etSearchNext.getText().toString().length() > 0) {
            EditText mainText = view.findViewById(R.id.mainTextArea);
            int selectionStart = mainText.getSelectionStart();
            if (selectionStart != -1) {
                // The search starts one past the selection start, so pressing again moves beyond
                // the current match. For "a b a" searching "a" with the selection at 0, it
                // searches from 1 and finds 4.
                int endPos = (mainText.getSelectionEnd() != -1) ? ++selectionStart : selectionStart;

                // Both the text and the query are lowercased, so the match ignores case.
                String search = etSearchNext.getText().toString().toLowerCase();
                int result = mainText.getText().toString().toLowerCase().indexOf(search, endPos);
                // Nothing after the start position: search again from the beginning, so the search
                // wraps around.
                if (result == -1) {
                    result = mainText.getText().toString().toLowerCase().indexOf(search);
                    if (result != -1) {
                        mainText.requestFocus();
                        mainText.setSelection(result, result + search.length());
                    }
                } else {
                    mainText.requestFocus();
                    mainText.setSelection(result, result + search.length());
                }
            }
        }
    }

    /**
     * Method to handle replace next.
     */
    private void replaceNext() {
        View view = getView();
        if (view == null) {
            return;
        }
        EditText etSearchNext = view.findViewById(R.id.etSearchNext);
        if (etSearchNext.getText().toString().length() > 0) {
            EditText mainText = view.findViewById(R.id.mainTextArea);
            // With no selection, the first press only selects the next match. Replacement happens
            // on the following press.
            if (mainText.getSelectionStart() == mainText.getSelectionEnd()) {
                searchNext();
            } else if (mainText.getSelectionStart() != mainText.getSelectionEnd()) {
                EditText etReplaceNext = view.findViewById(R.id.etReplaceNext);
                final Editable editable = mainText.getText();
                editable.replace(mainText.getSelectionStart(), mainText.getSelectionEnd(), etReplaceNext.getText());
                // The caret is moved by the replacement's length before the next search, as long
                // as that stays inside the text.
                if (mainText.getSelectionStart() + etReplaceNext.getText().length() < mainText.getText().length()) {
                    mainText.setSelection(mainText.getSelectionStart() + etReplaceNext.getText().length(), mainText.getSelectionStart() + etReplaceNext.getText().length());
                }
                searchNext();
            }
        }
    }

    /**
     * This method cumulates all the data from the UI components.
     */
    protected void cumulateData() {
        // syncObject is static, so every instance shares it. The same lock guards switchToDocument
        // and switchToNextDocument, so copying the editor text into currentDocument cannot
        // interleave with a document switch. A null currentDocument throws inside the try and only
        // shows the error toast.
        synchronized (syncObject) {
            View view = getView();
            if (view == null) {
                return;
            }
            try {
                EditText editor;
                editor = view.findViewById(R.id.mainTextArea);
                // The editor text is copied into the document that is currently shown. setDocument
                // always sets currentDocument and the editor content together, which keeps this
                // pairing valid.
                currentDocument.setText(editor.getText().toString());
            } catch (final Exception e) {
                Toast.makeText(getContext(), getString(R.string.errorErrorWhileCumulatingData), Toast.LENGTH_SHORT).show();
                logger.error(e, "Could not cumulate data");
            }
        }
    }

    /**
     * This method generates the result and previews it.
     */
    private void generate() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(VelaraApplication.getAppContext());

        // No internet connection (local)
        if (getPlace().equals(Constant.PLACE_LOCAL) && !Network.isConnectionAvailable(context) && !sharedPrefs.getBoolean("prefIsOfflineCompilationEnabled", false)) {
            if (VelaraUtility.isVerbTeX()) {
                showVerbnoxConnectionDialog();
            } else {
                showToast(getString(R.string.errorNoInternetConnection));
            }
            return;
        }
        // No internet connection (remote)
        if (getPlace().equals(Constant.PLACE_REMOTE) && !Network.isConnectionAvailable(context)) {
            {
                showToast(getString(R.string.errorNoInternetConnection));
                return;
            }
        }

        // The editor text is copied into the document before generatePre and before the payload is
        // built, so unsaved edits are sent.
        cumulateData();
        generatePre();

        if (VelaraUtility.isVerbTeX()) {
            // Generate the data for the TeX result.
            GeneratePdfData data = createGenerateLatexData();
            if (data == null) {
                return;
            }
            // Send the result to the server or locally with Verbnox.
            if (getPlace().equals(Constant.PLACE_LOCAL) && sharedPrefs.getBoolean("prefIsOfflineCompilationEnabled", false)) {
                final ProjectBase currentProject = getCurrentProject();
                if (currentProject == null) {
                    logger.error("[generatePDF] Project could not be loaded.");
                    return;
                }
                LocalProject localProject = (LocalProject)currentProject;
                // Create a list of resource files
                final Vector<UploadFileInformation> filesInFolder = new Vector<>();
                getResourceFiles(localProject.getPath(), Constant.CHARACTER_EMPTY, filesInFolder, 0);
                int maxUploadResources = VelaraUtility.getLimitUpload(getPlace());
                // The resource limit is checked only outside the pro version, and only for offline
                // builds.
                if (!Validator.isProVersion() && filesInFolder.size() > maxUploadResources) {
                    logger.warn(String.format("User tries to upload %s resources (allowed: %s)", filesInFolder.size(), maxUploadResources));
                    showMaximumReachedDialog(getString(R.string.errorMaximumLocalOfflineResourcesReached, maxUploadResources));
                    return;
                }
                // Count offline compilations
                int pdfCount = sharedPrefs.getInt("prefOfflinePdfCount", 0);
                sharedPrefs.edit().putInt("prefOfflinePdfCount", pdfCount + 1).apply();
                File rootPath = AppFile.getAppDir(VelaraApplication.getAppContext());
                if (rootPath == null) {
                    logger.warn("[generatePDF] No app dir available. Do nothing.");
                    return;
                }
                // Create PDF directory (Documents)
                String rootFolder = rootPath.getAbsolutePath() + File.separator + getPlace();
                filesystem.prepareProjectFolder(new File(rootFolder), currentProject.getName());
                // Define PDF filename
                File pdfFile = new File(rootFolder + File.separator + currentProject.getName() + File.separator + createUniquePdfName(currentProject));
                LocalProject project = (LocalProject)currentProject;
                // Execute Verbnox
                new VerbnoxStarter().execute(getActivity(), currentProject.getName(), data, project.getPath(), pdfFile, (errors, hasError) -> {
                    // Store the alerts for later display.
                    clearAllIssues();
                    try (DatabaseManager databaseManager = new DatabaseManager(VelaraApplication.getAppContext())) {
                        databaseManager.updateGenericData(errors != null ? SERIALIZER.toJson(errors.toArray()) : Constant.CHARACTER_EMPTY, 1);
                    }
                    // Display the errors in the editor
                    if (hasError) {
                        // Display error message
                        FragmentActivity activity = getActivity();
                        if (activity != null) {
                            // On errors, the outline opens on its alert section instead of showing
                            // a PDF.
                            EditorOutline editorOutline = activity.findViewById(R.id.editor_outline);
                            editorOutline.setEditorOutlineSectionType(EditorOutlineSectionType.alert);
                            showDrawer();
                        }
                    } else {
                        // Update outline (clear)
                        updateOutline();
                        displayPdf(pdfFile);
                    }
                });
            } else {
                // Create job
                executeGenerateLatexCommand(data);
            }
        } else if (VelaraUtility.isVelara()) {
            executeGenerateVelaraCommand();
        }
    }

    /**
     * Creates the data to generate the LaTeX result.
     * @return The data or null.
     */
    private GeneratePdfData createGenerateLatexData() {
        // Returns null when no project is loaded. Callers treat null as "do nothing".
        GeneratePdfData data = new GeneratePdfData();
        ProjectBase currentProject = getCurrentProject();
        if (currentProject == null) {
            logger.error("[generatePdfData] Project could not be loaded.");
            return null;
        }
        // Add LaTeX documents.
        for (Document document : currentProject.getDocuments()) {
            // Only add LaTeX documents.
            if (document.getDocumentType() != DocumentType.Tex)  {
                continue;
            }
            TextData textData = new TextData();
            // Local documents are identified by their project-relative path, cloud documents by
            // their numeric id as a string.
            if (document.getId() == -1) {
                // Ensure relative path with unix character separator '/'.
                try {
                    LocalProject localProject = (LocalProject)currentProject;
                    textData.id = new File(document.getName()).getAbsolutePath().substring(localProject.getPath().getAbsolutePath().length() + 1);
                } catch (Exception exception) {
                    // Don't add root path in case of issues.
                    textData.id = document.getName();
                }
            } else {
                textData.id = "" + document.getId();
            }
            textData.text = document.getText();
            // Ensure to add the main file at index 0.
            if (currentDocument == document) {
                data.tex.add(0, textData);
            } else {
                data.tex.add(textData);
            }
        }

        // Add bibliography files.
        if (VelaraUtility.isVerbTeX()) {
            for (Document document : currentProject.getDocuments()) {
                // Only add bibliography files.
                if (document.getDocumentType() != DocumentType.Bib)  {
                    continue;
                }
                BibData bibData = new BibData();
                if (document.getId() == -1) {
                    // Ensure relative path with unix character separator '/'.
                    try {
                        LocalProject localProject = (LocalProject)currentProject;
                        bibData.id = new File(document.getName()).getAbsolutePath().substring(localProject.getPath().getAbsolutePath().length() + 1);
                    } catch (Exception exception) {
                        // Use the default bibliography name in case of issues.
                        bibData.id = Constant.DOCUMENT_ROOT_BIB;
                    }
                } else {
                    bibData.id = "" + document.getId();
                }
                bibData.text = document.getText();
                data.bib.add(bibData);
                // The same BibData objects go into both bib and bibFiles.
                data.bibFiles.add(bibData);
            }
        }
        // Add requested engine (Cloud)
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(VelaraApplication.getAppContext());
        // The engine preferences are stored as strings and parsed here. A value that is not
        // numeric throws NumberFormatException. When unset, both default to 1.
        data.type = Integer.parseInt(sharedPrefs.getString("prefEngine", "1"));
        // Add requested bibliography engine (Cloud)
        data.bibType = Integer.parseInt(sharedPrefs.getString("prefBibliography", "1"));
        return data;
    }

    /**
     * Collects the document files of the current project.
     * @return The list of files as an object.
     */
    private List<VelaraFile> getVelaraFiles() {
        // Returns null when no project is loaded. That null is passed on unchanged into
        // VelaraGenerateData.
        List<VelaraFile> files = new ArrayList<>();
        ProjectBase currentProject = getCurrentProject();
        if (currentProject == null) {
            logger.error("[generatePdfData] Project could not be loaded.");
            return null;
        }
        // Add document files.
        for (Document document : currentProject.getDocuments()) {
            // Only add document files.
            if (!VelaraUtility.isDocumentFile(document))  {
                continue;
            }
            VelaraFile velaraFile = new VelaraFile();

            if (document.getId() == -1) {
                // Ensure relative path with unix character separator '/'.
                try {
                    LocalProject localProject = (LocalProject)currentProject;
                    velaraFile.id = new File(document.getName()).getAbsolutePath().substring(localProject.getPath().getAbsolutePath().length() + 1);
                } catch (Exception exception) {
                    // Don't add root path in case of issues.
                    velaraFile.id = document.getName();
                }
            } else {
                velaraFile.id = "" + document.getId();
            }
            velaraFile.text = document.getText();
            // Ensure to add the main file at index 0, so all other files (e.g. functions)
            // do not have the the possibility to take the whole text for evaluation otherwise
            // the text would be empty in case of multiple functions.
            if (currentDocument == document) {
                files.add(0, velaraFile);
            } else {
                files.add(velaraFile);
            }
        }
        return files;
    }

    /**
     * Creates a unique PDF filename for the given project.
     * @param currentProject The current project.
     * @return The unique PDF filename.
     */
    private String createUniquePdfName(ProjectBase currentProject) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(VelaraApplication.getAppContext());
        // With the timestamp, project "thesis" becomes "thesis_" plus a yyyy-MM-dd_HHmmss stamp
        // plus the PDF suffix. Two builds in the same second get the same name. Without the
        // timestamp, every build reuses one file name.
        boolean shallAppendTimestamp = sharedPrefs.getBoolean("prefAppendTimestampToPdf", true);
        logger.info("[createUniquePdfName] Append timestamp to PDF: " + shallAppendTimestamp + ".");
        String pdfFilename = currentProject.getName();
        if (shallAppendTimestamp) {
            pdfFilename += "_" + new SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.getDefault()).format(new Date()) + Constant.SUFFIX_PDF;
        } else {
            pdfFilename += Constant.SUFFIX_PDF;
        }
        return pdfFilename;
    }

    /**
     * Sets up the key handling of the editor.
     */
    private void setupTextChangeListener() {
        View view = getView();
        if (view == null) {
            return;
        }
        DorberixEditor editText = view.findViewById(R.id.mainTextArea);
        // Existing text change listeners must be removed in order to replace them (e.g. on multi-selection)
        editText.resetTextChangeListener();

        // This methods allows to capture the
        // tab key which is not possible with
        // a TextWatcher.
        editText.setOnKeyListener((keyView, keyCode, event) -> {
            // Code-completion
            if (event.getAction() == KeyEvent.ACTION_DOWN && editText.isCodeCompletionActive()) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    editText.nextSelectionCodeCompletion();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    editText.prevSelectionCodeCompletion();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
                    editText.hideCodeCompletion();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    editText.acceptSelectionCodeCompletion();
                    return true;
                }
            }
            // Convert tab to spaces when pressing TAB.
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_TAB) {
                // Tab is handled on key-down and inserts four spaces into the selection or at the
                // caret.
                insertString("    "); // Convert TAB key to 4 spaces.
                return true;
            }
            // Keyboard shortcuts.
            if (event.getAction() == KeyEvent.ACTION_UP && event.isCtrlPressed()) {
                //
                // Special text actions.
                //
                // CTRL + SHIFT + Z / Y
                if (event.isShiftPressed() && (keyCode == KeyEvent.KEYCODE_Z || keyCode == KeyEvent.KEYCODE_Y)) {
                    // REDO ACTION
                    editText.redo();
                    return true;
                }
                // CTRL + Z / Y
                if (keyCode == KeyEvent.KEYCODE_Z || keyCode == KeyEvent.KEYCODE_Y) {
                    // UNDO ACTION
                    editText.undo();
                    return true;
                }
                //
                // Editor actions.
                //
                // CTRL + S
                if (keyCode == KeyEvent.KEYCODE_S) {
                    save();
                    return true;
                }
                // CTRL + G
                if (keyCode == KeyEvent.KEYCODE_G) {
                    generate();
                    return true;
                }
                //
                // Navigation actions.
                //
                // CTRL + N
                if (keyCode == KeyEvent.KEYCODE_N) {
                    showAddDocumentDialog();
                    return true;
                }
                // CTRL + D
                if (keyCode == KeyEvent.KEYCODE_D) {
                    if (VelaraUtility.isDeletable(currentDocument, getCurrentProject(), getPlace())) {
                        showRemoveDocumentDialog(currentDocument);
                    }
                    return true;
                }
                // CTRL + .
                if (keyCode == KeyEvent.KEYCODE_PERIOD) {
                    // SWITCH DOCUMENT (NEXT)
                    cumulateData(); // Store current document and cursor position.
                    storeCurrentLine(currentDocument.getName(), 0); // Store cursor position.
                    switchToNextDocument(VelaraUtility.getFileDocumentTypes());
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * Registers the key press buttons with a text action method.
     */
    private void setupButtonListener() {
        View view = getView();
        if (view == null) {
            return;
        }
        // Keys and helpers
        LinearLayout toolbarCustomKeys = view.findViewById(R.id.llCustomKeys);
        // Add listeners to all key buttons.
        int keyCount = toolbarCustomKeys.getChildCount();
        for (int counter = 0; counter < keyCount; counter++) {
            final View child = toolbarCustomKeys.getChildAt(counter);
            child.setOnClickListener(v -> {
                // ImageButton is not a TextView, so only undo and redo act on image buttons. Every
                // TextView child, including Buttons, inserts its label into the text.
                if (v instanceof ImageButton) {
                    // Undo
                    if (v.getId() == R.id.btnUndoCustom) {
                        DorberixEditor editText = view.findViewById(R.id.mainTextArea);
                        editText.undo();
                    }
                    // Redo
                    if (v.getId() == R.id.btnRedoCustom) {
                        DorberixEditor editText = view.findViewById(R.id.mainTextArea);
                        editText.redo();
                    }
                }
                if (v instanceof TextView) {
                    insertString(((TextView) v).getText().toString());
                }
            });
        }
        // Search and Replace Listener
        Button btnSearchNext = view.findViewById(R.id.btnSearchNext);
        btnSearchNext.setOnClickListener(v -> searchNext());
        Button btnReplaceNext = view.findViewById(R.id.btnReplaceNext);
        btnReplaceNext.setOnClickListener(v -> replaceNext());
    }

    /**
     * Sets up the editor drawer and adds listeners.
     */
    private void setupDrawerListeners() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(activity, drawerLayout, R.string.openOutline, R.string.closeOutline);
        drawerLayout.addDrawerListener(mDrawerToggle);
        // syncState aligns the toolbar indicator with the drawer's current open or closed state.
        mDrawerToggle.syncState();
    }

    /**
     * Updates the outline with data to display.
     */
    protected void updateOutline() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        ProjectBase currentProject = getCurrentProject();
        if (currentProject == null) {
            return;
        }
        EditorOutline editorOutline = activity.findViewById(R.id.editor_outline);
        editorOutline.updateContent(this, currentProject, getPlace());
    }

    /**
     * Removes the alerts of the given document.
     * @param document The document to remove.
     */
    protected void removeFileFromOutlineAlerts(Document document) {
        try (DatabaseManager databaseManager = new DatabaseManager(VelaraApplication.getAppContext())) {
            String errorsAsString = databaseManager.getGenericData(1);
            if (errorsAsString == null || errorsAsString.isEmpty()) {
                return;
            }
            // Entries without a file are general log items and are kept. Only entries whose file
            // equals this document's short name are removed.
            final GenerateError[] errors = new Gson().fromJson(errorsAsString, GenerateError[].class);
            if (errors == null) {
                return;
            }
            // Remove errors for the current file.
            // Keep logs and errors for other documents.
            final GenerateError[] updatedErrors = Arrays.stream(errors)
                    .filter(error -> (error.getFile() == null || (error.getFile() != null && !error.getFile().equals(DocumentUtility.getDocumentNameShort(document, getCurrentProject()))))).collect(Collectors.toList()).toArray(new GenerateError[0]);
            databaseManager.updateGenericData(SERIALIZER.toJson(updatedErrors), 1);
        } catch (Exception exception) {
            logger.error(exception, "[removeFileFromOutlineAlerts] Could not remove alerts");
        }

    }

    /**
     * Stores the current position and the line at which the document
     * shall open once it's selected and keyboard is available.
     * @param name The file to process.
     * @param line If 0 then the cursor position is used.
     */
    public void storeCurrentLine(String name, int line) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(VelaraApplication.getAppContext());
        // Positions are kept as JSON under "location_container", one entry per file name. A
        // missing key starts from an empty container.
        EditorLocationContainer container = SERIALIZER.fromJson(sharedPrefs.getString("location_container", SERIALIZER.toJson(new EditorLocationContainer())), EditorLocationContainer.class);
        // Define the current selection position.
        if (line == 0) {
            EditText editText = activity.findViewById(R.id.mainTextArea);
            line = selectionToLine(activity, editText.getSelectionStart());
        }
        // Store the line entry.
        Optional<EditorLocationInfo> locationInfo = container.items.stream().filter(entry -> Objects.equals(entry.file, name)).findFirst();
        // An existing entry for the same file is updated in place, so every file has at most one
        // entry.
        if (locationInfo.isPresent()) {
            // Update the current line and continue.
            locationInfo.get().line = line;
        } else {
            // Add a new entry.
            EditorLocationInfo info = new EditorLocationInfo();
            info.file = name;
            info.line = line;
            container.items.add(info);
        }
        sharedPrefs.edit().putString("location_container", SERIALIZER.toJson(container)).apply();
    }

    /**
     * Jump to line.
     */
    private void jumpToLine() {
        // Retrieve the activity.
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Check if we have to jump to a previous line.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(VelaraApplication.getAppContext());
        EditorLocationContainer container = SERIALIZER.fromJson(sharedPrefs.getString("location_container", SERIALIZER.toJson(new EditorLocationContainer())), EditorLocationContainer.class);
        // The entry is looked up by the full document name, which is the same name
        // storeCurrentLine receives from the CTRL+. handler. A line of 0 or less is ignored.
        Optional<EditorLocationInfo> locationInfo = container.items.stream().filter(entry -> Objects.equals(entry.file, currentDocument.getName())).findFirst();
        if (locationInfo.isPresent()) {
            // Get line number and jump to line (e.g. search/replace next)
            int currentLine = locationInfo.get().line;
            if (currentLine > 0) {
                int selection = lineToSelection(activity, currentLine);
                EditText editText = getActivity().findViewById(R.id.mainTextArea);
                editText.setSelection(selection);
            }
        }
    }

    /**
     * Resets the jump position.
     */
    protected void resetJumpToLine() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(VelaraApplication.getAppContext());
        sharedPrefs.edit().remove("location_container").commit();
    }

// Document Functions

    /**
     * This method switches the document to the selected one. Note: The document must present and
     * part of the main text view.
     * @param filename The filename to display (e.g. `my_folder/my_file.tex`). It's always either:
     *                   - The main.tex main file in the root path (i.e. "main.tex") or
     *                   - A resource file in a subfolder (e.g. "r/bachelor-thesis.cls")
     */
    public void switchToDocument(String filename) {
        synchronized (syncObject) {
            ProjectBase currentProject = getCurrentProject();
            if (currentProject == null) {
                return;
            }
            List<Document> documents = currentProject.getDocuments().stream().
                    filter(document -> VelaraUtility.isDocumentEditable(document.getName())).
                    collect(Collectors.toList());
            // The lookup is by identity (see getDocumentIndex), so currentDocument must be the
            // same instance the project holds. If it isn't found, the first editable document is
            // shown and filename is ignored.
            int currentFileIndex = getDocumentIndex(documents, this.currentDocument);
            // Return if currentFileIndex was not found.
            if (currentFileIndex == -1) {
                if (documents.size() > 0) {
                    setDocument(documents.get(0));
                }
                return;
            }
            int tryCount = 0;
            boolean currentFileSet = false;
            Document currentFile = documents.get(currentFileIndex);
            // Names are compared case-insensitively and trimmed against Document.getName(). For
            // local projects that is the absolute path, so callers first convert with
            // getDocumentNameFull, as onResume does.
            if (currentFile.getName().toLowerCase().trim().equals(filename.toLowerCase().trim())) {
                currentFileSet = true;
            } else {
                // Start at the previous document until we're at the end.
                while (tryCount++ < MAX_TRY_COUNT) {
                    if (currentFile.getName().toLowerCase().trim().equals(filename.toLowerCase().trim())) {
                        currentFileSet = true;
                        break;
                    }
                    currentFileIndex++;
                    // Reset the index if we're at the end.
                    if (currentFileIndex >= documents.size()) {
                        currentFileIndex = 0;
                    }
                    currentFile = documents.get(currentFileIndex);
                }
            }
            if (currentFileSet) {
                setDocument(currentFile);
                jumpToLine();
            } else {
                // The name was not found, so the next document of a preferred type is shown
                // instead.
                switchToNextDocument(VelaraUtility.getFileDocumentTypesPreferred());
            }
        }
    }

    /**
     * Switches to the given line.
     * @param lineToJump The line to jump to.
     */
    public void switchToLine(int lineToJump) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Lines past the end put the cursor at the end of the text (see lineToSelection).
        int selection = lineToSelection(activity, lineToJump);
        EditText editText = getActivity().findViewById(R.id.mainTextArea);
        editText.setSelection(selection);
    }

    /**
     * This method switches the document the next one. If no next document is available,
     * then switch to the first file in the list is performed.
     * @param documentTypes The list of document types that the next document shall have.
     */
    protected void switchToNextDocument(DocumentType[] documentTypes) {
        synchronized (syncObject) {
            ProjectBase currentProject = getCurrentProject();
            if (currentProject == null) {
                return;
            }
            List<Document> documents = currentProject.getDocuments().stream().
                    filter(document -> {
                        for (DocumentType documentType : documentTypes) {
                            if (document.getDocumentType() == documentType) {
                                return true;
                            }
                        }
                        return false;
                    }).
                    collect(Collectors.toList());
            // If the current document is not among the filtered types, the first one of those
            // types is shown. An empty list leaves everything unchanged.
            int currentFileIndex = getDocumentIndex(documents, this.currentDocument);
            // Return currentFileIndex was not found.
            if (currentFileIndex == -1) {
                if (documents.size() > 0) {
                    setDocument(documents.get(0));
                }
                return;
            }
            currentFileIndex++;
            // Reset the index if we're at the end.
            if (currentFileIndex >= documents.size()) {
                currentFileIndex = 0;
            }
            setDocument(documents.get(currentFileIndex));
            jumpToLine();
        }
    }

    /**
     * Compares with == rather than equals, so only the exact instance from the project's list
     * matches. An equal but separate Document object returns -1.
     */
    private int getDocumentIndex(List<Document> documents, Document document) {
        int counter = 0;
        for(Document entry : documents) {
            if(entry == document) {
                return counter;
            }
            counter++;
        }
        return -1;
    }

    /**
     * Sets the current document.
     * @param document The document to show.
     */
    private void setDocument(Document document)
    {
        // The document, the editor text and the title are updated together, so cumulateData always
        // writes back into the document that is on screen.
        currentDocument = document;
        setText(currentDocument); // Display document content
        updateDocumentLabel(); // Update UI label
        // Restore line error alerts
        try {
            View view = getView();
            if (view == null) {
                return;
            }
            final DorberixEditor editText = view.findViewById(R.id.mainTextArea);
            // Clear current error alerts
            editText.setErrors(new GenerateErrorItem[0]);
            // Populate saved error alerts for the current file
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(VelaraApplication.getAppContext());
            if (getPlace().equals(Constant.PLACE_LOCAL) && sharedPrefs.getBoolean("prefIsOfflineCompilationEnabled", false)) {
                return;
            }
            try (DatabaseManager databaseManager = new DatabaseManager(VelaraApplication.getAppContext())) {
                final String errorsAsString = databaseManager.getGenericData(1);
                if (errorsAsString == null || errorsAsString.isEmpty()) {
                    return;
                }
                final GenerateError[] errors = new Gson().fromJson(errorsAsString, GenerateError[].class);
                if (errors == null) {
                    return;
                }
                for (GenerateError error : errors) {
                    // Add errors for the current file.
                    // Don't add logs or errors for other documents.
                    if (error.getFile() != null && error.getFile().equals(getDocumentNameShort())) {
                        // Only the first entry matching this document's short name is applied.
                        editText.setErrors(error.getItems().toArray(new GenerateErrorItem[0]));
                        break;
                    }
                }
            }
        } catch (Exception exception) {
            logger.error(exception, "[setDocument] Could not update outline");
        }
    }

// Dialog Functions

    /**
     * This method shows the add document dialog unless the maximum number of files is reached.
     */
    public void showAddDocumentDialog() {
        int maxFilesPerProject = VelaraUtility.getLimitFiles(getPlace());
        // Same rule as in the file picker: no limit for the pro version or when the limit is 0 or
        // less.
        if (!Validator.isProVersion() && maxFilesPerProject > 0 && VelaraUtility.getFileCount(getCurrentProject()) >= maxFilesPerProject) {
            showMaximumReachedDialog(getString(R.string.errorMaximumReachedFilesPerProject, maxFilesPerProject));
            return;
        }
        FragmentManager manager = getParentFragmentManager();
        DialogFragment dialog = new DialogAddDocument();
        dialog.show(manager, "dialog_add_document");
    }

    /**
     * Shows a dialog with the message that a maximum was reached.
     * @param message The message.
     */
    protected void showMaximumReachedDialog(String message) {
        DialogFragment dialog = new DialogMaximumReached();
        Bundle bundle = new Bundle();
        bundle.putString("message", message);
        dialog.setArguments(bundle);
        tryShowDialog(dialog, "DialogMaximumReached");
    }

    /**
     * This method shows the remove document dialog for the given document.
     * @param document The document to remove.
     */
    public void showRemoveDocumentDialog(Document document) {
        FragmentManager manager = getParentFragmentManager();
        DialogFragment dialog = DialogRemoveDocument.createInstance(DocumentUtility.getDocumentNameShort(document, getCurrentProject()));
        try {
            dialog.show(manager, "dialog_remove_document");
        } catch (IllegalStateException illegalStateException) {
            // show throws IllegalStateException once the fragment state has been saved. The dialog
            // is then skipped and only logged.
            logger.error("[showRemoveDocumentDialog] Could not show dialog due to invalid state.");
        }
    }

    /**
     * This method shows a dialog with opportunity to check Verbnox settings or cancel.
     */
    private void showVerbnoxConnectionDialog() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.dialog_verbnox_connection, null);
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(view);
        // The dialog cannot be dismissed by tapping outside it or pressing back. It closes only
        // through its two buttons.
        dialog.setCancelable(false);
        dialog.show();
        dialog.findViewById(R.id.btnSettings).setOnClickListener(view1 -> {
            dialog.dismiss();
            // Open preferences activity
            startActivity(new Intent(getActivity(), AppPreferencesActivity.class));
        });
        dialog.findViewById(R.id.btnCancel).setOnClickListener(view1 -> {
            dialog.dismiss();
        });
    }

    /**
     * Removes all alerts.
     */
    public void clearAllIssues() {
        // Activity exists if dialog can be displayed (UI thread).
        Activity activity = getActivity();
        if (activity != null) {
            // Remove alerts
            final DorberixEditor editText = activity.findViewById(R.id.mainTextArea);
            // The editor markers, the alerts in slot 1 and the outline are cleared together so
            // they stay consistent.
            editText.setErrors(new GenerateErrorItem[0]);
        }
        try (DatabaseManager databaseManager = new DatabaseManager(VelaraApplication.getAppContext())) {
            databaseManager.removeGenericData(1);
        }
        updateOutline();
    }

// Generate LaTeX result

    /**
     * This method executes the generation of the result.
     */
    private void executeGenerateLatexCommand(GeneratePdfData data) {
        final BaseAsyncTask<GeneratePdfData, GeneratePdfResult> generateLatexTask = getGenerateLatexTask();
        if (generateLatexTask == null) {
            // Without a task nothing is started, and no timeout timer is created.
            return;
        }
        generateLatexTask.start(new GeneratePdfData[] { data }, new BaseAsyncCallback<GeneratePdfResult>() {
            @Override
            public void onResult(GeneratePdfResult result, Exception exception) {
                //
                // Present the result to the user.
                //
                if (exception != null){
                    // A task exception is shown as a connection error and closes the activity.
                    showToast(getString(R.string.errorNoInternetConnection));
                    closeActivity();
                    return;
                }

                // Handle generation result
                try {
                    // Clear issues
                    clearAllIssues();
                    ProjectBase currentProject = getCurrentProject();

                    // Store the log
                    try (DatabaseManager databaseManager = new DatabaseManager(VelaraApplication.getAppContext())) {
                        // The log and the alerts are saved before the status is checked, so failed
                        // builds keep their log for the outline.
                        databaseManager.updateGenericData(result != null && result.log != null ? result.log : Constant.CHARACTER_EMPTY, 0);
                    }
                    // Store the alerts
                    try (DatabaseManager databaseManager = new DatabaseManager(VelaraApplication.getAppContext())) {
                        databaseManager.updateGenericData(result != null && result.errors != null ? SERIALIZER.toJson(result.errors.toArray()) : Constant.CHARACTER_EMPTY, 1);
                    }
                    // Validate data
                    if (result == null || result.status == null || currentProject == null) {
                        showToast(getString(R.string.errorNoInternetConnection));
                        return;
                    } else if (result.status.equals(Constant.STATUS_NO_INTERNET_CONNECTION)) {
                        // Offer Verbnox if no internet connection
                        if (getPlace().equals(Constant.PLACE_LOCAL)) {
                            showVerbnoxConnectionDialog();
                        } else {
                            showToast(getString(R.string.errorNoInternetConnection));
                        }
                        return;
                    } else if (result.status.equals(Constant.STATUS_OK)) {
                        // lastPDF is the server-side file name. downloadAndDisplayLatexPdf appends
                        // it to the download URL.
                        lastPDF = result.file;
                        // Unique name
                        String pdfFilename = createUniquePdfName(currentProject);
                        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(VelaraApplication.getAppContext());
                        File rootPath = AppFile.getAppDir(VelaraApplication.getAppContext());
                        if (rootPath == null) {
                            logger.warn("[executeGenerateCommand] No app dir available. Do nothing.");
                            return;
                        }
                        String rootFolder = rootPath.getAbsolutePath() + File.separator + getPlace();
                        // Project id -1 means a local project. Successful builds are counted
                        // separately for local and cloud projects.
                        if (currentProject.getId() == -1) {
                            // Successful local compilation
                            int pdfCount = sharedPrefs.getInt("prefLocalPdfCount", 0);
                            sharedPrefs.edit().putInt("prefLocalPdfCount", pdfCount + 1).apply();
                        } else {
                            // Successful cloud compilation
                            int pdfCount = sharedPrefs.getInt("prefCloudPdfCount", 0);
                            sharedPrefs.edit().putInt("prefCloudPdfCount", pdfCount + 1).apply();
                        }
                        boolean created = filesystem.prepareProjectFolder(new File(rootFolder), currentProject.getName());
                        final File pdfFile = new File(rootFolder + File.separator + currentProject.getName() + File.separator + pdfFilename);

                        // Permissions granted and folder available?
                        if (!hasRequiredPermissions()) {
                            showToast(R.string.errorNotGranted);
                        } else if (!created) {
                            showToast(R.string.errRootNotAvailable);
                        } else {
                            downloadAndDisplayLatexPdf(pdfFile, result.size);
                        }
                    } else if (result.status.equals(Constant.STATUS_PREVIEWER_TOO_SHORT_INTERVAL)) {
                        showToast(R.string.pleaseWaitABit);
                    } else if (result.status.equals(Constant.STATUS_PREVIEWER_MAX_DOCUMENTS_EXCEEDED)) {
                        showToast(R.string.youHaveReachedMaximumNumberOfDocuments);
                    } else if (result.status.equals(Constant.STATUS_PREVIEWER_MAX_UPLOAD_SIZE_REACHED)) {
                        showToast(R.string.youHaveReachedMaximumUploadSize);
                    } else if (result.status.equals(Constant.STATUS_RESOURCE_FILE_TOO_BIG)) {
                        showToast(getString(R.string.theFileMayBeAtMostLarge, result.file));
                    } else if (result.status.equals(Constant.STATUS_TASK_CANCELED)) {
                        showToast(R.string.taskCanceledTookTooLong);
                    } else if (result.status.equals(Constant.STATUS_VELARA_UPLOAD_LIMIT)) {
                        showMaximumReachedDialog(getString(R.string.errorMaximumLocalUploadResourcesReached, VelaraUtility.getLimitUpload(getPlace())));
                    } else if (result.status.equals(Constant.STATUS_LOCAL_DOCUMENT_LIMIT)) {
                        showMaximumReachedDialog(getString(R.string.errorMaximumReachedFilesPerProject, VelaraUtility.getLimitFiles(getPlace())));
                    } else if (result.status.equals(Constant.STATUS_ERROR_USER_NOT_LOGGED_IN)) {
                        // User not logged in
                        redirectToLogin();
                        return;
                    } else {
                        // Handle generation error
                        showToast(R.string.couldNotGenerate);
                        // Display the errors in the editor activity
                        Activity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        // Markers are shown only for the document on screen. The other errors stay
                        // in slot 1 and are applied by setDocument when switching.
                        if (VelaraUtility.isVerbTeX() && !result.errors.isEmpty()) {
                            final DorberixEditor editText = activity.findViewById(R.id.mainTextArea);
                            // Add errors for the current file.
                            // Don't add logs or errors for other documents.
                            for (GenerateError error : result.errors) {
                                if (error.getFile() != null && error.getFile().equals(getDocumentNameShort())) {
                                    editText.setErrors(error.getItems().toArray(new GenerateErrorItem[0]));
                                    break;
                                }
                            }
                            ((EditorOutline)activity.findViewById(R.id.editor_outline)).setEditorOutlineSectionType(EditorOutlineSectionType.alert);
                            showDrawer();
                        }
                    }
                } catch (Exception e) {
                    logger.error(e, "Could not handle result generation.");
                    showToast(R.string.couldNotGenerateResultHandle);
                }
            }
        });
        // The timeout timer is started after the task and receives the same task instance.
        new TimeoutTimer(generateLatexTask).start();
    }

// Generate Velara result

    /**
     * This methods execute the result Velara command in a background thread.
     */
    protected void executeGenerateVelaraTask(VelaraGenerateData data) {
        try {
            Activity activity = getActivity();
            if (activity == null) {
                logger.error("[executeGenerateVelaraTask] Context not available.");
                return;
            }
            // Get the current project.
            ProjectBase currentProject = getCurrentProject();
            if (currentProject == null) {
                logger.error("[executeGenerateVelaraTask] Current project not available.");
                return;
            }
            // Resource files are collected only for local projects. Cloud projects upload an empty
            // list.
            final Vector<UploadFileInformation> resourceFiles = new Vector<>();
            // Get the list of resource files if we are in a local environment.
            if (getPlace().equals(Constant.PLACE_LOCAL)) {
                // Add all resources (e.g. used images)
                getResourceFiles(((LocalProject)currentProject).getPath(), Constant.CHARACTER_EMPTY, resourceFiles, 0);
            }
            // Wait for file to download.
            Dialog dialog = createPleaseWaitDialog(activity);
            File rootPath = AppFile.getAppDir(VelaraApplication.getAppContext());
            String rootPathString = (rootPath != null) ? rootPath.getAbsolutePath() : null;
            if (rootPathString == null) {
                logger.error("[executeGenerateVelaraTask] Root path not available.");
                closeDialog(dialog);
                return;
            }
            // Prepare the temporary folder to store downloaded data.
            VelaraUtility.prepareTempFolder();
            // Execute the task (e.g. plotting or regression) with the online services.
            final VelaraGenerateTask task = new VelaraGenerateTask(activity, dialog, resourceFiles.toArray(new UploadFileInformation[0]), data, getPlace());
            task.upload((uploadResult, exception) -> {
                // Generation runs only after a successful upload. Both callbacks dismiss the wait
                // dialog.
                if (uploadResult.status.equals(Constant.STATUS_OK)) {
                    task.generate((generateResult) -> {
                        dialog.dismiss();
                        // Display results and errors.
                        if (generateResult.status.equals(Constant.STATUS_OK)) {
                            // Store and display the log if available.
                            String logToStore = Constant.CHARACTER_EMPTY;
                            if (generateResult.log != null && !generateResult.log.isEmpty()) {
                                Toast.makeText(activity, R.string.errorGenerateSeeLogs, Toast.LENGTH_SHORT).show();
                                logToStore = generateResult.log;
                            }
                            try (DatabaseManager databaseManager = new DatabaseManager(VelaraApplication.getAppContext())) {
                                databaseManager.updateGenericData(logToStore, 0);
                            }
                            // Render the output depending on the provided data.
                            displayVelaraOutput(generateResult);
                            return;
                        }

                        // Handle the status of the generation.
                        if (generateResult.status.equals(Constant.STATUS_VELARA_GENERATE_STATELESS_TOO_SHORT_INTERVAL)) {
                            showToast(R.string.pleaseWaitABit);
                        } else if (generateResult.status.equals(Constant.STATUS_VELARA_GENERATE_STATELESS_MAX_FILE_COUNT_EXCEEDED)) {
                            showToast(R.string.youHaveReachedMaximumNumberOfDocuments);
                        } else if (generateResult.status.equals(Constant.STATUS_VELARA_DOCUMENT_LIMIT)) {
                            showMaximumReachedDialog(getString(R.string.errorMaximumReachedFilesPerProject, VelaraUtility.getLimitFiles(getPlace())));
                        } else if (generateResult.status.equals(Constant.STATUS_NO_INTERNET_CONNECTION)) {
                            showToast(getString(R.string.errorNoInternetConnection));
                        } else if (generateResult.status.equals(Constant.STATUS_ERROR_USER_NOT_LOGGED_IN)) {
                            // User not logged in
                            logger.warn("[onResult] Session timed out.");
                            redirectToLogin();
                        } else {
                            showToast(R.string.couldNotGenerate);
                        }
                    });
                } else {
                    dialog.dismiss();
                    // Maximum upload file size exceeded.
                    if (exception instanceof FileTooLargeException) {
                        showToast(getString(R.string.theFileMayBeAtMostLarge, exception.getMessage()));
                    } else if (uploadResult.status.equals(Constant.STATUS_VELARA_UPLOAD_TOOK_TOO_LONG)) {
                        showToast(R.string.taskCanceledTookTooLong);
                    } else if (uploadResult.status.equals(Constant.STATUS_VELARA_UPLOAD_LIMIT)) {
                        showMaximumReachedDialog(getString(R.string.errorTooManyUploadsLocal));
                    } else if (uploadResult.status.equals(Constant.STATUS_ERROR_USER_NOT_LOGGED_IN)) {
                        // User not logged in
                        redirectToLogin();
                        return;
                    } else if (uploadResult.status.equals(Constant.STATUS_NO_INTERNET_CONNECTION)) {
                        showToast(getString(R.string.errorNoInternetConnection));
                    } else {
                        showToast(R.string.couldNotGenerate);
                    }
                }
            });
        } catch (Exception exception) {
            Toast.makeText(getContext(), R.string.resultCouldNotBeGenerated, Toast.LENGTH_SHORT).show();
            logger.error(exception, "[executeGenerateVelaraTask] Could not generate the result.");
        }
    }

    /**
     * This method executes the command to generate the Velara result.
     */
    private void executeGenerateVelaraCommand() {
        final List<VelaraFile> files = getVelaraFiles();
        executeGenerateVelaraTask(new VelaraGenerateData(getPlace().equals(Constant.PLACE_LOCAL) ? VelaraGenerateStateType.local : VelaraGenerateStateType.cloud, VelaraUtility.getEngineType(), files));
    }

// Wait Dialog

    /**
     * Displays a dialog to wait until the output was received.
     * @return The displayed dialog.
     */
    protected Dialog createPleaseWaitDialog(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.dialog_wait, null);
        ProgressBar progressBar = view.findViewById(R.id.pbProgress);
        // The progress bar is determinate so download progress can be set on it. The dialog cannot
        // be cancelled, so callers must close it.
        progressBar.setIndeterminate(false);
        TextView tvProgress = view.findViewById(R.id.tvProgress);
        tvProgress.setText(context.getString(R.string.downloadPleaseWait));
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(view);
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

// Download File Functions

    /**
     * This file downloads the LaTeX file and executes the view pdf action
     * if it was downloaded successfully.
     * @param fileToDownload The file to download.
     */
    private void downloadAndDisplayLatexPdf(final File fileToDownload, long filesize) {

        // Dialog to notify the user that a download process is running.
        Context context = getContext();
        if (context == null) {
            logger.error("[downloadAndDisplayPdf] Context not available.");
            return;
        }
        final Dialog dialog = createPleaseWaitDialog(context);
        final ProgressBar progressBar = dialog.findViewById(R.id.pbProgress);

        FileDownloader downloader = new FileDownloader(context);
        // The download runs on the single background thread, one after another with other
        // background work. UI updates go through the main-looper handler.
        executorService.execute(() -> {
            downloader.addObserver((o, arg) -> {
                // The observer's argument is parsed as an integer progress value. It is shown only
                // when the file size is known.
                int progress = Integer.parseInt(arg.toString());

                // The file size is optional, but it shall be displayed if available.
                if (filesize > 0) {
                    handler.post(() -> progressBar.setProgress(progress));
                }
            });
            try {
                // The URL is built from the server address, the place's document path and lastPDF
                // from the last successful build.
                String urlToDownload = Constant.SERVER_ADDRESS + VelaraUtility.getDocumentPath(getPlace()) + File.separator + lastPDF;
                // Use the last generated PDF filename.
                downloader.download(urlToDownload, fileToDownload, filesize);
                handler.post(() -> {
                    closeDialog(dialog);
                    displayPdf(fileToDownload);
                });
            } catch (Exception ignore) {
                handler.post(() -> {
                    closeDialog(dialog);
                    showToast(getString(R.string.errorNoInternetConnection));
                });
            }
        });
    }

    /**
     * This file downloads the Octave plot results if available.
     * @param result The result to download if needed
     *                     to display the Octave results.
     */
    private void downloadAndDisplayOctavePlots(final VelaraGenerateResult result) {
        Activity activity = getActivity();
        if (activity == null) {
            logger.error("[downloadAndDisplayOctavePlots] Context not available.");
            return;
        }
        // Dialog to notify the user that a download process is running.
        final Dialog dialog = createPleaseWaitDialog(activity);
        final ProgressBar progressBar = dialog.findViewById(R.id.pbProgress);
        // Get temp folder to store downloaded zip file to read the files from.
        final File tempPlotsFolder = VelaraUtility.getTempFolder();
        if (tempPlotsFolder == null) {
            closeDialog(dialog);
            return;
        }
        // Download and unzip the files (e.g. PNG) in the zip file.
        if (!result.fileNames.isEmpty()) {

            final VelaraDownloadTask task = new VelaraDownloadTask(activity, progressBar);
            // A random UUID file name keeps repeated downloads in the temp folder from colliding.
            File fileToStore = new File(tempPlotsFolder.getAbsolutePath() + File.separator + UUID.randomUUID() + Constant.SUFFIX_ZIP);
            task.download(fileToStore, result.zipFileName, getPlace(), result.zipFileSizeInBytes, (success) -> {
                // Process result: Update the output container
                if (success) {
                    Zipper zipper = new Zipper();
                    // The archive is unpacked before the UI update is posted, so the images exist
                    // when the output is rendered.
                    zipper.unzipFile(fileToStore);
                    handler.post(() -> updateResultUi(tempPlotsFolder, result, dialog, activity));
                } else {
                    handler.post(() -> {
                        closeDialog(dialog);
                        showToast(getString(R.string.errorNoInternetConnection));
                    });
                }
            });
        } else {
            // Update the result UI without downloaded files.
            updateResultUi(tempPlotsFolder, result, dialog, activity);
        }
    }

    /**
     * This method updates the result UI.
     * @param tempPlotsFolder The temporary plots folder.
     * @param result The output result.
     * @param dialog A dialog to close.
     * @param activity The activity to update.
     */
    private void updateResultUi(File tempPlotsFolder, VelaraGenerateResult result, Dialog dialog, Activity activity) {
        // Close the dialog.
        closeDialog(dialog);
        // Show the data in image views.
        LinearLayout container = activity.findViewById(R.id.llOutput);
        // Get the height to scale the image according to the available height.
        View vwRight = activity.findViewById(R.id.vwRight);
        // The preview pane's current size is used to scale the output images.
        int displayHeight = vwRight.getHeight();
        int displayWidth = vwRight.getWidth();
        // Update the output container
        ViewOutputUtility.displayOutputOctave(tempPlotsFolder.getAbsolutePath(), result.output, container, activity, displayHeight, displayWidth);
        activity.findViewById(R.id.llOutputContainer).setVisibility(View.VISIBLE);
        // Display downloadable files if existent.
        displayOutputFiles(result, activity);
        // Start the result activity if needed in case the editor is in portrait mode.
        displayOutputActivity(result, activity);
    }

    /**
     * Closes the dialog safely.
     * @param dialog The dialog to close.
     */
    private void closeDialog(Dialog dialog) {
        if (dialog == null) {
            return;
        }
        // dismiss can throw once the dialog's window is gone. The error is only logged.
        try {
            dialog.dismiss();
        } catch (Exception exception) {
            logger.error(exception, "[closeDialog] Could not close dialog");
        }
    }

// Open output file

    /**
     * This method displays the PDF in a PDF view.
     * @param file The PDF file to display.
     */
    private void displayPdf(File file) {
        try {
            // Activity exists if this dialog can be displayed (i.e. UI thread).
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            // Hide "Generate PDF" label that overlays the PDF viewer.
            activity.findViewById(R.id.llNotSetView).setVisibility(View.GONE);
            PDFViewer pdfViewer = activity.findViewById(R.id.pdfViewer);
            pdfViewer.setPdf(file);
            // Set PDF viewer visible.
            pdfViewer.setVisibility(View.VISIBLE);
            // We are only in portrait orientation...
            if (activity.findViewById(R.id.vwRight).getVisibility() == View.GONE) {
                // Try to open PDF with default system app if existing.
                FileOpener.Status status = FileOpener.openPdf(activity, file);
                if (status == FileOpener.Status.NoPdfAppFound) {
                    // Use internal PDF viewer if no PDF reader app is installed.
                    Bundle extra = new Bundle();
                    // File implements Serializable, so it can travel as an extra to
                    // PDFViewerActivity.
                    extra.putSerializable("pdfFile", file);
                    Intent intent = new Intent(activity, PDFViewerActivity.class);
                    intent.putExtras(extra);
                    startActivity(intent);
                }
            }
        } catch (Exception exception) {
            logger.error(exception, "[initPdfViewer] Could not init PDF viewer.");
        }
    }

    /**
     * This method displays the output result item.
     * @param result The result.
     */
    protected void displayVelaraOutput(VelaraGenerateResult result) {
        try {
            // The activity can be null if the task takes very long to complete or the user switched
            // to another application.
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            // Hide "Generate" label that overlays the output view.
            activity.findViewById(R.id.llNotSetView).setVisibility(View.GONE);
            LinearLayout container = activity.findViewById(R.id.llOutput);
            // Octave: Download the plots and update the output container
            if (VelaraUtility.getEngineType() == VelaraGenerateEngineType.octave) {
                downloadAndDisplayOctavePlots(result);
            } else {
                ViewOutputUtility.displayOutput(result.output, container, activity); // Render the data into the container.
                activity.findViewById(R.id.llOutputContainer).setVisibility(View.VISIBLE);
                displayOutputFiles(result, activity);
                // Start the result activity if needed in case the editor is in portrait mode.
                displayOutputActivity(result, activity);
            }
        } catch (Exception exception) {
            logger.error(exception, "[displayResult] Could not display result.");
        }
    }

    /**
     * The file list is shown only when the result names files. Otherwise the section is hidden.
     */
    private void displayOutputFiles(VelaraGenerateResult result, Activity activity) {
        if (!result.fileNames.isEmpty()) {
            activity.findViewById(R.id.llOutputFiles).setVisibility(View.VISIBLE);
            OutputFileSelector outputFileSelector = activity.findViewById(R.id.outputFileSelector);
            outputFileSelector.setFiles(result.fileNames, result.zipFileName, result.zipFileSizeInBytes, getPlace());
        } else {
            activity.findViewById(R.id.llOutputFiles).setVisibility(View.GONE);
        }
    }

    /**
     * Starts the output activity when no preview is shown. Only for Velara.
     */
    private void displayOutputActivity(VelaraGenerateResult result, Activity activity) {
        // Only display activity when the preview on the right side is hidden.
        if (activity.findViewById(R.id.vwRight).getVisibility() == View.GONE) {
            Bundle extra = new Bundle();
            extra.putString("place", getPlace());
            extra.putString("output", SERIALIZER.toJson(result));
            Intent intent = new Intent(activity, ViewOutputActivity.class);
            intent.putExtras(extra);
            try {
                // A failure to start the activity is caught, logged and reported with a toast.
                startActivity(intent);
            } catch (RuntimeException runtimeException) {
                logger.error(runtimeException, "[displayResult] Could not start activity.");
                Toast.makeText(activity, R.string.errorNoInternetConnection, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private boolean hasRequiredPermissions() {
        // Check for required permissions (INTERNET and ACCESS_NETWORK_STATE).
        int hasInternetPermission = ContextCompat.checkSelfPermission(VelaraApplication.getAppContext(), Manifest.permission.INTERNET);
        int hasNetworkStatePermission = ContextCompat.checkSelfPermission(VelaraApplication.getAppContext(), Manifest.permission.ACCESS_NETWORK_STATE);
        // Both INTERNET and ACCESS_NETWORK_STATE must be granted.
        return (hasInternetPermission == PackageManager.PERMISSION_GRANTED && hasNetworkStatePermission == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Shows the manage file folder dialog.
     */
    public void showManageFileFolderDialog() {
        DialogFragment newFragment = new DialogManageFileFolder();
        newFragment.show(getParentFragmentManager(), "DialogManageFileFolder");
    }

    /**
     * Calls an intent for all types of files.
     **/
    public void showSystemFileDialog() {
        // The selected URI comes back to the RESULT_OK branch of activityLauncher.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        activityLauncher.launch(intent);
    }

    public String getDocumentNameFull(String filename) {
        // For local projects, the project path, Constant.CHARACTER_SEPARATOR and the relative name
        // are joined. This requires the current project to be a LocalProject. Other places return
        // the name unchanged.
        if (getPlace().equals(Constant.PLACE_LOCAL)) {
            return ((LocalProject)getCurrentProject()).getPath().getAbsolutePath() + Constant.CHARACTER_SEPARATOR + filename;
        }
        return filename;
    }

    private String getDocumentNameShort() {
        ProjectBase project = getCurrentProject();

            // The inverse of getDocumentNameFull: path "/d/p" with document "/d/p/ch/intro.tex"
            // gives "ch/intro.tex". If that fails, only the bare file name is returned.
            // currentDocument must not be null.
            if (project instanceof LocalProject) {
                try {
                    LocalProject localProject = (LocalProject)project;
                    return new File(currentDocument.getName()).getAbsolutePath().substring(localProject.getPath().getAbsolutePath().length() + 1);
                } catch (Exception exception) {
                    return new File(currentDocument.getName()).getName();
                }
            } else {
                return currentDocument.getName();
            }
    }

// Check changes

    /**
     * This function checks if the text in the editor was changed.
     *
     * @return true if the text was changed; false otherwise.
     */
    public boolean isTextChanged() {
        View view = getView();
        if (view == null) {
            // Without a view there is no editor, so this reports no change.
            return false;
        }
        DorberixEditor text = view.findViewById(R.id.mainTextArea);
        return text.isTextChanged();
    }

    protected abstract void generatePre();

    /**
     * Callers start with an empty folder name and depth 0. Found files are added to resourceFiles.
     */
    protected abstract void getResourceFiles(File path, String folder, Vector<UploadFileInformation> resourceFiles, int depth);

    protected abstract BaseAsyncTask<GeneratePdfData, GeneratePdfResult> getGenerateLatexTask();

    public abstract void addDocument(String folderName, String fileName);

    public abstract void removeDocument(String name);

    protected abstract void save();

    public abstract void renameFile(SelectedRenameFileInfo selectedRenameFileInfo);

    public abstract void moveFile(SelectedFolderInfo selectedFolderInfo);

    protected abstract void handleFileSelect(String filename, final byte[] buffer);

    /**
     * Compared against Constant.PLACE_LOCAL and Constant.PLACE_REMOTE. It is also part of the
     * preference keys and the output paths.
     */
    protected abstract String getPlace();
}
