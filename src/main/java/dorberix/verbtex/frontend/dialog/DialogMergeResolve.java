/*
 * Builds a dialog that lists the editor fragment's merge-conflict files as radio buttons and
 * offers two ways to resolve the selected one. The server option clears the document and reloads
 * it through GetDocumentContentRemoteTask. The local option keeps the text and adopts the conflict
 * entry's timestamp. The selected index lives in the editor fragment, not here, and both buttons
 * read it back from there. Each resolution removes that entry from the list and dismisses the
 * dialog; if entries remain, the index is reset to 0 and a fresh instance is shown, otherwise the
 * editor fragment is saved.
 */
package dorberix.verbtex.frontend.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;

import dorberix.verbtex.R;
import dorberix.verbtex.backend.Remote;
import dorberix.verbtex.backend.model.MergeConflictData;
import dorberix.verbtex.backend.task.BaseAsyncCallback;
import dorberix.verbtex.backend.task.remote.GetDocumentContentRemoteTask;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.domain.Document;
import dorberix.verbtex.domain.ProjectBase;
import dorberix.verbtex.frontend.fragment.remote.EditorRemoteFragment;

/**
 * A dialog used to resolve merge conflicts.
 * The list of conflicting files is taken from the editor fragment.
 */
public class DialogMergeResolve extends DialogFragmentBase {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Setup dialog settings
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
        builder.setTitle(R.string.resolveMergeConflicts);

