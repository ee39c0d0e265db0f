/*
 * Builds the editor's side drawer, which switches between three panels: a project outline, a list
 * of compile alerts and a search-in-files result list. Icon buttons at the top show one panel at a
 * time and re-tint themselves as selected or unselected. updateContent wires every button and
 * rebuilds two lists: the outline (updateOutline → displayOutline → addOutlineElement →
 * addOutlineFile or addContentOutline) and the alerts, which come from JSON stored in the
 * database. The field currentOutlineType carries the chosen panel across updateContent calls. The
 * shared preference "treeMode" picks file or content view and is re-read on every rebuild. Most
 * list containers are looked up on the hosting Activity, which getActivity finds by unwrapping the
 * Context chain.
 */
package dorberix.verbtex.frontend.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;

import com.google.gson.Gson;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import dorberix.verbnox.utility.Injector;
import dorberix.verbtex.R;
import dorberix.verbtex.VelaraApplication;
import dorberix.verbtex.backend.model.GenerateError;
import dorberix.verbtex.backend.model.GenerateErrorItem;
import dorberix.verbtex.backend.model.GenerateErrorItemUi;
import dorberix.verbtex.backend.task.DataHolder;
import dorberix.verbtex.backend.task.remote.DownloadFileTask;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.AppFile;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.DocumentUtility;
import dorberix.verbtex.common.utility.FolderInfo;
import dorberix.verbtex.common.utility.SearchInFilesContainer;
import dorberix.verbtex.common.utility.SearchInFilesGroup;
import dorberix.verbtex.common.utility.SearchInFilesItem;
import dorberix.verbtex.common.utility.SearchInFilesSelection;
import dorberix.verbtex.common.utility.StringUtility;
import dorberix.verbtex.common.utility.ThemeUtility;
import dorberix.verbtex.common.utility.VelaraUtility;
import dorberix.verbtex.database.DatabaseManager;
import dorberix.verbtex.domain.ProjectBase;
import dorberix.verbtex.frontend.GitActivity;
import dorberix.verbtex.frontend.LogActivity;
import dorberix.verbtex.frontend.LogVerbnoxActivity;
import dorberix.verbtex.frontend.dialog.DialogDocumentHandle;
import dorberix.verbtex.frontend.fragment.EditorFragment;
import dorberix.verbtex.outline.OutlineElement;
import dorberix.verbtex.outline.OutlineManager;
import dorberix.verbtex.outline.OutlineType;

/**
 * A compound view whose children come from R.layout.editor_outline. Outline, alert and search rows
 * are inflated at runtime and added to containers found on the hosting Activity, not on this view.
 */
public class EditorOutline extends ConstraintLayout {

    private static final ILogger logger = LogManager.getLogger();

    /**
     * Panel that updateContent reveals at its end. The panel buttons and
     * setEditorOutlineSectionType update it, so a later updateContent reopens the same panel. It
     * starts as folder.
     */
    private EditorOutlineSectionType currentOutlineType = EditorOutlineSectionType.folder;

    /**
     * Both constructors inflate the same layout. This one is for creation in code; the
     * AttributeSet one is for XML inflation.
     */
    public EditorOutline(@NotNull Context context) {
        super(context);
        init(context);
    }

