/*
 * Lets the user pick a destination folder for a document from a folder tree passed in as JSON,
 * optionally adding new folders, and hands the chosen path to the editor fragment's moveFile.
 * createInstance packs the file id, the file name and the tree JSON into the arguments.
 * onCreateView parses the tree, links the parent references and chooses a starting folder.
 * setFolderInfo then draws that folder's children plus a ".." entry. The selection is kept as the
 * folder's unique id in selectedFolderId, which survives recreation through the saved state. The
 * path shown in tvParentPath is what Move sends.
 */
package dorberix.verbtex.frontend.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.gson.Gson;

import java.util.Stack;
import java.util.UUID;

import dorberix.verbtex.R;
import dorberix.verbtex.VelaraApplication;
import dorberix.verbtex.common.utility.AppFile;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.DocumentUtility;
import dorberix.verbtex.common.utility.FolderInfo;
import dorberix.verbtex.common.utility.StringUtility;
import dorberix.verbtex.domain.SelectedFolderInfo;
import dorberix.verbtex.frontend.fragment.EditorFragment;

public class DialogMoveDocument extends DialogFragmentBase {
    private final String KEY_SELECTED_FOLDER_ID = "KEY_SELECTED_FOLDER_ID";
    /**
     * This is null until a folder is shown; every setFolderInfo call overwrites it.
     */
    private UUID selectedFolderId = null;

    /**
     * The argument keys written here must match the ones read in onCreateView.
     */
    public static DialogMoveDocument createInstance(long fromFileId, String fromFileName, String folderInfoJson) {
        DialogMoveDocument f = new DialogMoveDocument();
        Bundle args = new Bundle();
        args.putLong("fromFileId", fromFileId);
        args.putString("fromFileName", fromFileName);
        args.putString("folderInfo", folderInfoJson);
        f.setArguments(args);

        return f;
    }

    public DialogMoveDocument() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The id is saved as its string form and parsed back here, in onCreate, so it is available
        // before onCreateView chooses the starting folder.
        if(savedInstanceState != null && savedInstanceState.containsKey(KEY_SELECTED_FOLDER_ID)) {
            this.selectedFolderId = UUID.fromString(savedInstanceState.getString(KEY_SELECTED_FOLDER_ID));
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is written when no folder is selected, which is the case the containsKey check
        // in onCreate detects.
        if(this.selectedFolderId != null)
            outState.putString(KEY_SELECTED_FOLDER_ID, this.selectedFolderId.toString());
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialog_move_document, container);
        EditorFragment editorFragment = getEditorFragment();
        view.findViewById(R.id.btnShowCreateFolder).setOnClickListener(e -> {
            view.findViewById(R.id.llCreateFolder).setVisibility(View.VISIBLE);
            view.findViewById(R.id.btnShowCreateFolder).setVisibility(View.GONE);
            ((EditText)view.findViewById(R.id.etFolderName)).requestFocus();
        });

        view.findViewById(R.id.btnCancel).setOnClickListener(e -> {
            dismiss();
        });

        // Without an app directory the view returns with only the create-folder and cancel
        // handlers wired, so the folder list is empty and Move has no handler.
        if(AppFile.getAppDir(VelaraApplication.getAppContext()) == null) {
            return view;
        }

        final long fromFileId;
        final String fromFileName;
        FolderInfo rootFolder = new FolderInfo("");
        Bundle bundle = getArguments();
        if(bundle != null) {
            fromFileId = bundle.getLong("fromFileId");
            fromFileName = bundle.getString("fromFileName");
            String data = bundle.getString("folderInfo");
            rootFolder = new Gson().fromJson(data, FolderInfo.class);
            // Parent references are set from the children lists; the path building and the ".."
            // entry in setFolderInfo walk these references upward.
            setParentNodes(rootFolder);
        } else {
            // Without arguments, the tree is a single empty root, and the file id and name are
            // placeholders.
            fromFileId = -1;
            fromFileName = Constant.CHARACTER_EMPTY;
        }
        // A selection restored from saved state wins; otherwise the file's folder is opened.
        // Falls back to the root when the file's folder path matches no node in the tree.
        FolderInfo currentFolderInfo = this.selectedFolderId != null ? findFolderById(rootFolder) : null;
        if(currentFolderInfo == null)
            currentFolderInfo = findNode(rootFolder, "",DocumentUtility.getPath(fromFileName));
        if(currentFolderInfo == null)
            currentFolderInfo = rootFolder;
        setFolderInfo(currentFolderInfo, view, inflater, container);
        // Lambdas may only capture effectively final locals, and rootFolder is reassigned above,
        // so this final copy is what the create-folder handler uses.
        final FolderInfo rootFolderInfo = rootFolder;