        // The scroll view wraps the whole layout so that a long file list and the buttons below it
        // stay reachable on small screens.
        ScrollView scrollView = new ScrollView(requireContext());
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout layout = new LinearLayout(builder.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(layout);

        // The conflict list, the selected index and the project all come from the fragment in the
        // root container, so a recreated dialog rebuilds from that fragment's current state.
        EditorRemoteFragment editorRemoteFragment = this.getEditorFragment();
        final ArrayList<MergeConflictData> mergeConflictData = editorRemoteFragment.getMergeConflictData();

        // Add radio buttons
        RadioGroup rgMergeConflictFiles = new RadioGroup(builder.getContext());
        rgMergeConflictFiles.setOrientation(RadioGroup.VERTICAL);
        // Converts 24dp to pixels for the screen density; for example, at density 3.0 this gives
        // 72 px.
        int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        rgMergeConflictFiles.setPadding(margin, margin, margin, 0);
        for(int i = 0; i < mergeConflictData.size(); i++) {
            RadioButton radioButton = new RadioButton(builder.getContext());
            radioButton.setText(mergeConflictData.get(i).getName());
            // The view id is the list index, so the id that the checked-change listener receives
            // is directly the index into mergeConflictData.
            radioButton.setId(i);
            rgMergeConflictFiles.addView(radioButton);
        }
        // The listener is attached only after this call, so this preselection does not write to
        // the fragment; the fragment's index must already be 0, as it is set before each follow-up
        // instance is shown.
        rgMergeConflictFiles.check(0);
        rgMergeConflictFiles.setOnCheckedChangeListener((radioGroup, i) -> editorRemoteFragment.setCurrentMergeConflictIndex(i));
        layout.addView(rgMergeConflictFiles);

        ProjectBase project = editorRemoteFragment.getCurrentProject();

        // Add button which takes server version
        Button buttonServerVersion = (Button) getActivity().getLayoutInflater().inflate(R.layout.template_button, null);
        buttonServerVersion.setOnClickListener(e -> {
            // The index is captured once, so the removal in the callback targets the same entry
            // even if the selection changes while the download runs.
            final int conflictIndex = editorRemoteFragment.getCurrentMergeConflictIndex();
            long documentId = mergeConflictData.get(conflictIndex).getId();
            final Document document = project.getDocumentById(documentId);

            // Clear the document text and fill it again with the help of GetDocumentContentRemoteTask
            if(document != null)
                document.setText(Constant.CHARACTER_EMPTY);
            // The application context is taken now because the callback can run after this dialog
            // is dismissed and detached, when requireContext would throw.
            final Context appContext = requireContext().getApplicationContext();
            GetDocumentContentRemoteTask getDocumentContentRemoteTask = new GetDocumentContentRemoteTask(Remote.getInstance(getContext()));
            getDocumentContentRemoteTask.start(new Document[]{document}, new BaseAsyncCallback<Void>() {
                @Override
                public void onResult(Void result, Exception failure) {
                    // On failure the entry stays in the list and the dialog stays open, so the
                    // user can retry or choose the local version.
                    if (failure != null)
                        Toast.makeText(appContext, appContext.getString(R.string.errorCouldntLoadDocument), Toast.LENGTH_SHORT).show();
                    else {
                        // Update document info
                        editorRemoteFragment.setDocumentTextById(document.getId(), document.getText());
                        // The visible editor text is replaced only when the resolved document is
                        // the one currently open; otherwise only its stored text changes.
                        if(editorRemoteFragment.getCurrentDocument().getId() == document.getId()) {
                            editorRemoteFragment.setText(document);
                        }
                        mergeConflictData.remove(conflictIndex);
                        dismiss();
                        // For example, with three conflicts, resolving one leaves two, so a new
                        // dialog opens on index 0; resolving the last one leaves zero and triggers
                        // save.
                        if (mergeConflictData.size() > 0) {
                            // More files that need to be resolved - set current index to 0 so that we correctly show the resolve screen
                            editorRemoteFragment.setCurrentMergeConflictIndex(0);
                            // If this dialog is already detached the manager is null, and no
                            // follow-up dialog appears even though the index has been reset.
                            FragmentManager fragmentManager = getFragmentManager();
                            if (fragmentManager == null)
                                return;
                            // A new instance rebuilds the radio list from the shortened list.
                            DialogMergeResolve dialogMergeResolve = new DialogMergeResolve();
                            dialogMergeResolve.show(fragmentManager, "DialogMergeResolve");
                        } else {
                            // We resolved all files so save the fragment with the updated changes
                            editorRemoteFragment.save();
                        }
                    }
                }
            });
        });
        buttonServerVersion.setText(R.string.takeServerVersion);
        // Width wraps content with weight 1, so the two buttons split the leftover row width
        // equally.
        buttonServerVersion.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // Add button which takes local version
        Button buttonLocalVersion = (Button) getActivity().getLayoutInflater().inflate(R.layout.template_button, null);
        buttonLocalVersion.setOnClickListener(e -> {
            // The index is read at click time; the lookup and the later removal run synchronously
            // in this handler, so both use the same entry.
            MergeConflictData mergeConflictFile = mergeConflictData.get(editorRemoteFragment.getCurrentMergeConflictIndex());
            // Do nothing here, as the Document already has the local content - we just need to update the last modified timestamp
            Document document = project.getDocumentById(mergeConflictFile.getId());
            long timestamp = mergeConflictFile.getTimestamp();

            // Update document info
            document.setTimestamp(timestamp);
            mergeConflictData.remove(editorRemoteFragment.getCurrentMergeConflictIndex());
            dismiss();
            if (mergeConflictData.size() > 0) {
                // More files that need to be resolved - set current index to 0 so that we correctly show the resolve screen
                editorRemoteFragment.setCurrentMergeConflictIndex(0);
                FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager == null)
                    return;
                DialogMergeResolve dialogMergeResolve = new DialogMergeResolve();
                dialogMergeResolve.show(fragmentManager, "DialogMergeResolve");
            } else {
                // We resolved all files so save the fragment with the updated changes
                editorRemoteFragment.save();
            }
        });
        buttonLocalVersion.setText(R.string.takeLocalVersion);
        buttonLocalVersion.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // Add option buttons to linear layout
        LinearLayout linearLayoutButtons = new LinearLayout(builder.getContext());
        // The margin variable is reused for an 8dp padding, which is 24 px at density 3.0.
        margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        linearLayoutButtons.setPadding(margin, margin, margin, 0);
        linearLayoutButtons.setOrientation(LinearLayout.HORIZONTAL);
        linearLayoutButtons.addView(buttonServerVersion);
        linearLayoutButtons.addView(buttonLocalVersion);
        layout.addView(linearLayoutButtons);

        builder.setView(scrollView);
        return builder.create();
    }

    /**
     * @return The EditorRemoteFragment instance, or null if none is shown.
     */
    private EditorRemoteFragment getEditorFragment() {
        FragmentManager supportFragmentManager = getParentFragmentManager();
        // This yields null when flRoot is empty and also when it holds a fragment of any other
        // type.
        Fragment fragment = supportFragmentManager.findFragmentById(R.id.flRoot);
        if (fragment instanceof EditorRemoteFragment)
            return (EditorRemoteFragment) fragment;
        return null;
    }
}
