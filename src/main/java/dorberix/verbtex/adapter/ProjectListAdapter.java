package dorberix.verbtex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.Vector;

import dorberix.verbtex.R;
import dorberix.verbtex.domain.ProjectBase;

/**
 * Rows of the project lists. The adapter works on the given vector itself, so add, remove and
 * sort on the adapter change that list.
 */
public class ProjectListAdapter extends ArrayAdapter<ProjectBase> {

    public ProjectListAdapter(Context context, Vector<ProjectBase> projects) {
        super(context, R.layout.list_item_project, projects);
    }

    /**
     * Shows the project's display name (cloud projects add their sharing state), marks git
     * projects, and dims projects that cannot be opened.
     */
    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.list_item_project, parent, false);
        ProjectBase project = getItem(position);

        ((TextView) view.findViewById(R.id.tvProjectName)).setText(project.toString());
        view.findViewById(R.id.tvProjectGit).setVisibility(project.isGit() ? View.VISIBLE : View.GONE);
        view.setAlpha(project.isValid() ? 1f : 0.5f);

        return view;
    }
}