        view.findViewById(R.id.btnMove).setOnClickListener(e -> {
            if(editorFragment != null) {
                TextView tvParentPath = view.findViewById(R.id.tvParentPath);
                // The destination is whatever text tvParentPath shows: the separator alone for the
                // root, otherwise the names from the root down joined by the separator.
                editorFragment.moveFile(new SelectedFolderInfo(fromFileId, fromFileName, tvParentPath.getText().toString()));
            }
            dismiss();
        });

        view.findViewById(R.id.ivAcceptCreateFolder).setOnClickListener(e -> {
            view.findViewById(R.id.llCreateFolder).setVisibility(View.GONE);
            view.findViewById(R.id.btnShowCreateFolder).setVisibility(View.VISIBLE);

            EditText etFolderName = view.findViewById(R.id.etFolderName);
            String name = StringUtility.trimSlash(etFolderName.getText().toString());
            etFolderName.setText(Constant.CHARACTER_EMPTY);

            FolderInfo curFolderInfo = getCurrentFolderInfo(rootFolderInfo);
            // An empty name or no current folder ends here with no change; the input row has
            // already been hidden and cleared.
            if(curFolderInfo == null || name.isEmpty())
                return;

            // Check if the name already exists, if yes exit early if it does
            for(FolderInfo folderInfo : curFolderInfo.getChildren()) {
                // Names are compared exactly with equals, so a duplicate within the current folder
                // is silently ignored, while a name differing only in case is added.
                if(name.equals(folderInfo.getName())) {
                    return;
                }
            }

            FolderInfo folderInfo = new FolderInfo(name);
            folderInfo.setParent(curFolderInfo);
            curFolderInfo.getChildren().add(folderInfo);
            this.selectedFolderId = folderInfo.getUniqueId();
            // Opening the new folder makes it the selection, so a following Move targets it.
            setFolderInfo(folderInfo, view, inflater, container);
        });

        view.findViewById(R.id.ivCancelCreateFolder).setOnClickListener(e -> {
            view.findViewById(R.id.llCreateFolder).setVisibility(View.GONE);
            view.findViewById(R.id.btnShowCreateFolder).setVisibility(View.VISIBLE);
        });