    public EditorOutline(@NotNull Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(@NotNull Context context) {
        // attachToRoot is true, so the inflated views become children of this layout and
        // findViewById on this view can reach them.
        LayoutInflater.from(context).inflate(R.layout.editor_outline, this, true);
    }

    public void setEditorOutlineSectionType(@NotNull EditorOutlineSectionType editorOutlineSectionType) {
        // Only records the panel; nothing is shown until the next updateContent call reads the
        // field.
        currentOutlineType = editorOutlineSectionType;
    }

    // #region public

    public void updateContent(@NotNull EditorFragment editorFragment, @NotNull ProjectBase project, @NotNull String place) {
        // Without an Activity no listener is wired and no list is rebuilt, so the drawer keeps
        // whatever it showed before.
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Hide 'folder', 'alert' and 'searchInFiles' by default.
        findViewById(R.id.llFolder).setVisibility(GONE);
        findViewById(R.id.llAlert).setVisibility(GONE);
        findViewById(R.id.clSearchInFiles).setVisibility(GONE);

        // Set up buttons.
        final ImageButton btnFolder = findViewById(R.id.btnFolder);
        final ImageButton btnAlert = findViewById(R.id.btnAlert);
        final ImageButton btnSearchInFiles = findViewById(R.id.btnSearch);

        // Set up click handler for buttons.
        unselectOutlineButton(btnAlert, R.attr.btnOutlineAlert);
        unselectOutlineButton(btnFolder, R.attr.btnOutlineFolder);
        unselectOutlineButton(btnSearchInFiles, R.attr.btnOutlineSearch);

        // Each panel button follows the same steps: untint the other two icons, tint its own, show
        // its panel, hide the rest and store the panel in currentOutlineType.
        btnFolder.setOnClickListener(v -> {
            unselectOutlineButton(btnAlert, R.attr.btnOutlineAlert);
            unselectOutlineButton(btnSearchInFiles, R.attr.btnOutlineSearch);

            selectOutlineButton(btnFolder, R.attr.btnOutlineFolder);

            findViewById(R.id.llFolder).setVisibility(VISIBLE);
            findViewById(R.id.llAlert).setVisibility(GONE);
            findViewById(R.id.clSearchInFiles).setVisibility(GONE);

            currentOutlineType = EditorOutlineSectionType.folder;
        });

        // In the VerbTeX build (isVerbTeX true) the alert button opens the alert panel. In any
        // other build it leaves the panels alone and opens the raw log screen instead.
        final OnClickListener showLogOrAction = v -> {
            if (VelaraUtility.isVerbTeX()) {
                unselectOutlineButton(btnFolder, R.attr.btnOutlineFolder);
                unselectOutlineButton(btnSearchInFiles, R.attr.btnOutlineSearch);

                selectOutlineButton(btnAlert, R.attr.btnOutlineAlert);

                findViewById(R.id.llFolder).setVisibility(GONE);
                findViewById(R.id.llAlert).setVisibility(VISIBLE);

                findViewById(R.id.clSearchInFiles).setVisibility(GONE);

                currentOutlineType = EditorOutlineSectionType.alert;
            } else {
                showRawLog(editorFragment, place);
            }
        };

        btnAlert.setOnClickListener(showLogOrAction);

        btnSearchInFiles.setOnClickListener(v -> {
            unselectOutlineButton(btnAlert, R.attr.btnOutlineAlert);
            unselectOutlineButton(btnFolder, R.attr.btnOutlineFolder);

            selectOutlineButton(btnSearchInFiles, R.attr.btnOutlineSearch);

            findViewById(R.id.llFolder).setVisibility(GONE);
            findViewById(R.id.llAlert).setVisibility(GONE);
            findViewById(R.id.clSearchInFiles).setVisibility(VISIBLE);

            currentOutlineType = EditorOutlineSectionType.searchInFiles;
        });

        ImageButton btnGit = findViewById(R.id.btnGit);
        // For remote projects the Git button is hidden and gets no listener; for any other place
        // it opens GitActivity through showGit.
        if (place.equals(Constant.PLACE_REMOTE)) {
            btnGit.setVisibility(GONE);
        } else {
            btnGit.setOnClickListener(v -> showGit(editorFragment, project));
        }

        ImageButton btnSideBySide = findViewById(R.id.btnSideBySide);
        btnSideBySide.setOnClickListener(v -> {
            // The preview's visibility is read from the Activity's vwRight view: GONE means the
            // preview is hidden, so the click shows it, and any other state hides it.
            if (activity.findViewById(R.id.vwRight).getVisibility() == View.GONE) {
                editorFragment.showPreview();
            } else {
                editorFragment.hidePreview();
            }
            // Close drawer.
            editorFragment.closeDrawer();
        });

        Button btnSearchAndReplace = findViewById(R.id.btnSearchAndReplace);
        btnSearchAndReplace.setOnClickListener(v -> {
            editorFragment.toggleToolbarActions();
        });

        // Note the crossed ids: this button (R.id.btnSearchInFiles) runs the search, while the
        // panel button above uses R.id.btnSearch.
        final ImageButton btnSearch = findViewById(R.id.btnSearchInFiles);
        btnSearch.setOnClickListener(v -> {
            updateSearchInFilesOutline(activity, editorFragment, project);
        });

        // Update outline.
        updateOutline(activity, editorFragment, project, place);

        // Update alert.
        updateOutlineAlert(editorFragment);

        // Set section.
        if (currentOutlineType == EditorOutlineSectionType.folder) {
            findViewById(R.id.llFolder).setVisibility(VISIBLE);
            selectOutlineButton(btnFolder, R.attr.btnOutlineFolder);

            Button btnNewTexFile = findViewById(R.id.btnNewTexFile);
            btnNewTexFile.setOnClickListener(v -> editorFragment.showAddDocumentDialog());

            Button btnExistingFile = findViewById(R.id.btnExistingFile);
            btnExistingFile.setOnClickListener(v -> editorFragment.showManageFileFolderDialog());
            btnExistingFile.setVisibility(View.VISIBLE);

            // Reads the same "treeMode" preference that updateOutline and addOutlineElement read,
            // so the label, the list and the row style stay in step.
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(VelaraApplication.getAppContext());
            if (VelaraUtility.isVerbTeX()) {
                findViewById(R.id.btnToggleTreeMode).setVisibility(VISIBLE);

                Button btnToggleTreeMode = findViewById(R.id.btnToggleTreeMode);
                // A missing value counts as "files". Any value other than "files" or "content"
                // leaves the button's label unchanged.
                String mode = sp.getString("treeMode", null);
                if (mode == null || mode.equals("files")) {
                    // Default or files.
                    btnToggleTreeMode.setText(editorFragment.getString(R.string.outlineTreeModeFiles));
                } else if (mode.equals("content")) {
                    // Content.
                    btnToggleTreeMode.setText(editorFragment.getString(R.string.outlineTreeModeContent));
                }
                // Flips the stored mode between "files" and "content", updates the label and
                // rebuilds the outline. apply writes to disk later, but the new value is already
                // visible to the following updateOutline read.
                btnToggleTreeMode.setOnClickListener(v -> {
                    String currentMode = sp.getString("treeMode", null);
                    if (currentMode == null || currentMode.equals("files")) {
                        // Default or files: show 'content'.

                        // Switch mode.
                        currentMode = "content";
                        sp.edit().putString("treeMode", currentMode).apply();

                        // Switch button label.
                        btnToggleTreeMode.setText(editorFragment.getString(R.string.outlineTreeModeContent));

                        // Update outline.
                        updateOutline(activity, editorFragment, project, place);
                    } else if (currentMode.equals("content")) {
                        // Content: show 'files'.

                        // Switch mode.
                        currentMode = "files";
                        sp.edit().putString("treeMode", currentMode).apply();

                        // Switch button label.
                        btnToggleTreeMode.setText(editorFragment.getString(R.string.outlineTreeModeFiles));

                        // Update outline.
                        updateOutline(activity, editorFragment, project, place);
                    }

                    // If the stored mode is neither value, nothing is switched and the old value
                    // is logged.
                    logger.info("Switch to mode: " + currentMode);
                });

                Button btnViewRawLog = findViewById(R.id.btnViewRawLog);
                btnViewRawLog.setOnClickListener(v -> showRawLog(editorFragment, place));

                Button btnClearAllIssues = findViewById(R.id.btnClearAllIssues);
                btnClearAllIssues.setOnClickListener(v -> editorFragment.clearAllIssues());
            } else {
                // Outside the VerbTeX build the tree-mode toggle is hidden, and the raw-log and
                // clear-issues buttons get no listener here.
                findViewById(R.id.btnToggleTreeMode).setVisibility(GONE);
            }
        } else if (currentOutlineType == EditorOutlineSectionType.alert) {
            findViewById(R.id.llAlert).setVisibility(VISIBLE);
            selectOutlineButton(btnAlert, R.attr.btnOutlineAlert);
        } else if (currentOutlineType == EditorOutlineSectionType.searchInFiles) {
            findViewById(R.id.clSearchInFiles).setVisibility(VISIBLE);
            selectOutlineButton(btnSearchInFiles, R.attr.btnOutlineSearch);
        }
    }

    /**
     * Cuts input down to the match plus distance characters on each side and adds a grey "..."
     * where text was dropped. Example: length 100, startIndex 50, endIndex 55, distance 32 gives
     * start 18 and end 88, so both ellipses are added. The +1 keeps one extra character after
     * endIndex. Spans already on input, such as the match highlighting, carry over through
     * subSequence and append.
     */
    public static SpannableString extractAroundIndex(SpannableString input, int startIndex, int endIndex, int distance) {
        int start = Math.max(0, startIndex - distance);
        int end = Math.min(input.length(), endIndex + distance + 1);

        CharSequence substring = input.subSequence(start, end);
        SpannableStringBuilder result = new SpannableStringBuilder();
        int color = Color.parseColor("#999999");

        // The condition is strictly greater than zero: when startIndex - distance is 0 or less,
        // the cut starts at 0 and no leading ellipsis is added.
        if (startIndex - distance > 0) {
            result.append("...");
            // At this point result holds only the "...", so the grey span from 0 to
            // result.length() covers just the ellipsis.
            result.setSpan(new ForegroundColorSpan(color), 0, result.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        result.append(substring);
        if (endIndex + distance + 1 < input.length()) {
            result.append("...");
            // The trailing span covers only the last three characters, the ellipsis just appended.
            result.setSpan(new ForegroundColorSpan(color), result.length() - 3, result.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return new SpannableString(result);
    }

    // #endregion public

    // #region private

    private void updateSearchInFilesOutline(@NotNull Activity activity, @NotNull EditorFragment editorFragment, @NotNull ProjectBase project) {
        // The results are cleared before the empty-query check, so searching with an empty field
        // leaves an empty list.
        LinearLayout llOutlineSearchInFiles = activity.findViewById(R.id.llOutlineSearchInFiles);
        llOutlineSearchInFiles.removeAllViews();

        EditText searchInput = activity.findViewById(R.id.etSearchInFiles);
        // The search text is read from etSearchInFiles. The variable's name does not reflect its
        // content.
        String securityToken = searchInput.getText().toString();
        if (securityToken.isEmpty()) {
            return;
        }

        SearchInFilesContainer results = StringUtility.searchInFiles(securityToken, project);

        // At 500 or more matches a warning row is put at the top; the groups returned are still
        // all listed below it.
        if (results.matchCount >= 500L) {
            @SuppressLint("InflateParams")
            LinearLayout outlineSearchInFilesWarn = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.outline_search_in_files_warn, null);
            llOutlineSearchInFiles.addView(outlineSearchInFilesWarn);
        }

        // Each group is one document: it gets a title row with the short document name, followed
        // by one clickable row per match.
        for (SearchInFilesGroup group : results.group) {

            @SuppressLint("InflateParams")
            LinearLayout outlineSearchInFilesTitle = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.outline_search_in_files_title, null);
            TextView tvOutlineSearchInFilesName = (TextView) outlineSearchInFilesTitle.getChildAt(0);
            tvOutlineSearchInFilesName.setText(DocumentUtility.getDocumentNameShort(group.document, project));
            llOutlineSearchInFiles.addView(outlineSearchInFilesTitle);

            for (SearchInFilesItem item : group.items) {
                @SuppressLint("InflateParams")
                LinearLayout outlineSearchInFilesItem = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.outline_search_in_files_item, null);

                // Add outline tag.
                outlineSearchInFilesItem.setTag(new SearchInFilesSelection(group.document.getName(), item.lineNumber));

                // Add click handler.
                outlineSearchInFilesItem.setOnClickListener(v -> {
                    if ((v.getTag() != null) && (v.getTag() instanceof SearchInFilesSelection)) {
                        SearchInFilesSelection searchInFilesItem = (SearchInFilesSelection) v.getTag();
                        logger.info(String.format(Locale.GERMAN, "Jump to line: %d in file %s", searchInFilesItem.lineNumber, searchInFilesItem.docFile));

                        // The target line is stored for the target document before switching to
                        // it, then the drawer is closed.
                        editorFragment.storeCurrentLine(searchInFilesItem.docFile, searchInFilesItem.lineNumber);
                        editorFragment.switchToDocument(searchInFilesItem.docFile);

                        DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
                        drawerLayout.closeDrawers();
                    } else {
                        logger.info(String.format("Tag of view is not valid: '%s'", v.getTag()));
                    }
                });

                // Highlight match.
                SpannableString spannable = new SpannableString(item.line);

                int color = Color.parseColor("#999999");
                spannable.setSpan(new ForegroundColorSpan(color), 0, item.line.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                TypedValue typedValue = new TypedValue();
                // resolveAttribute follows references (the third argument is true), and
                // typedValue.data is then used directly as a color int.
                activity.getTheme().resolveAttribute(android.R.attr.textColor, typedValue, true);
                int textColor = typedValue.data;

                spannable.setSpan(new StyleSpan(Typeface.BOLD), item.indexFrom, item.indexTo, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan(textColor), item.indexFrom, item.indexTo, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // Extract around index.
                SpannableString extract = extractAroundIndex(spannable, item.indexFrom, item.indexTo, 32);

                // Add line.
                TextView tvOutlineSearchInFilesLine = (TextView) outlineSearchInFilesItem.getChildAt(0);
                tvOutlineSearchInFilesLine.setText(extract);

                // Add outline.
                llOutlineSearchInFiles.addView(outlineSearchInFilesItem);
            }
        }
    }

    /**
     * Clears the outline, writes the project header, then fills the tree in the mode stored in
     * "treeMode". Any other stored value leaves only the header.
     */
    private void updateOutline(@NotNull Activity activity, @NotNull EditorFragment editorFragment, @NotNull ProjectBase project, @NotNull String place) {
        clearOutlineElements();
        setOutlineHeader(project, editorFragment);
        OutlineManager oManager = new OutlineManager(project);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(VelaraApplication.getAppContext());
        String mode = sp.getString("treeMode", null);

        // In files mode createFileOutline returns a flat list. In content mode createDocument
        // returns one root element, which createOutline fills before it is walked recursively.
        if (mode == null || mode.equals("files")) {
            // Default or files: show 'files'.

            List<OutlineElement> rootOutline = oManager.createFileOutline();
            displayOutline(rootOutline, activity, editorFragment, project, place);
        } else if (mode.equals("content")) {
            // Content: show 'content'.

            OutlineElement rootOutline = oManager.createDocument();
            // If createDocument returns null, the outline stays empty apart from the header.
            if (rootOutline != null) {
                List<String> childsOutline = new ArrayList<>();
                oManager.createOutline(rootOutline, childsOutline);
                displayOutline(rootOutline, activity, editorFragment, project, place);
            }
        }
    }

    private void updateOutlineAlert(@NotNull EditorFragment editorFragment) {
        // Clearing first makes the "no alerts" placeholder visible again; it is hidden further
        // down only when at least one error was parsed.
        clearOutlineAlerts();

        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // try-with-resources closes the DatabaseManager. Any exception, including malformed JSON,
        // is logged and leaves the alert list as far as it was built.
        try (DatabaseManager databaseManager = new DatabaseManager(VelaraApplication.getAppContext())) {
            String genericData = databaseManager.getGenericData(1);
            if ((genericData == null) || genericData.isEmpty()) {
                return;
            }

            Gson gson = new Gson();
            // The stored text is parsed as a JSON array of GenerateError. A missing or empty
            // entry, or a null parse result, leaves just the placeholder.
            GenerateError[] generateErrorsRaw = gson.fromJson(genericData, GenerateError[].class);
            if (generateErrorsRaw == null) {
                return;
            }

            if (generateErrorsRaw.length > 0) {
                activity.findViewById(R.id.llOutlineAlertEmpty).setVisibility(GONE);
            }

            // Errors are sorted by file name with nulls first, so the file-less alerts (drawn in
            // orange) come at the top. Entries with the same file keep their stored order.
            GenerateError[] generateErrors = Arrays.stream(generateErrorsRaw)
                    .sorted(Comparator.comparing(
                            GenerateError::getFile, Comparator.nullsFirst(Comparator.naturalOrder())))
                    .collect(Collectors.toList())
                    .toArray(new GenerateError[0]);

            for (GenerateError generateError : generateErrors) {
                addOutlineAlert(generateError, activity, editorFragment);
            }
        } catch (Exception e) {
            logger.error(e, "[updateOutlineAlert] Could not update outline");
        }
    }

    /**
     * The selected tint is color_primary_dark under the light theme and color_primary_light under
     * any other theme.
     */
    private void selectOutlineButton(@NotNull ImageButton button, int attr) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        // Get theme.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(VelaraApplication.getAppContext());
        int theme = ThemeUtility.getAppTheme(sp);

        int color = R.color.color_primary_light;
        if (theme == R.style.AppThemeLight) {
            color = R.color.color_primary_dark;
        }

        TypedValue typedValue = new TypedValue();
        // The attribute is resolved to a drawable resource. If it does not resolve, or the
        // drawable is null, the button keeps its current icon.
        if (getContext().getTheme().resolveAttribute(attr, typedValue, true)) {
            Drawable images = AppCompatResources.getDrawable(context, typedValue.resourceId);

            if (images != null) {
                // mutate gives this button its own copy of the drawable, so tinting it does not
                // change other views sharing the same resource.
                Drawable wrappedDrawable = DrawableCompat.wrap(images).mutate();
                DrawableCompat.setTint(wrappedDrawable, ContextCompat.getColor(context, color));

                // Set new icon.
                button.setImageDrawable(wrappedDrawable);
            }
        }
    }

    private void unselectOutlineButton(@NotNull ImageButton button, int attr) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        // Get theme.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(VelaraApplication.getAppContext());
        int theme = ThemeUtility.getAppTheme(sp);

        // The unselected tint is color_on_primary_light under the light theme and
        // color_on_primary_dark otherwise. Apart from the colors, this method is the same as
        // selectOutlineButton.
        int color = R.color.color_on_primary_dark;
        if (theme == R.style.AppThemeLight) {
            color = R.color.color_on_primary_light;
        }

        TypedValue typedValue = new TypedValue();
        if (getContext().getTheme().resolveAttribute(attr, typedValue, true)) {
            Drawable images = AppCompatResources.getDrawable(context, typedValue.resourceId);

            if (images != null) {
                Drawable wrappedDrawable = DrawableCompat.wrap(images).mutate();
                DrawableCompat.setTint(wrappedDrawable, ContextCompat.getColor(context, color));

                // Set new icon.
                button.setImageDrawable(wrappedDrawable);
            }
        }
    }

    /**
     * Closes the drawer, then opens one of two log screens.
     */
    private void showRawLog(@NotNull EditorFragment fragment, @NotNull String place) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Close drawer.
        DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
        drawerLayout.closeDrawers();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        // LogVerbnoxActivity is used only in the VerbTeX build, for a local project, with
        // "prefIsOfflineCompilationEnabled" on. Every other case starts LogActivity directly.
        if (!VelaraUtility.isVerbTeX() || !place.equals(Constant.PLACE_LOCAL) || !sp.getBoolean("prefIsOfflineCompilationEnabled", false)) {
            // Start a new activity.
            Intent intent = new Intent(activity, LogActivity.class);
            activity.startActivity(intent);
            return;
        }

        Intent intent = new Intent(activity, LogVerbnoxActivity.class);
        // This screen is launched through the fragment's activityLauncher, so its result goes back
        // to the fragment rather than being discarded.
        fragment.activityLauncher.launch(intent);
    }

    /**
     * The project is handed to GitActivity through the injected DataHolder rather than through
     * Intent extras, and it is set before the launch.
     */
    private void showGit(@NotNull EditorFragment fragment, @NotNull ProjectBase project) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Close drawer.
        fragment.closeDrawer();

        // Set project inside data holder.
        DataHolder dataHolder = Injector.inject(DataHolder.class);
        dataHolder.setProject(project);

        // Start a new activity.
        Intent intent = new Intent(activity, GitActivity.class);
        fragment.activityLauncher.launch(intent);
    }

