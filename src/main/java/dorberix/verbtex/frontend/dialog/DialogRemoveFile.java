/*
 * Restores the FileModel from its JSON argument, puts its name into the question, and on Yes
 * closes and calls removeFile on the host activity; No only closes.
 */
package dorberix.verbtex.frontend.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;

import dorberix.verbtex.R;
import dorberix.verbtex.domain.FileModel;
import dorberix.verbtex.frontend.local.LocalManageFilesActivity;

/**
 * Confirmation before LocalManageFilesActivity removes the file passed as JSON under "fileModel".
 */
public class DialogRemoveFile extends DialogFragmentBase {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_git_are_you_sure, container);

        // requireArguments throws if the dialog was shown without arguments.
        FileModel fileModel = new Gson().fromJson(requireArguments().getString("fileModel"), FileModel.class);
        ((TextView) view.findViewById(R.id.tvDesc)).setText(getString(R.string.removeFileQuestion, fileModel.getName()));

        // Dismissed before removeFile runs; the host must be a LocalManageFilesActivity or the
        // cast throws.
        view.findViewById(R.id.btnYes).setOnClickListener((v) -> {
            dismiss();
            ((LocalManageFilesActivity) requireActivity()).removeFile(fileModel);
        });

        view.findViewById(R.id.btnNo).setOnClickListener((v) -> dismiss());

        return view;
    }
}
