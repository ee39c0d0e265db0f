/*
 * Informational dialog that shows the too-many-projects message filled in with the limit from the
 * "limitProject" argument, plus an OK button that closes it.
 */
package dorberix.verbtex.frontend.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import dorberix.verbtex.R;

public class DialogAddProjectNotAllowed extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        int limit = 4;
        if (getArguments() != null) {
            // getInt returns 0 when the key is absent, which is why the message below treats 0 as
            // 4.
            limit = getArguments().getInt("limitProject");
        } else {
            limit = 4;
        }

        // A limit of 0 is shown as 4; for example, arguments without "limitProject" give 0, and
        // the message displays 4.
        String message = getString(R.string.errorTooManyProjects, limit == 0 ? 4 : limit);
        View v = inflater.inflate(R.layout.dialog_add_project_not_allowed, container);

        getDialog().setTitle(R.string.notification);

        TextView tvMessage = v.findViewById(R.id.tvMessage);
        tvMessage.setText(message);

        v.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return v;
    }
}