        return view;
    }

    /**
     * Recurses through the whole tree, so the recursion depth equals the depth of the tree.
     */
    private void setParentNodes(FolderInfo folderInfo) {
        for(FolderInfo child : folderInfo.getChildren()) {
            child.setParent(folderInfo);
            setParentNodes(child);
        }
    }

    /**
     * When nothing is selected, this returns a new empty folder with no parent rather than null.
     */
    private FolderInfo getCurrentFolderInfo(FolderInfo rootFolderInfo) {
        if(selectedFolderId == null)
            return new FolderInfo(Constant.CHARACTER_EMPTY);
        return findFolderById(rootFolderInfo);
    }

    /**
     * A depth-first search that returns the first node whose id equals selectedFolderId, or null
     * if none matches; with a null selection nothing matches.
     */
    private FolderInfo findFolderById(FolderInfo root) {
        if(root.getUniqueId().equals(this.selectedFolderId))
            return root;

        for(FolderInfo child : root.getChildren()) {
            FolderInfo result = findFolderById(child);
            if(result != null)
                return result;
        }

        return null;
    }

    private String normalize(String path) {
        // Strips all trailing slashes; for example, "docs/img//" becomes "docs/img".
        return path.replaceAll("/+$", "");
    }

    private static class Pair {
        FolderInfo node;
        String path;

        Pair(FolderInfo n, String p) { node = n; path = p; }
    }

    /**
     * An iterative depth-first search using an explicit stack. Each node's path is built by
     * joining child names with "/" starting from rootPath, and the first node whose trimmed path
     * equals the trimmed target is returned, or null. For example, with rootPath "" and a child
     * "docs" holding "img", the paths are "docs" and "docs/img", so the target "docs/img/"
     * matches; an empty target matches the root at once.
     */
    public FolderInfo findNode(FolderInfo root, String rootPath, String targetPath) {
        Stack<Pair> stack = new Stack<>();
        stack.push(new Pair(root, normalize(rootPath)));
        String normalizedTarget = normalize(targetPath);

        while (!stack.isEmpty()) {
            Pair cur = stack.pop();
            FolderInfo node = cur.node;
            String currentPath = cur.path;

            if (normalize(currentPath).equals(normalizedTarget)) {
                return node;
            }

            for (FolderInfo child : node.getChildren()) {
                // Children of a node with an empty path get no leading slash, so top-level paths
                // look like "docs" rather than "/docs".
                String nextPath = currentPath.isEmpty()
                        ? normalize(child.getName())
                        : normalize(currentPath + "/" + child.getName());

                stack.push(new Pair(child, nextPath));
            }
        }
        return null;
    }

    private void setFolderInfo(FolderInfo folderInfo, View view, LayoutInflater inflater, ViewGroup container) {
        // Every redraw updates the selection, so the saved state and Move always follow the folder
        // on screen.
        selectedFolderId = folderInfo.getUniqueId();
        TextView tvParentPath = view.findViewById(R.id.tvParentPath);
        LinearLayout llFolderItems = view.findViewById(R.id.llFolderItems);
        // Entries from the previously shown folder are removed before the new ones are added.
        llFolderItems.removeAllViews();

        // The root shows just the separator and gets no ".." entry, since it has no parent to go
        // up to.
        if(folderInfo.getParent() == null) {
            tvParentPath.setText(Constant.CHARACTER_SEPARATOR);
        } else {
            String absolutePath = Constant.CHARACTER_EMPTY;
            FolderInfo tmpDir = folderInfo;
            while(tmpDir != null) {
                // Walking up from the folder, each parent's name is put in front; for example,
                // folder b under a under root r gives "r", separator, "a", separator, "b".
                if(absolutePath.isEmpty())
                    absolutePath = tmpDir.getName();
                else
                    absolutePath = tmpDir.getName() + Constant.CHARACTER_SEPARATOR + absolutePath;
                tmpDir = tmpDir.getParent();
            }
            tvParentPath.setText(absolutePath);

            View folderItem = inflater.inflate(R.layout.widget_folder_item, container);
            folderItem.findViewById(R.id.ivIconUp).setVisibility(View.VISIBLE);
            folderItem.findViewById(R.id.ivIconFolder).setVisibility(View.INVISIBLE);
            // The tag carries the target folder, and the shared click handler reads it back from
            // the clicked view.
            folderItem.setTag(folderInfo.getParent());
            folderItem.setOnClickListener(e -> {
                setFolderInfo((FolderInfo) e.getTag(), view, inflater, container);
            });
            TextView tvName = folderItem.findViewById(R.id.tvName);
            tvName.setText("..");
            llFolderItems.addView(folderItem);
        }

        // Adds one entry per child, in the order of the children list.
        for(FolderInfo child : folderInfo.getChildren()) {
            View folderItem = inflater.inflate(R.layout.widget_folder_item, container);
            folderItem.findViewById(R.id.ivIconUp).setVisibility(View.INVISIBLE);
            folderItem.findViewById(R.id.ivIconFolder).setVisibility(View.VISIBLE);
            folderItem.setTag(child);
            folderItem.setOnClickListener(e -> {
                setFolderInfo((FolderInfo) e.getTag(), view, inflater, container);
            });
            TextView tvName = folderItem.findViewById(R.id.tvName);
            tvName.setText(child.getName());
            llFolderItems.addView(folderItem);
        }
    }

    private EditorFragment getEditorFragment() {
        FragmentManager supportFragmentManager = getParentFragmentManager();
        // This yields null when flRoot is empty or holds a fragment that is not an EditorFragment;
        // the Move handler then skips moveFile and only dismisses.
        Fragment fragment = supportFragmentManager.findFragmentById(R.id.flRoot);
        if (fragment instanceof EditorFragment)
            return (EditorFragment) fragment;
        return null;
    }
}