    private void clearOutlineElements() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // The outline container is looked up on the Activity; if it is not found, nothing is
        // cleared.
        LinearLayout llOutline = activity.findViewById(R.id.outline);
        if (llOutline != null) {
            llOutline.removeAllViews();
        }
    }

    private void clearOutlineAlerts() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        LinearLayout llOutlineAlerts = activity.findViewById(R.id.llOutlineAlert);
        if (llOutlineAlerts != null) {
            llOutlineAlerts.removeAllViews();
        }

        // The empty placeholder is shown on every clear; updateOutlineAlert hides it again when
        // errors exist.
        activity.findViewById(R.id.llOutlineAlertEmpty).setVisibility(VISIBLE);
    }

    /**
     * Re-reads "treeMode" for every element, so rows match the mode the list was built in only if
     * the preference does not change during the build.
     */
    private void addOutlineElement(@NotNull OutlineElement outlineElement, @NotNull EditorFragment fragment, @NotNull ProjectBase project, @NotNull String place) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        String mode = sp.getString("treeMode", null);
        if (mode == null || mode.equals("files")) {
            // Default or files: show 'files'.
            addOutlineFile(outlineElement, activity, fragment, project, place, VelaraUtility.isDeletable(outlineElement.getDocument(), project, place));
        } else if (mode.equals("content")) {
            // Content: show 'content'.
            addContentOutline(outlineElement, activity, fragment);
        }
    }

    /**
     * Adds one file row. Clicking it opens the document in the editor or, for other files, opens
     * it externally; remote files are downloaded first. The row's second child opens the document
     * handling dialog.
     */
    private void addOutlineFile(
            @NotNull OutlineElement outlineElement, @NotNull Activity activity, @NotNull EditorFragment fragment,
            @NotNull ProjectBase project, @NotNull String place, boolean deletable) {
        LinearLayout llOutline = activity.findViewById(R.id.outline);

        @SuppressLint("InflateParams")
        LinearLayout llOutlineElement = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.outline_file, null);

        // Add outline tag.
        llOutlineElement.setTag(outlineElement);

        // Add click handler.
        llOutlineElement.setOnClickListener(v -> {
            if ((v.getTag() != null) && (v.getTag() instanceof OutlineElement)) {
                OutlineElement outline = (OutlineElement) v.getTag();

                // For local projects, editable documents open inside the editor and other files
                // are opened through the file system.
                if (place.equals(Constant.PLACE_LOCAL)) {
                    // Editor.
                    if (VelaraUtility.isDocumentEditable(outline.getDocument().getName())) {
                        // Jump within editor.
                        fragment.storeCurrentLine(fragment.getCurrentDocument().getName(), 0);
                        fragment.switchToDocument(outline.getDocument().getName());
                    } else {
                        // Open outside of editor.
                        ViewUtility.openFileSystem(new File(outline.getDocument().getName()), activity);
                    }
                } else {
                    // Viewer.
                    if (VelaraUtility.isDocumentFile(outline.getDocument())) {
                        // Jump within editor.
                        fragment.storeCurrentLine(fragment.getCurrentDocument().getName(), 0);
                        fragment.switchToDocument(outline.getDocument().getName());
                    } else {
                        // Open outside of viewer.
                        DownloadFileTask downloadFileTask = new DownloadFileTask(activity);
                        File downloadFile = AppFile.getAppDir(VelaraApplication.getAppContext());
                        if (downloadFile == null) {
                            logger.error("[addOutlineFile] No app dir found. Do nothing.");
                            // Without an app directory the click does nothing at all, not even
                            // closing the drawer.
                            return;
                        }
                        downloadFile = new File(downloadFile.getAbsolutePath() + File.separator + Constant.PLACE_TEMP + File.separator + DocumentUtility.getFileName(outline.getDocument().getName()));
                        File folder = downloadFile.getParentFile();
                        if (folder != null) {
                            //noinspection ResultOfMethodCallIgnored
                            folder.mkdirs();
                        }

                        // File already exists.
                        if (downloadFile.exists()) {
                            // An existing copy is deleted so the download writes a fresh file.
                            downloadFile.delete();
                        }

                        // A separate final reference is needed because the lambda below captures
                        // it.
                        File finalDownloadFile = downloadFile;
                        fragment.showDialog(R.string.downloadPleaseWait);
                        downloadFileTask.download(outline.getDocument().getId(), finalDownloadFile, success -> {
                            // The wait dialog is dismissed whatever the outcome; the file is
                            // opened only on success, and that step is posted to the UI thread.
                            fragment.dismissDialog();

                            if (success) {
                                activity.runOnUiThread(() -> ViewUtility.openFileSystem(finalDownloadFile, activity));
                            }
                        });
                    }
                }

                // Close drawer.
                DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
                drawerLayout.closeDrawers();
            } else {
                logger.info(String.format("[addOutlineFile] Tag of view is not valid: '%s'", v.getTag()));
            }
        });

        // Add text.
        String documentName = DocumentUtility.getDocumentNameShort(outlineElement.getDocument(), project);
        TextView tvOutlineElement = (TextView) llOutlineElement.getChildAt(0);
        tvOutlineElement.setText(documentName);

        // Mark modified file.
        if (outlineElement.getDocument().isModified()) {
            // Modified documents are shown in italic; any other row is reset to normal style.
            tvOutlineElement.setTypeface(null, Typeface.ITALIC);
        } else {
            tvOutlineElement.setTypeface(null, Typeface.NORMAL);
        }

        // Add click handler for settings.
        View btnOutlineSettings = llOutlineElement.getChildAt(1);
        btnOutlineSettings.setOnClickListener(v -> {
            // The dialog receives a folder tree built from the short names of every document in
            // the project, plus the deletable flag captured when the row was built.
            FolderInfo root = StringUtility.buildFolderTree(project.getDocuments().stream().map(d -> DocumentUtility.getDocumentNameShort(d, project)).collect(Collectors.toList()));
            DialogDocumentHandle.createInstance((deletable), outlineElement.getDocument(), project, root).show(fragment.getParentFragmentManager(), "DialogDocumentHandle");
        });

        // Add outline.
        llOutline.addView(llOutlineElement);
    }

    /**
     * For an error that names a file, adds a file header row, then one row per item whose type is
     * not info. Items without a file get no click handler, no visible line number and orange text.
     */
    private void addOutlineAlert(@NotNull GenerateError generateError, @NotNull Activity activity, @NotNull EditorFragment fragment) {
        LinearLayout llOutlineAlerts = activity.findViewById(R.id.llOutlineAlert);

        if (generateError.getFile() != null) {
            @SuppressLint("InflateParams")
            LinearLayout llOutlineAlert = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.outline_alert_file, null);

            // Add file name.
            TextView tvOutlineAlertFile = (TextView) llOutlineAlert.getChildAt(0);
            tvOutlineAlertFile.setText(generateError.getFile());

            llOutlineAlerts.addView(llOutlineAlert);
        }

        for (GenerateErrorItem item : generateError.getItems()) {
            if (item.getType() == GenerateErrorItem.Type.info) {
                continue;
            }

            @SuppressLint("InflateParams")
            LinearLayout llOutlineAlert = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.outline_alert_error, null);

            // Add outline tag.
            llOutlineAlert.setTag(new GenerateErrorItemUi(generateError.getFile(), item.getLineNumber()));

            // Add click handler to jump to position.
            if (generateError.getFile() != null) {
                llOutlineAlert.setOnClickListener(v -> {
                    Object tag = v.getTag();
                    if (tag instanceof GenerateErrorItemUi) {
                        GenerateErrorItemUi error = (GenerateErrorItemUi) tag;

                        // Jump to specific line.
                        fragment.storeCurrentLine(fragment.getCurrentDocument().getName(), 0);
                        fragment.switchToDocument(fragment.getDocumentNameFull(error.getFile()));
                        fragment.switchToLine(error.getLineNumber());

                        // Close drawer.
                        fragment.closeDrawer();
                    }
                });
            }

            // Add line number.
            TextView tvOutlineAlert = (TextView) llOutlineAlert.getChildAt(0);
            if (generateError.getFile() == null) {
                tvOutlineAlert.setVisibility(GONE);
            }

            // Add error message.
            TextView tvOutlineAlertError = (TextView) llOutlineAlert.getChildAt(1);

            // The line text is filled even when the view was hidden above; this keeps the row
            // layout the same for both cases.
            tvOutlineAlert.setText(String.format(activity.getString(R.string.outlineAlertLine), item.getLineNumber()));
            tvOutlineAlertError.setText(String.format(activity.getString(R.string.outlineAlertError), String.join(", ", item.getMessages())));

            if (generateError.getFile() == null) {
                tvOutlineAlert.setTextColor(Color.rgb(255, 127, 0));
                tvOutlineAlertError.setTextColor(Color.rgb(255, 127, 0));
            }

            // Add outline.
            llOutlineAlerts.addView(llOutlineAlert);
        }
    }

    /**
     * Content rows skip elements of type None or with null or empty text. Their children are still
     * visited, because the recursion lives in displayOutline.
     */
    private void addContentOutline(@NotNull OutlineElement outlineElement, @NotNull Activity activity, @NotNull EditorFragment fragment) {
        if (outlineElement.getType() == OutlineType.None || outlineElement.getText() == null || outlineElement.getText().isEmpty()) {
            return;
        }

        LinearLayout llOutline = activity.findViewById(R.id.outline);

        @SuppressLint("InflateParams")
        LinearLayout llOutlineElement = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.outline_element, null);

        // Add outline tag.
        llOutlineElement.setTag(outlineElement);

        // Add click handler.
        llOutlineElement.setOnClickListener(v -> {
            if ((v.getTag() != null) && (v.getTag() instanceof OutlineElement)) {
                OutlineElement outline = (OutlineElement) v.getTag();
                logger.info(String.format(Locale.GERMAN, "Jump to line: %d in file %s", outline.getLineNumber(), outline.getFile()));

                fragment.storeCurrentLine(outline.getFile(), outline.getLineNumber());
                fragment.switchToDocument(outline.getFile()); // Jump within editor.

                DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
                drawerLayout.closeDrawers();
            } else {
                logger.info(String.format("Tag of view is not valid: '%s'", v.getTag()));
            }
        });

        // Add text.
        TextView tvOutlineElement = (TextView) llOutlineElement.getChildAt(0);
        tvOutlineElement.setText(outlineElement.getText());

        // Add type.
        TextView tvOutlineElementType = (TextView) llOutlineElement.getChildAt(1);
        // The type label is the enum name in lower case, using the default locale.
        String type = outlineElement.getType().toString().toLowerCase();
        tvOutlineElementType.setText(type);

        // Add padding for sub-section.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        llOutlineElement.setPadding(
                padding * outlineElement.getLevel(),
                llOutlineElement.getPaddingTop(),
                llOutlineElement.getPaddingRight(),
                llOutlineElement.getPaddingBottom()
        );

        // Add outline.
        llOutline.addView(llOutlineElement);
    }

    /**
     * Walks the tree depth-first, adding each element before its children, so rows appear in
     * document order with deeper sections indented.
     */
    private void displayOutline(
            @NotNull OutlineElement root, @NotNull Activity activity, @NotNull EditorFragment fragment,
            @NotNull ProjectBase project, @NotNull String place) {
        // Add entry if required.
        addOutlineElement(root, fragment, project, place);

        for (OutlineElement e : root.getChildren()) {
            displayOutline(e, activity, fragment, project, place);
        }
    }

    /**
     * Two passes over the flat list: first document files, then a "Resources" header, then
     * resource files. The header is added even when no resource follows, and an element that
     * matches neither check gets no row.
     */
    private void displayOutline(
            @NotNull List<OutlineElement> outline, @NotNull Activity activity, @NotNull EditorFragment fragment,
            @NotNull ProjectBase project, @NotNull String place) {
        // Add document files first.
        for (OutlineElement outlineElement : outline) {
            if (VelaraUtility.isDocumentFile(outlineElement.getDocument())) {
                addOutlineElement(outlineElement, fragment, project, place);
            }
        }

        // Add resources.
        addOutlineResource(activity, fragment);

        for (OutlineElement outlineElement : outline) {
            if (VelaraUtility.isDocumentResource(outlineElement.getDocument())) {
                addOutlineElement(outlineElement, fragment, project, place);
            }
        }
    }

    private void setOutlineHeader(@NotNull ProjectBase project, @NotNull EditorFragment fragment) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        TextView outlineProjectText = activity.findViewById(R.id.tvOutlineProjectName);
        // The project name is put into the outlineHeaderTemplate string resource.
        String headerText = String.format(fragment.getString(R.string.outlineHeaderTemplate), project.getName());
        outlineProjectText.setText(headerText);
    }

    private void addOutlineResource(@NotNull Activity activity, @NotNull EditorFragment fragment) {
        LinearLayout llOutline = activity.findViewById(R.id.outline);

        @SuppressLint("InflateParams")
        LinearLayout llOutlineHeader = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.outline_header, null);
        TextView tvResource = (TextView) llOutlineHeader.getChildAt(0);
        tvResource.setText(fragment.getString(R.string.outlineResources));

        // The header is added only if the outline container exists on the Activity.
        if (llOutline != null) {
            llOutline.addView(llOutlineHeader);
        }
    }

    /**
     * Walks down the ContextWrapper chain until it meets an Activity. It returns null when the
     * chain holds none, and every caller then stops early.
     */
    private @Nullable
    Activity getActivity() {
        Context context = getContext();
        if (context == null) {
            return null;
        }

        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }

        return null;
    }

    // #endregion private
}
