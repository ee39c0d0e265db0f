/*
 * Binds each FileModel to one TextView row. Rows are recycled through convertView, so getView
 * resets the text, typeface and click handling on every branch instead of trusting what a reused
 * view still holds.
 */
package dorberix.verbtex.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

import dorberix.verbtex.R;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.domain.FileModel;

/**
 * Rows of the manage-files list: section headers (meta) in bold, documents and resources with
 * their folder. A tap on a document or resource goes to the listener. The adapter works on the
 * given list itself.
 */
public class ManageFilesAdapter extends ArrayAdapter<FileModel> {

    public interface IFileClickListener {
        void onFileClick(FileModel fileModel);
    }

    private final IFileClickListener listener;

    public ManageFilesAdapter(Context context, List<FileModel> files, IFileClickListener listener) {
        super(context, R.layout.list_item_manage_files, files);
        this.listener = listener;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // The cast needs the row layout's root view to be a TextView.
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.list_item_manage_files, parent, false));
        FileModel fileModel = getItem(position);

        // Header rows lose any listener left from a recycled file row. setClickable(false) comes
        // after setOnClickListener because setOnClickListener marks the view clickable again.
        if (fileModel.getType() == FileModel.Type.meta) {
            view.setText(fileModel.getName());
            view.setTypeface(null, Typeface.BOLD);
            view.setOnClickListener(null);
            view.setClickable(false);
        } else {
            // A file with no folder shows its bare name. Otherwise the row shows the folder, then
            // Constant.CHARACTER_SEPARATOR, then the name.
            view.setText(fileModel.getFolder() == null ? fileModel.getName()
                    : fileModel.getFolder() + Constant.CHARACTER_SEPARATOR + fileModel.getName());
            view.setTypeface(null, Typeface.NORMAL);
            // The lambda captures this position's model, so a recycled view reports the file it
            // now shows.
            view.setOnClickListener(v -> listener.onFileClick(fileModel));
        }

        return view;
    }
}
